/*
 * Wraps a custom Dialog from the dialog_linkit layout, configured through chained setters before
 * showMyDialog. The constructor hides the icon, title, cancel button and split line, so each
 * appears only after its setter runs. OK and cancel call the same listener, which is read at click
 * time and can be set at any point before the dialog is shown.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * The confirm dialog of the gateway settings: a drawable icon, a message, OK and (after
 * setOnCancelListener) cancel. Both buttons close the dialog before the listener runs.
 */
public class LinkitSettingDialog {

    public interface OkOnClickListener {
        void onClick();

        void onCancel();
    }

    private final Dialog mDialog;
    private final TextView mIconTv;
    private final TextView mTitleTv;
    private final TextView mContentTv;
    private final TextView mOkTv;
    private final TextView mCancelTv;
    private final View mSplitLine;
    /**
     * Set after construction; the handlers read it when they fire, so a null listener means the
     * buttons only close the dialog.
     */
    private OkOnClickListener mListener;

    public LinkitSettingDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_linkit);
        mDialog.setCanceledOnTouchOutside(false);
        mIconTv = mDialog.findViewById(R.id.linkitDialogIconTv);
        mTitleTv = mDialog.findViewById(R.id.linkitDialogTitleTv);
        mContentTv = mDialog.findViewById(R.id.linkitDialogContentTv);
        mOkTv = mDialog.findViewById(R.id.linkitDialogOkTv);
        mCancelTv = mDialog.findViewById(R.id.linkitDialogCancelTv);
        mSplitLine = mDialog.findViewById(R.id.linkitDialogSplitLine);
        mIconTv.setVisibility(View.GONE);
        mTitleTv.setVisibility(View.GONE);
        mOkTv.setText(context.getString(R.string.common_ok));
        mCancelTv.setText(context.getString(R.string.common_cancel));
        mCancelTv.setVisibility(View.GONE);
        mSplitLine.setVisibility(View.GONE);
        mOkTv.setOnClickListener(v -> {
            // Closing first means the listener may reopen or replace the dialog. closeDialog uses
            // dismiss, which does not fire the cancel listener, so onCancel runs once per cancel
            // click.
            closeDialog();
            if (mListener != null) mListener.onClick();
        });
        mCancelTv.setOnClickListener(v -> {
            closeDialog();
            if (mListener != null) mListener.onCancel();
        });
        // Back cancels the dialog only while it is cancelable and then reports onCancel;
        // setCancelAble(false) blocks this path.
        mDialog.setOnCancelListener(d -> {
            if (mListener != null) mListener.onCancel();
        });
    }

    public LinkitSettingDialog setContent(String content) {
        mContentTv.setText(content);
        return this;
    }

    /** A drawable shown above the message; 0 shows none. */
    public LinkitSettingDialog setTitleIcon(int drawableRes) {
        mIconTv.setText("");
        // The drawable sits above the empty text; 0 clears it and hides the view.
        mIconTv.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        mIconTv.setVisibility(drawableRes == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public LinkitSettingDialog setTitle(String title) {
        mTitleTv.setText(title);
        // A null or empty title hides the title view.
        mTitleTv.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public LinkitSettingDialog setOkText(String okText) {
        mOkTv.setText(okText);
        return this;
    }

    public LinkitSettingDialog setOnOkClickListener(OkOnClickListener listener) {
        mListener = listener;
        return this;
    }

    /** Shows the cancel button; it calls the listener's onCancel. */
    public LinkitSettingDialog setOnCancelListener() {
        // Takes no listener: it only reveals the button and its divider, and the click still goes
        // to the listener from setOnOkClickListener.
        mCancelTv.setVisibility(View.VISIBLE);
        mSplitLine.setVisibility(View.VISIBLE);
        return this;
    }

    public LinkitSettingDialog setCancelAble(boolean cancelAble) {
        mDialog.setCancelable(cancelAble);
        return this;
    }

    public void showMyDialog() {
        // A second show is skipped while the dialog is already up.
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void closeDialog() {
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
