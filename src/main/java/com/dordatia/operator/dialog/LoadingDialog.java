/*
 * Wraps one platform Dialog built from the dialog_loading layout. Unlike the other dialogs here,
 * its constructor does not show it, so the caller must call showDialog. Both show and dismiss
 * check isShowing first, so repeating either call does nothing. The Builder carries only the
 * context and whether back may cancel the dialog.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dordatia.operator.R;

/**
 * A spinner that blocks the screen until dismissDialog is called.
 */
public class LoadingDialog {

    public static class Builder {
        private final Context context;
        private boolean cancelable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }

    private final Dialog dialog;

    public LoadingDialog(Builder builder) {
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        // Back cancels only when the builder asked for it, and the default is false, so the
        // spinner normally stays until dismissDialog.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
