package com.dordatia.operator.Event;

import com.dordatia.operator.bean.ConfigTableBean;

import java.util.ArrayList;

/** Posted on EventBus with the edited Modbus-id ranges of the config table. */
public class EditMoudbusRangeEventBus {
    private final ArrayList<ConfigTableBean> editList;

    public EditMoudbusRangeEventBus(ArrayList<ConfigTableBean> editList) {
        this.editList = editList;
    }

    public ArrayList<ConfigTableBean> getEditList() {
        return editList;
    }
}
