/*
 * Builds a custom Dialog from the dialog_hint layout with an icon, a message and cancel and OK
 * buttons, and shows it from the constructor. When hasSureBtn is false, the OK button is hidden.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * The icon-message-buttons dialog behind the app's hint dialogs. It shows at once; both buttons
 * close it before their action runs, and back counts as cancel.
 */
final class HintDialog {
    private final Dialog dialog;

    HintDialog(Context context, String msg, boolean hasSureBtn, Runnable onSure, Runnable onCancel) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hint);
        // Touching outside does not close the dialog, so only the buttons or back end it.
        dialog.setCanceledOnTouchOutside(false);
        ImageView icon = dialog.findViewById(R.id.hintIconIv);
        icon.setImageResource(R.drawable.ic_login_error_hint);
        ((TextView) dialog.findViewById(R.id.hintMsgTv)).setText(msg);
        TextView cancelTv = dialog.findViewById(R.id.hintCancelTv);
        TextView sureTv = dialog.findViewById(R.id.hintSureTv);
        cancelTv.setText(context.getString(R.string.common_cancel));
        sureTv.setText(context.getString(R.string.common_ok));
        if (!hasSureBtn) {
            // Without OK the split line is hidden too, leaving cancel alone.
            sureTv.setVisibility(View.GONE);
            dialog.findViewById(R.id.hintSplitLine).setVisibility(View.GONE);
        }
        cancelTv.setOnClickListener(v -> {
            // Closing first lets the action open another dialog. dismiss does not fire the cancel
            // listener, so onCancel runs once.
            dialog.dismiss();
            if (onCancel != null) onCancel.run();
        });
        sureTv.setOnClickListener(v -> {
            dialog.dismiss();
            if (onSure != null) onSure.run();
        });
        // Back cancels the dialog, which runs onCancel just as the cancel button does.
        dialog.setOnCancelListener(d -> {
            if (onCancel != null) onCancel.run();
        });
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }
}
