/*
 * Turns the country beans into display names, one per bean in order, and hands them to
 * ItemDialogs.show under the siteEdit_country title. The callback reports the picked position
 * rather than the name, so the caller maps it back into its own list.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.CountryTimeDataBean;
import com.dordatia.operator.common.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/** Picks a country (Chinese or English name by app language); reports its index. Shown at once. */
public class MySiteSettingSelectCountryDialog {

    public interface OnClick {
        void onNextClick(int index);
    }

    public static class MySiteSettingSelectCountryDialogBuilder {
        final Context context;
        final List<CountryTimeDataBean.CountryDataBean> list;
        final OnClick onClick;

        public MySiteSettingSelectCountryDialogBuilder(Context context, List<CountryTimeDataBean.CountryDataBean> list, OnClick onClick) {
            this.context = context;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public MySiteSettingSelectCountryDialog(final MySiteSettingSelectCountryDialogBuilder builder) {
        // The language is read once, so every name in the list uses the same one.
        boolean chinese = CommonUtil.languageIsChinese();
        List<String> names = new ArrayList<>();
        // A null list gives an empty names list instead of failing.
        if (builder.list != null) {
            for (CountryTimeDataBean.CountryDataBean c : builder.list) {
                // Each bean adds exactly one entry, even when its name is null, so index i in the
                // callback matches builder.list.get(i).
                names.add(chinese ? c.getCountryCN() : c.getCountryEN());
            }
        }
        dialog = ItemDialogs.show(builder.context, builder.context.getString(R.string.siteEdit_country), names, -1, index -> {
            if (builder.onClick != null) builder.onClick.onNextClick(index);
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
