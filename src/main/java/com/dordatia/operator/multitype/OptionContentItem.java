package com.dordatia.operator.multitype;

import android.graphics.drawable.Drawable;

/**
 * Model for one option row of the operator screens: the same row as the site-owner part's
 * {@link com.dordatia.g3.multitype.OptionContentItem}, under the operator package that its binder
 * registers.
 */
public class OptionContentItem extends com.dordatia.g3.multitype.OptionContentItem {

    public OptionContentItem(String alias, String value, boolean showRightArrow) {
        super(alias, value, showRightArrow);
    }

    public OptionContentItem(String key, String alias, String value, boolean showRightArrow) {
        super(key, alias, value, showRightArrow);
    }

    public OptionContentItem(String key, String alias, String value, boolean showRightArrow, boolean isChildItem) {
        super(key, alias, value, showRightArrow, isChildItem);
    }

    public OptionContentItem(String key, String alias, String value, boolean showRightArrow, boolean isChildItem,
                             Drawable backgroundDrawable) {
        super(key, alias, value, showRightArrow, isChildItem, backgroundDrawable);
    }
}
