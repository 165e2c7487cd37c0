/*
 * Holds one choice row's title, its selected flag and its arrow flag, which
 * SelectedableTextViewViewBinder reads on each bind. Nothing here keeps other choices deselected,
 * so single-select behaviour rests with the code that calls setSelected.
 */
package com.dordatia.operator.multitype;

/**
 * A choice in a single- or multi-select list: its title and whether it is selected.
 */
public class SelectedableTextView {
    private String title;
    private boolean selected;
    /**
     * Not set by the constructor, so it starts false until setShowArrow is called.
     */
    private boolean showArrow;

    public SelectedableTextView(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
