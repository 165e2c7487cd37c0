package com.dordatia.operator.multitype;

import android.graphics.drawable.Drawable;

/**
 * Model for one option row. The alias is the label, and the key is the fallback label when the
 * alias is empty.
 */
public class OptionContentItem {

    String alias;
    String key;
    String value;
    boolean showRightArrow;
    /**
     * When showRightArrow is also true, the binder shows the arrow and this flag has no visible
     * effect.
     */
    boolean showDeleteIcon = false;
    boolean isChildItem = false;
    /**
     * -1 means "no custom key color". Because of that, opaque white (0xFFFFFFFF, which equals -1
     * as an int) cannot be chosen.
     */
    private int mKeyColor = -1;


    /**
     * for setting background drawable of this content item
     *
     */
    Drawable backgroundDrawable;

    /**
     * The key stays null, so the alias is the only label source for this item.
     */
    public OptionContentItem(String alias, String value, boolean showRightArrow) {
        this.alias = alias;
        this.value = value;
        this.showRightArrow = showRightArrow;
    }

    /**
     * The order here is key, alias, value, unlike the three-argument form, which starts with
     * alias.
     */
    public OptionContentItem(String key, String alias, String value, boolean showRightArrow) {
        this.alias = alias;
        this.key = key;
        this.value = value;
        this.showRightArrow = showRightArrow;
    }

    public OptionContentItem(String key, String alias, String value, boolean showRightArrow, boolean isChildItem) {
        this.alias = alias;
        this.key = key;
        this.value = value;
        this.showRightArrow = showRightArrow;
        this.isChildItem = isChildItem;
    }

    /**
     * A null drawable makes the binder use its default gray ripple background.
     */
    public OptionContentItem(String key, String alias, String value, boolean showRightArrow, boolean isChildItem, Drawable backgroundDrawable) {
        this.alias = alias;
        this.key = key;
        this.value = value;
        this.showRightArrow = showRightArrow;
        this.isChildItem = isChildItem;
        this.backgroundDrawable = backgroundDrawable;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public void setShowRightArrow(boolean showRightArrow) {
        this.showRightArrow = showRightArrow;
    }


    public boolean isShowDeleteIcon() {
        return showDeleteIcon;
    }

    public void setShowDeleteIcon(boolean showDeleteIcon) {
        this.showDeleteIcon = showDeleteIcon;
    }

    public boolean isChildItem() {
        return isChildItem;
    }

    public void setChildItem(boolean childItem) {
        isChildItem = childItem;
    }

    public void setKeyColor(int keyColor) {
        this.mKeyColor = keyColor;
    }

    public int getKeyColor() {
        return this.mKeyColor;
    }


    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

}
