package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Edits a one-line setting (site name, e-mail, phone); OK hands
 * the trimmed text to OnClick. Shown as soon as it is built.
 */
public class MySiteListSettingEditDialog {

    public interface OnClick {
        void onNextClick(String value);
    }

    public static class WifiGatewayChangeDialogBuilder {
        final Context context;
        final String title;
        final String value;
        final OnClick onClick;

        public WifiGatewayChangeDialogBuilder(Context context, String title, String value, OnClick onClick) {
            this.context = context;
            this.title = title;
            this.value = value;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;

    public MySiteListSettingEditDialog(final WifiGatewayChangeDialogBuilder builder) {
        dialog = TextEditDialogs.show(builder.context, builder.title, builder.value, false, text -> {
            if (builder.onClick != null) {
                builder.onClick.onNextClick(text);
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
