package com.dordatia.operator.dialog;

import android.content.Context;

import com.dordatia.operator.R;

/**
 * Tells the user the phone is still on the gateway's Wi-Fi and offers to open the Wi-Fi settings
 * (sure); shown as soon as it is built.
 */
public class CloseLinkHintDialog {

    public interface OnClick {
        void onSure();
    }

    public static class CloseLinkHintDialogBuilder {
        final Context context;
        final OnClick onClick;

        public CloseLinkHintDialogBuilder(Context context, OnClick onClick) {
            this.context = context;
            this.onClick = onClick;
        }
    }

    private final HintDialog dialog;

    public CloseLinkHintDialog(CloseLinkHintDialogBuilder builder) {
        final OnClick onClick = builder.onClick;
        dialog = new HintDialog(builder.context, builder.context.getString(R.string.start_ui_close_link_hint), true,
                () -> { if (onClick != null) onClick.onSure(); }, null);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
