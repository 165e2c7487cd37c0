package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Progress of reading a list of registers one by one: "index / count" and the register being
 * read. Cancelling (the button or back) runs OnClick.onSure, which drops the pending read; shown
 * as soon as it is built.
 */
public class LoadRegisterListDialog {

    public interface OnClick {
        void onSure();
    }

    public static class LoadRegisterListDialogBuilder {
        final Context context;
        final int count;
        final OnClick onClick;

        public LoadRegisterListDialogBuilder(Context context, int count) {
            this(context, count, null);
        }

        public LoadRegisterListDialogBuilder(Context context, int count, OnClick onClick) {
            this.context = context;
            this.count = count;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;
    private final int count;
    private final ProgressBar progressBar;
    private final TextView progressTV;
    private final TextView registerNameTV;

    public LoadRegisterListDialog(LoadRegisterListDialogBuilder builder) {
        this.count = builder.count;
        final OnClick onClick = builder.onClick;
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_load_register_list);
        dialog.setCanceledOnTouchOutside(false);
        progressBar = dialog.findViewById(R.id.loadProgressBar);
        progressTV = dialog.findViewById(R.id.loadProgressTV);
        registerNameTV = dialog.findViewById(R.id.loadRegisterNameTV);
        progressBar.setMax(Math.max(count, 1));
        setLoadIndex(0);
        dialog.findViewById(R.id.loadCancelTV).setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(d -> {
            if (onClick != null) {
                onClick.onSure();
            }
        });
        dialog.show();
    }

    /** Index (0-based) of the register being read. */
    public void setLoadIndex(int index) {
        int shown = Math.min(index + 1, count);
        progressBar.setProgress(shown);
        progressTV.setText(shown + " / " + count);
    }

    public void setLoadRegisterName(String name) {
        registerNameTV.setText(name == null ? "" : name);
    }

    /** Closes the dialog once the list is read (does not run OnClick). */
    public void onDismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
