package com.dordatia.operator.bean.protocol;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * A named group of registers of a protocol. groupType 3 holds several rows of registers in
 * groupTemplateList; other groups list their registers in templateList. models, when set, limits
 * the group to those device models.
 */
public class RegisterGroup implements Serializable {
    private String id;
    private String name;
    private String enName;
    private int groupType;
    private List<String> models;
    private List<RegisterBean> templateList;
    private List<GroupRegisterBean> groupTemplateList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    /**
     * The name in the language of context: the Chinese name for a Chinese locale, otherwise the
     * English one when the protocol has it. A null context gives the Chinese name.
     */
    public String getName(Context context) {
        if (context == null || TextUtils.isEmpty(enName)) {
            return name;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null && "zh".equals(locale.getLanguage())) {
            return name;
        }
        return enName;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public List<String> getModels() {
        return models;
    }

    public void setModels(List<String> models) {
        this.models = models;
    }

    public List<RegisterBean> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<RegisterBean> templateList) {
        this.templateList = templateList;
    }

    public List<GroupRegisterBean> getGroupTemplateList() {
        return groupTemplateList;
    }

    public void setGroupTemplateList(List<GroupRegisterBean> groupTemplateList) {
        this.groupTemplateList = groupTemplateList;
    }
}
