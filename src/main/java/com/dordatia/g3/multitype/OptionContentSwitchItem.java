package com.dordatia.g3.multitype;

/**
 * Model for an option row with a switch. The alias is the label, and the key is the fallback
 * label when the alias is empty.
 */
public class OptionContentSwitchItem {

    private String alias;
    private String key;
    private boolean selected;
    private boolean showRightArrow;
    private boolean enable = true;

    public OptionContentSwitchItem(String alias, String key, boolean selected, boolean showRightArrow, boolean enable) {
        this.alias = alias;
        this.key = key;
        this.selected = selected;
        this.showRightArrow = showRightArrow;
        this.enable = enable;
    }

    public String getAlias() {
        return alias;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public boolean isEnable() {
        return enable;
    }
}
