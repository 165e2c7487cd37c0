/*
 * Holds one section-title row for OptionTitleItemViewBinder to read on each bind: its text,
 * whether it has an arrow, and optional text and background colours. The arrow flag is fixed at
 * construction. The title and colours can change later, but the row shows the change only when it
 * is bound again.
 */
package com.dordatia.operator.multitype;

/**
 * A section title in an option list, optionally with an arrow. Colours of -1 keep the defaults.
 */
public class OptionTitleItem {
    private String title;
    private boolean showRightArrow;
    /**
     * The binder reads -1 as "no override" and uses #888888 instead, so any other value replaces
     * the default grey text.
     */
    private int titlecolor = -1;
    /**
     * Same rule as titlecolor: -1 makes the binder paint #F5F5F5 behind the row.
     */
    private int backgroundColor = -1;

    public OptionTitleItem(String title, boolean showRightArrow) {
        this.title = title;
        this.showRightArrow = showRightArrow;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public int getTitlecolor() {
        return titlecolor;
    }

    public void setTitlecolor(int titlecolor) {
        this.titlecolor = titlecolor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
