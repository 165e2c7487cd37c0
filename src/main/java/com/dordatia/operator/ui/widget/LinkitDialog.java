/*
 * Wraps a plain Dialog built from the dialog_linkit layout into a confirm box whose setters return
 * the same object, so calls can be chained before showMyDialog. It starts with OK only; cancel and
 * its divider appear after setOnCancelListener, which registers nothing itself. One listener
 * receives every outcome: OK calls onClick, while the cancel button and back both call onCancel.
 * Outside touches never close it, and setCancelAble decides whether back does.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * The app's confirm dialog: an icon-font glyph or a title, a message, OK and (after
 * setOnCancelListener) cancel. Both buttons close the dialog before the listener runs.
 */
public class LinkitDialog {

    public interface OkOnClickListener {
        void onClick();

        void onCancel();
    }

    private final Context mContext;
    private final Dialog mDialog;
    private final MyTextView mTitleIconTv;
    private final TextView mTitleTv;
    private final TextView mContentTv;
    private final TextView mOkTv;
    private final TextView mCancelTv;
    private final View mSplitLine;
    private OkOnClickListener mListener;
    /**
     * This mirrors the dialog's cancelable flag for getCancelAble; the initial true matches the
     * Dialog default.
     */
    private boolean cancelAble = true;
    /**
     * This is opaque caller data; the dialog only stores it and hands it back.
     */
    private Object mTag;

    public LinkitDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_linkit);
        mDialog.setCanceledOnTouchOutside(false);

        mTitleIconTv = mDialog.findViewById(R.id.linkitDialogIconTv);
        mTitleTv = mDialog.findViewById(R.id.linkitDialogTitleTv);
        mContentTv = mDialog.findViewById(R.id.linkitDialogContentTv);
        mOkTv = mDialog.findViewById(R.id.linkitDialogOkTv);
        mCancelTv = mDialog.findViewById(R.id.linkitDialogCancelTv);
        mSplitLine = mDialog.findViewById(R.id.linkitDialogSplitLine);

        mOkTv.setText(context.getString(R.string.common_ok));
        mCancelTv.setText(context.getString(R.string.common_cancel));
        // Cancel and its divider stay hidden until setOnCancelListener is called.
        mCancelTv.setVisibility(View.GONE);
        mSplitLine.setVisibility(View.GONE);

        mOkTv.setOnClickListener(v -> {
            // Closing first means a listener that shows this dialog again, or opens another one,
            // is not undone by a dismiss that runs afterwards.
            closeDialog();
            if (mListener != null) mListener.onClick();
        });
        mCancelTv.setOnClickListener(v -> {
            // dismiss does not fire the dialog's cancel listener, so a cancel tap reports onCancel
            // once, not twice.
            closeDialog();
            if (mListener != null) mListener.onCancel();
        });
        // Back (when cancelable) counts as cancel.
        mDialog.setOnCancelListener(d -> {
            if (mListener != null) mListener.onCancel();
        });
    }

    public LinkitDialog setContent(String content) {
        mContentTv.setText(content);
        return this;
    }

    /**
     * Shows a glyph of the icon font (one of the fa_* strings) above the message.
     */
    public LinkitDialog setTitleIcon(String icon) {
        // TextUtils.isEmpty treats null and "" alike, so either one hides the icon view.
        mTitleIconTv.setVisibility(TextUtils.isEmpty(icon) ? View.GONE : View.VISIBLE);
        mTitleIconTv.setText(icon);
        return this;
    }

    public LinkitDialog setTitle(String title) {
        mTitleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mTitleTv.setText(title);
        return this;
    }

    /**
     * Only the OK label changes; cancel keeps the common cancel string.
     */
    public LinkitDialog setOkText(String okText) {
        mOkTv.setText(okText);
        return this;
    }

    public LinkitDialog setOnOkClickListener(OkOnClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Shows the cancel button; it calls the listener's onCancel.
     */
    public LinkitDialog setOnCancelListener() {
        mCancelTv.setVisibility(View.VISIBLE);
        mSplitLine.setVisibility(View.VISIBLE);
        return this;
    }

    /** Whether back closes the dialog. */
    public void setCancelAble(boolean cancelAble) {
        this.cancelAble = cancelAble;
        // Touch-outside stays off from the constructor whatever this flag is, so true here enables
        // back only.
        mDialog.setCancelable(cancelAble);
    }

    public boolean getCancelAble() {
        return cancelAble;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void showMyDialog() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void closeDialog() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public Context getContext() {
        // This returns the context the dialog was built with, exactly as it was given.
        return mContext;
    }
}
