package com.dordatia.operator.mvp.assets_management.homepage

/**
 * requestUserParams has an empty default body, so implementers only have to provide request.
 */
interface RequestSend {
    /**
     * 组合参数请求
     * customerAdminId 客户 id
     * customerId 客户父 id
     */
    fun request(customerAdminId: String? = null, customerId: String? = null)

    /**
     * 获取已选的用户和父组织
     */
    fun requestUserParams(customerAdminId: String? = null, customerId: String? = null) {}
}
