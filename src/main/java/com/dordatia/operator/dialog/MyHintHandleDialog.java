/*
 * Adapts HintDialog to a two-callback interface. It passes the message and true, and wraps onSure
 * and onCancel in two lambdas that skip the call when no listener was given. The HintDialog is
 * created in the constructor and kept only so that dismiss can close it.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

/**
 * A hint that asks the user to act (sure) or not (cancel); shown as soon as it is built.
 */
public class MyHintHandleDialog {

    public interface OnClick {
        void onSure();

        void onCancel();
    }

    public static class MyHintHandleDialogBuilder {
        final Context context;
        final String msg;
        final OnClick onClick;

        public MyHintHandleDialogBuilder(Context context, String msg, OnClick onClick) {
            this.context = context;
            this.msg = msg;
            this.onClick = onClick;
        }
    }

    private final HintDialog dialog;

    public MyHintHandleDialog(MyHintHandleDialogBuilder builder) {
        final OnClick onClick = builder.onClick;
        dialog = new HintDialog(builder.context, builder.msg, true,
                () -> { if (onClick != null) onClick.onSure(); },
                () -> { if (onClick != null) onClick.onCancel(); });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
