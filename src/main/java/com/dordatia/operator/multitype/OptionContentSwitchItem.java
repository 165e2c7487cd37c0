/*
 * Mutable model for a switch row; the row's binder writes the new state back through setSelected
 * when the switch is tapped.
 */
package com.dordatia.operator.multitype;

/**
 * A row with a label (alias, or key when the alias is empty) and an on/off switch.
 */
public class OptionContentSwitchItem {
    private String key;
    private String alias;
    private boolean selected;
    /**
     * Whether the binder shows the right arrow glyph next to the switch.
     */
    private boolean showRightArrow;
    /**
     * True by default and not set by the constructor; false makes the binder disable the switch.
     */
    private boolean enable = true;

    public OptionContentSwitchItem(String key, String alias, boolean selected, boolean showRightArrow) {
        this.key = key;
        this.alias = alias;
        this.selected = selected;
        this.showRightArrow = showRightArrow;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changing this does not redraw the row by itself; the list must bind it again.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public void setShowRightArrow(boolean showRightArrow) {
        this.showRightArrow = showRightArrow;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
