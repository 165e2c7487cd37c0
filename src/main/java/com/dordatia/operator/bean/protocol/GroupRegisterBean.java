package com.dordatia.operator.bean.protocol;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a multi-row register group (group type 3): the registers shown together.
 */
public class GroupRegisterBean implements Serializable {
    private List<RegisterBean> keys;

    public List<RegisterBean> getKeys() {
        return keys;
    }

    public void setKeys(List<RegisterBean> keys) {
        this.keys = keys;
    }
}
