package com.dordatia.operator.presenter

private const val STATUS = "STATUS"
