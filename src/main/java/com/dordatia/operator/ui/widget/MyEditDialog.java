/*
 * Wraps a plain Dialog built from the dialog_config_edit layout instead of extending Dialog, so
 * callers work through showMyDialog, closeDialog and the content getters and setters. The OK and
 * cancel handlers are wired once in the constructor and read mListener only when clicked, so the
 * listener may be set before or after the dialog is shown.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Asks for one line of text. OK only runs the listener (which closes the dialog when the input is
 * accepted); cancel runs the listener and closes it.
 */
public class MyEditDialog {

    public interface OkOnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    private final Dialog mDialog;
    private final TextView mTitleTv;
    private final EditText mContentEt;
    /**
     * Null until setOnOkClickListener is called; while null, OK simply closes the dialog.
     */
    private OkOnClickListener mListener;

    public MyEditDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_config_edit);
        // A touch outside never closes the dialog; the back key still does unless
        // setCancelByBack(false) is called.
        mDialog.setCanceledOnTouchOutside(false);
        mTitleTv = mDialog.findViewById(R.id.configEditTitleTv);
        mContentEt = mDialog.findViewById(R.id.configEditContentEt);
        TextView okTv = mDialog.findViewById(R.id.configEditOkTv);
        TextView cancelTv = mDialog.findViewById(R.id.configEditCancelTv);
        okTv.setText(context.getString(R.string.common_ok));
        cancelTv.setText(context.getString(R.string.common_cancel));
        okTv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onOkClick();
            } else {
                // Without a listener, OK behaves as a plain close.
                closeDialog();
            }
        });
        cancelTv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancelClick();
            }
            // This runs after onCancelClick, so the dialog closes whatever the listener does, as
            // long as it returns normally.
            closeDialog();
        });
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public void setContent(String content) {
        mContentEt.setText(content);
        // Puts the cursor after the last character; for example, after setContent("abc") the caret
        // sits at index 3.
        mContentEt.setSelection(mContentEt.getText().length());
    }

    public void setHint(String hint) {
        mContentEt.setHint(hint);
    }

    /**
     * Returns the field itself, so callers can change its input type, filters or focus directly.
     */
    public EditText getNameEdit() {
        return mContentEt;
    }

    /** The entered text, trimmed. */
    public String getContentInfo() {
        return mContentEt.getText().toString().trim();
    }

    public void setCancelByBack(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mListener = listener;
    }

    public void showMyDialog() {
        // The guard makes a repeated call while the dialog is open do nothing.
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void closeDialog() {
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
