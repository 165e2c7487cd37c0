/*
 * Groups the data for one bank screen: the model, control and cloud texts, two header beans, and
 * lists of NewBankListBean for the first rack, DC, AC, PCS, versions and a bottom list. Every
 * getter guards callers against null. Strings come back as "", and lists or header beans come back
 * as fresh empty instances. Those instances are not stored in the field, so anything added to them
 * is lost unless it is passed to the matching setter.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;

public class NewBankDataBean {
    /**
     * 机型
     * */
    private String model;
    /**
     * 控制
     * */
    private String control;
    /**
     * 云
     * */
    private String cloud;

    private ArrayList<NewBankListBean> rack1ListBean;  // {第一个机架}

    private ArrayList<NewBankListBean> newDCListBean; // {DC数据集列表}
    private ArrayList<NewBankListBean> newACListBean; // {AC数据集列表}
    private ArrayList<NewBankListBean> newPCSListBean;// {PCS数据集列表}

    private ArrayList<NewBankListBean> newVersionListBean; // {版本数据集列表}
    private NewBankHeadTwoBean newBankHeadTwoBean;    // { 头部第二数据集 }
    private NewBankHeadOneBean newBankHeadOneBean;    // { 头部第一数据集 }
    private ArrayList<NewBankListBean> newBankList;   // { 底部数据列表 }


    public String getModel() {
        // A null or empty model both return "", so callers never receive null.
        return (model==null || model.length() == 0) ? "" : model ;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getControl() {
        return (control== null || control.length() == 0 ) ? "" : control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getCloud() {
        return (cloud== null || cloud.length() == 0 ) ? "" : cloud ;

    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public ArrayList<NewBankListBean> getRack1ListBean() {
        // When the field is null, a new list is built on each call and not kept. Adding items to
        // that returned list does not change this bean.
        return rack1ListBean == null ? new ArrayList<>() : rack1ListBean;
    }

    public void setRack1ListBean(ArrayList<NewBankListBean>  rack1ListBean) {
        this.rack1ListBean = rack1ListBean;
    }

    public ArrayList<NewBankListBean> getNewDCListBean() {
        return newDCListBean == null ? new ArrayList<>() : newDCListBean;
    }

    public void setNewDCListBean(ArrayList<NewBankListBean> newDCListBean) {
        this.newDCListBean = newDCListBean;
    }

    public ArrayList<NewBankListBean> getNewACListBean() {
        return newACListBean == null ? new ArrayList<>() : newACListBean;
    }

    public void setNewACListBean(ArrayList<NewBankListBean>  newACListBean) {
        this.newACListBean = newACListBean;
    }

    public ArrayList<NewBankListBean>  getNewPCSListBean() {
        return newPCSListBean == null ? new ArrayList<>() : newPCSListBean;
    }

    public void setNewPCSListBean(ArrayList<NewBankListBean>  newPCSListBean) {
        this.newPCSListBean = newPCSListBean;
    }

    public ArrayList<NewBankListBean>  getNewVersionListBean() {
        return newVersionListBean == null ? new ArrayList<>() : newVersionListBean;
    }

    public void setNewVersionListBean(ArrayList<NewBankListBean>  newVersionListBean) {
        this.newVersionListBean = newVersionListBean;
    }

    public NewBankHeadTwoBean getNewBankHeadTwoBean() {
        // A fresh NewBankHeadTwoBean stands in when none is set, so its numeric getters return
        // "0". It is not stored, so changes to it are discarded.
        return newBankHeadTwoBean == null ? new NewBankHeadTwoBean() : newBankHeadTwoBean;
    }

    public void setNewBankHeadTwoBean(NewBankHeadTwoBean newBankHeadTwoBean) {
        this.newBankHeadTwoBean = newBankHeadTwoBean;
    }

    public NewBankHeadOneBean getNewBankHeadOneBean() {
        // Same null handling as the second header: a new, unstored NewBankHeadOneBean is returned
        // when the field is null.
        return newBankHeadOneBean == null ? new NewBankHeadOneBean() : newBankHeadOneBean;
    }

    public void setNewBankHeadOneBean(NewBankHeadOneBean newBankHeadOneBean) {
        this.newBankHeadOneBean = newBankHeadOneBean;
    }

    public ArrayList<NewBankListBean> getNewBankList() {
        return newBankList == null ? new ArrayList<>() : newBankList;
    }

    public void setNewBankList(ArrayList<NewBankListBean> newBankList) {
        this.newBankList = newBankList;
    }
}
