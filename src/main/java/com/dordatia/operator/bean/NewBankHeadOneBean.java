package com.dordatia.operator.bean;

/**
 * First header data set of a battery bank screen; no values are read from it yet.
 */
public class NewBankHeadOneBean {
}
