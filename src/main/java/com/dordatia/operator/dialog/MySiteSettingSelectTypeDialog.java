/*
 * Collects each type bean's getValue text, in bean order, and passes it to ItemDialogs.show; the
 * dialog reports the picked position. The caller maps the index back to its own list, which works
 * because each bean adds exactly one name.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.bean.MySiteSettingTypeBean;

import java.util.ArrayList;
import java.util.List;

/** Picks a site or grid type (shown in the app's language); reports its index. Shown at once. */
public class MySiteSettingSelectTypeDialog {

    public interface OnClick {
        void onNextClick(int index);
    }

    public static class MySiteSettingSelectTypeDialogBuilder {
        final Context context;
        final List<MySiteSettingTypeBean> list;
        final OnClick onClick;

        public MySiteSettingSelectTypeDialogBuilder(Context context, List<MySiteSettingTypeBean> list, OnClick onClick) {
            this.context = context;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public MySiteSettingSelectTypeDialog(final MySiteSettingSelectTypeDialogBuilder builder) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty names list rather than failing.
        if (builder.list != null) {
            for (MySiteSettingTypeBean bean : builder.list) {
                names.add(bean.getValue());
            }
        }
        // A null title is passed here, where the country and zone pickers pass a string resource.
        dialog = ItemDialogs.show(builder.context, null, names, -1, index -> {
            if (builder.onClick != null) builder.onClick.onNextClick(index);
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
