/*
 * Holds the title, selection state and arrow flag of one row; only selected can change after
 * construction.
 */
package com.dordatia.g3.multitype;

/**
 * Model for a selectable title row, optionally with an arrow.
 */
public class SelectedableTextView {

    private String title;
    private boolean selected;
    private boolean showArrow;

    public SelectedableTextView(String title, boolean selected, boolean showArrow) {
        this.title = title;
        this.selected = selected;
        this.showArrow = showArrow;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * This is the only setter, so a list can move the selection between rows while titles and
     * arrows stay fixed.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowArrow() {
        return showArrow;
    }
}
