/*
 * Builds the dialog_hint layout with a fixed login-error icon and the given message, wires its
 * buttons to the caller's OnClick, and shows it from the constructor. Each button dismisses first
 * and then calls back. A back press reaches onCancel through the cancel listener. The outer
 * dismiss closes the dialog without any callback.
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
 * A hint with an icon and a message, shown as soon as it is built. With a sure button the user
 * chooses between sure and cancel; without one only cancel closes it.
 */
public class LoginErrorHintDialog {

    public interface OnClick {
        void onSure();

        void onCancel();
    }

    public static class LoginErrorHintDialogBuilder {
        private final Context context;
        private final String msg;
        private final boolean hasSureBtn;
        private final OnClick onClick;

        public LoginErrorHintDialogBuilder(Context context, String msg, boolean hasSureBtn, OnClick onClick) {
            this.context = context;
            this.msg = msg;
            this.hasSureBtn = hasSureBtn;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;

    public LoginErrorHintDialog(LoginErrorHintDialogBuilder builder) {
        final OnClick onClick = builder.onClick;
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hint);
        // Touching outside does nothing, so the only ways out are the two buttons, back, or
        // dismiss.
        dialog.setCanceledOnTouchOutside(false);

        ImageView icon = dialog.findViewById(R.id.hintIconIv);
        icon.setImageResource(R.drawable.ic_login_error_hint);
        TextView msgTv = dialog.findViewById(R.id.hintMsgTv);
        msgTv.setText(builder.msg);
        TextView cancelTv = dialog.findViewById(R.id.hintCancelTv);
        TextView sureTv = dialog.findViewById(R.id.hintSureTv);
        View split = dialog.findViewById(R.id.hintSplitLine);
        cancelTv.setText(builder.context.getString(R.string.common_cancel));
        sureTv.setText(builder.context.getString(R.string.common_ok));
        // When there is no sure button, the split line between the buttons is hidden too, leaving
        // cancel on its own.
        if (!builder.hasSureBtn) {
            sureTv.setVisibility(View.GONE);
            split.setVisibility(View.GONE);
        }
        // onClick may be null, and the dialog still closes when it is.
        cancelTv.setOnClickListener(v -> {
            dialog.dismiss();
            if (onClick != null) onClick.onCancel();
        });
        sureTv.setOnClickListener(v -> {
            dialog.dismiss();
            if (onClick != null) onClick.onSure();
        });
        // Back counts as cancel.
        dialog.setOnCancelListener(d -> {
            if (onClick != null) onClick.onCancel();
        });
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
