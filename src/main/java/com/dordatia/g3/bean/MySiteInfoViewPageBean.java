package com.dordatia.g3.bean;

/**
 * Element type of the KPI pager's page lists; the pages themselves are built as views.
 */
public class MySiteInfoViewPageBean {
}
