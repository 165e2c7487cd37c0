/*
 * Builds a Dialog from the hint layout with the login-error icon, the given message and cancel and
 * OK labels, and shows it from the constructor. Each button closes the dialog first, then calls
 * onCancel or onSure when a listener is set. These two buttons are the only way the user can leave
 * the dialog.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Tells the user the session has expired, shown as soon as it is built. It cannot be cancelled by
 * back or an outside touch; sure and cancel both close it.
 */
public class TokenErrorHintDialog {

    public interface OnClick {
        void onSure();

        void onCancel();
    }

    public static class TokenErrorHintDialogBuilder {
        /**
         * These fields are private, yet the outer constructor reads them, which Java allows
         * between a class and its nested classes.
         */
        private final Context context;
        private final String msg;
        private final OnClick onClick;

        public TokenErrorHintDialogBuilder(Context context, String msg, OnClick onClick) {
            this.context = context;
            this.msg = msg;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;

    public TokenErrorHintDialog(TokenErrorHintDialogBuilder builder) {
        // Read once into a local that both click lambdas capture.
        final OnClick onClick = builder.onClick;
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hint);
        // Not cancelable also means an outside touch does nothing, so no user path skips the
        // button callbacks.
        dialog.setCancelable(false);

        ImageView icon = dialog.findViewById(R.id.hintIconIv);
        icon.setImageResource(R.drawable.ic_login_error_hint);
        TextView msgTv = dialog.findViewById(R.id.hintMsgTv);
        msgTv.setText(builder.msg);
        TextView cancelTv = dialog.findViewById(R.id.hintCancelTv);
        TextView sureTv = dialog.findViewById(R.id.hintSureTv);
        cancelTv.setText(builder.context.getString(R.string.common_cancel));
        sureTv.setText(builder.context.getString(R.string.common_ok));
        cancelTv.setOnClickListener(v -> {
            dialog.dismiss();
            if (onClick != null) onClick.onCancel();
        });
        sureTv.setOnClickListener(v -> {
            dialog.dismiss();
            if (onClick != null) onClick.onSure();
        });
        dialog.show();
    }

    /**
     * Closes the dialog from code without calling either callback.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
