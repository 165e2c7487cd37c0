package com.dordatia.operator.bean;

import com.dordatia.operator.common.CommonUtil;

/** A choice of site or grid type: Chinese and English label and the code sent (status). */
public class MySiteSettingTypeBean {
    private String valueCN;
    private String valueEN;
    private String status;

    public String getValueCN() {
        return valueCN;
    }

    public void setValueCN(String valueCN) {
        this.valueCN = valueCN;
    }

    public String getValueEN() {
        return valueEN;
    }

    public void setValueEN(String valueEN) {
        this.valueEN = valueEN;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The label in the app's language. */
    public String getValue() {
        return CommonUtil.languageIsChinese() ? valueCN : valueEN;
    }
}
