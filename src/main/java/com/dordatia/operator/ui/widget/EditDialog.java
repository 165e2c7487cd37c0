/*
 * Shows a titled dialog with one text field plus OK and cancel, built from the same layout as the
 * config edit dialog. Each button calls its listener method first and only then closes the dialog,
 * so the listener can still read the field through getContentInfo. Touches outside never close it.
 * Back closes it only when setCancelByBack allows, and that path calls neither listener method.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Asks for one line of text. OK and cancel run the listener and then close the dialog; callers
 * shape the field through getNameEdit.
 */
public class EditDialog {

    public interface OkOnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    private final Dialog mDialog;
    private final TextView mTitleTv;
    private final EditText mNameEdit;
    /**
     * This may be null, in which case both buttons just close the dialog.
     */
    private OkOnClickListener mListener;

    public EditDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_config_edit);
        // With this off, only the two buttons close the dialog, plus back when
        // setCancelByBack(true) is set.
        mDialog.setCanceledOnTouchOutside(false);
        mTitleTv = mDialog.findViewById(R.id.configEditTitleTv);
        mNameEdit = mDialog.findViewById(R.id.configEditContentEt);
        TextView okTv = mDialog.findViewById(R.id.configEditOkTv);
        TextView cancelTv = mDialog.findViewById(R.id.configEditCancelTv);
        okTv.setText(context.getString(R.string.common_ok));
        cancelTv.setText(context.getString(R.string.common_cancel));
        okTv.setOnClickListener(v -> {
            if (mListener != null) mListener.onOkClick();
            closeDialog();
        });
        cancelTv.setOnClickListener(v -> {
            if (mListener != null) mListener.onCancelClick();
            closeDialog();
        });
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public EditText getNameEdit() {
        return mNameEdit;
    }

    /** The entered text, trimmed. */
    public String getContentInfo() {
        // trim drops leading and trailing whitespace, so "  ab " comes back as "ab", and a field
        // holding only spaces gives "".
        return mNameEdit.getText().toString().trim();
    }

    public void setHint(String hint) {
        mNameEdit.setHint(hint);
    }

    /**
     * This replaces the whole input type, so InputType.TYPE_CLASS_NUMBER, for example, limits the
     * keyboard to digits and drops any earlier text flags.
     */
    public void setInputType(int inputType) {
        mNameEdit.setInputType(inputType);
    }

    public void setCancelByBack(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mListener = listener;
    }

    public void showMyDialog() {
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void closeDialog() {
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
