/*
 * Turns each time-zone bean into one label, Chinese or English by the app language, and hands the
 * labels in bean order to ItemDialogs.show under the siteEdit_time_zone title. The callback
 * reports a position, which the caller uses as an index into its own list.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.NewTimeZoneListBean;
import com.dordatia.operator.common.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/** Picks a time zone (label by app language); reports its index. Shown at once. */
public class MySiteSettingSelectZoneDialog {

    public interface OnClick {
        void onNextClick(int index);
    }

    public static class MySiteSettingSelectZoneDialogBuilder {
        final Context context;
        final List<NewTimeZoneListBean> list;
        final OnClick onClick;

        public MySiteSettingSelectZoneDialogBuilder(Context context, List<NewTimeZoneListBean> list, OnClick onClick) {
            this.context = context;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public MySiteSettingSelectZoneDialog(final MySiteSettingSelectZoneDialogBuilder builder) {
        // The language is read once, so every label uses the same key.
        boolean chinese = CommonUtil.languageIsChinese();
        List<String> names = new ArrayList<>();
        // A null list gives an empty label list instead of failing.
        if (builder.list != null) {
            for (NewTimeZoneListBean z : builder.list) {
                // One label per bean, even if it is null, so positions line up with builder.list.
                names.add(chinese ? z.getKey_CN() : z.getKey_EN());
            }
        }
        dialog = ItemDialogs.show(builder.context, builder.context.getString(R.string.siteEdit_time_zone), names, -1, index -> {
            if (builder.onClick != null) builder.onClick.onNextClick(index);
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
