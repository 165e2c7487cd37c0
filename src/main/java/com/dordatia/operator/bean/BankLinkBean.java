/*
 * Pairs a title with its rows. The no-arg constructor starts with an empty list, while the two-arg
 * constructor and setList keep the list they are given, which may be null.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;

/** A titled block of name/value rows on the bank screen. */
public class BankLinkBean {
    private String title;
    private ArrayList<BankLinkListBean> list = new ArrayList<>();

    public BankLinkBean() {
    }

    public BankLinkBean(String title, ArrayList<BankLinkListBean> list) {
        this.title = title;
        this.list = list;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<BankLinkListBean> getList() {
        return list;
    }

    public void setList(ArrayList<BankLinkListBean> list) {
        this.list = list;
    }
}
