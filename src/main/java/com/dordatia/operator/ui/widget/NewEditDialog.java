/*
 * Wraps a plain Dialog built from the dialog_new_edit layout, with a title, an input field and a
 * unit label. Callers set the texts and the input type, then read back the trimmed input. The OK
 * and cancel handlers are wired once in the constructor and read mListener when clicked, so the
 * listener can be attached at any time.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Asks for a register value, with its unit beside the field and the allowed range as hint. OK
 * runs the listener, which closes the dialog once the value is accepted; cancel closes it.
 */
public class NewEditDialog {

    public interface OkOnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    private final Dialog mDialog;
    private final TextView mTitleTv;
    private final EditText mContentEt;
    private final TextView mUnitTv;
    /**
     * Null until setOnOkClickListener is called; while null, OK just closes the dialog.
     */
    private OkOnClickListener mListener;

    public NewEditDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_new_edit);
        mDialog.setCanceledOnTouchOutside(false);
        mTitleTv = mDialog.findViewById(R.id.newEditTitleTv);
        mContentEt = mDialog.findViewById(R.id.newEditContentEt);
        mUnitTv = mDialog.findViewById(R.id.newEditUnitTv);
        // With a listener, OK leaves the dialog open; the listener decides whether to call
        // closeDialog.
        mDialog.findViewById(R.id.newEditOkTv).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onOkClick();
            } else {
                closeDialog();
            }
        });
        mDialog.findViewById(R.id.newEditCancelTv).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancelClick();
            }
            // This runs after onCancelClick, so cancel always closes the dialog when the listener
            // returns normally.
            closeDialog();
        });
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    /** Unit shown after the field; none hides it. */
    public void setUnit(String unit) {
        mUnitTv.setText(unit == null ? "" : unit);
        // Both null and "" hide the label, so the field gets the row's space.
        mUnitTv.setVisibility(TextUtils.isEmpty(unit) ? View.GONE : View.VISIBLE);
    }

    public void setContent(String content) {
        // Null becomes "", so the field is cleared instead of keeping old text.
        mContentEt.setText(content == null ? "" : content);
        // Moves the cursor to the end; for "12.5" the caret sits at index 4.
        mContentEt.setSelection(mContentEt.getText().length());
    }

    public void setHint(String hint) {
        mContentEt.setHint(hint);
    }

    public void setInputType(int inputType) {
        // Lets callers limit the keyboard, for example to number input, before showing the dialog.
        mContentEt.setInputType(inputType);
    }

    /** The entered text, trimmed. */
    public String getContentInfo() {
        return mContentEt.getText().toString().trim();
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mListener = listener;
    }

    public void showMyDialog() {
        // Showing or closing twice in a row is harmless because of these isShowing guards.
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void closeDialog() {
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
