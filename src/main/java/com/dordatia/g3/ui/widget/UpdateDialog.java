/*
 * Builds and shows an app-update prompt on an Android Dialog from an UpdateInfo. The constructor
 * inflates the layout, looks up its views, fills in the version name and description, and wires OK
 * and Cancel taps to an optional listener; each tap calls the listener and then dismisses the
 * dialog. Callers set the listener with setOnOkClickListener and then call showMyDialog. Because
 * the listener field is read at tap time, it may be set after construction.
 */
package com.dordatia.g3.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dordatia.g3.bean.UpdateInfo;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class UpdateDialog {
    public interface OkOnClickListener {
        void onOkClick();
        void onCancelClick();
    }
    private Dialog mDialog = null;
    private Context mContext = null;

    private MyTextView mVersionNameTv, mUpdateInfoTv;
    private MyTextView mOkTv, mCancelTv;
    private View mSplitLine;

    private OkOnClickListener mActionListener = null;

    /**
     * When updateinfo is null the dialog is still built and shows a server-problem message.
     */
    public UpdateDialog(Context mContext, UpdateInfo updateinfo) {
        // A missing info object yields 0. Only the value 1 is treated as a forced update; any
        // other value lets the user cancel.
        final int action = updateinfo == null ? 0 : updateinfo.getUpdate();

        this.mContext = mContext;

        mDialog = new Dialog(mContext);
        // The title feature has to be requested before setContentView, which Android enforces by
        // throwing.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.fn_dialog_bg);
        mDialog.setContentView(R.layout.update_dialog);

        // The fields are still null at this point, so the lookups always run once per instance,
        // and they work only because setContentView has already run.
        if (mVersionNameTv == null) {
            mVersionNameTv = (MyTextView) getDialogView().findViewById(R.id.version_name_tv);
            mUpdateInfoTv = (MyTextView) getDialogView().findViewById(R.id.update_info_tv);
            mOkTv = (MyTextView) getDialogView().findViewById(R.id.ok_tv);
            mCancelTv = (MyTextView) getDialogView().findViewById(R.id.cancel_tv);
            mSplitLine = getDialogView().findViewById(R.id.split_line);
        }

        if (updateinfo == null) {
            mVersionNameTv.setText(mContext.getString(R.string.server_problem));
            mUpdateInfoTv.setText("");
            // No click listeners are attached on this path, so a listener set later is never
            // called from these buttons.
            return;
        } else {

            mVersionNameTv.setText(("New Version(" + updateinfo.getVersionName() + ")"));
            mUpdateInfoTv.setText(updateinfo.getDesc());
            // For example, getUpdate() == 1 ignores back presses and outside taps and hides
            // Cancel, so OK is the only way out.
            if (1 == action) {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mCancelTv.setVisibility(View.GONE);
                mSplitLine.setVisibility(View.GONE);
            } else {
                mSplitLine.setVisibility(View.VISIBLE);
                mCancelTv.setVisibility(View.VISIBLE);
            }

            mCancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionListener != null) {
                        mActionListener.onCancelClick();
                    }
                    closeDialog();
                }
            });

            mOkTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionListener != null) {
                        mActionListener.onOkClick();
                    }

                    closeDialog();
                }
            });
        }
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mActionListener = listener;
    }

    /**
     * The decor view holds the inflated content, so findViewById on it reaches the layout's views.
     */
    public View getDialogView() {
        if (mDialog != null) {
            return mDialog.getWindow().getDecorView();
        }
        return null;
    }

    /**
     * Calling this after construction overrides the setting chosen for a forced update.
     */
    public void setCancleByOutside(boolean flag) {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(flag);
        }
    }

    public void setCancelByBack(boolean flag) {
        if (mDialog != null) {
            mDialog.setCancelable(flag);
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void showMyDialog() {
        mDialog.show();
    }

    public void closeDialog() {
        mDialog.dismiss();
    }
}
