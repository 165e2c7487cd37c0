/*
 * An update prompt dialog built from an UpdateInfo. It shows the version name through a format
 * string, with the description below it. When the update flag is 1, the dialog can't be closed by
 * back or by an outside touch, and only OK is shown. For any other flag, both OK and cancel
 * appear. Each button calls the matching listener callback and then dismisses. Without an
 * UpdateInfo, the constructor returns before the flag check and before the button setup.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.UpdateInfo;

/**
 * 升级对话框
 */
public class UpdateDialog {
    private Dialog mDialog = null;
    private Context mContext = null;
    private OkOnClickListener mActionListener = null;
    private MyTextView mVersionNameTv;
    private MyTextView mUpdateInfoTv, mCancelTv, mOkTv;
    private View mSplitLine;

    public interface OkOnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    public UpdateDialog(Context context, UpdateInfo updateInfo) {
        // With null updateInfo the dialog is still built and shows a server-problem message.
        int update = updateInfo == null ? 0 : updateInfo.getUpdate();
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.fn_dialog_bg);
        // 设置dialog布局
        mDialog.setContentView(R.layout.update_dialog);
        // mVersionNameTv is always null inside the constructor, so the views are always looked up.
        // This must follow setContentView, because the search runs on the decor view.
        if (mVersionNameTv == null) {
            mVersionNameTv = (MyTextView) getDialogView().findViewById(R.id.version_name_tv);
            mUpdateInfoTv = (MyTextView) getDialogView().findViewById(R.id.update_info_tv);
            mOkTv = (MyTextView) getDialogView().findViewById(R.id.ok_tv);
            mCancelTv = (MyTextView) getDialogView().findViewById(R.id.cancel_tv);
            mSplitLine = getDialogView().findViewById(R.id.split_line);
        }
        if (updateInfo == null) {
            mVersionNameTv.setText(mContext.getString(R.string.server_problem));
            mUpdateInfoTv.setText("");
            return;
        } else {
            // The version name fills the placeholder in the newVersion string resource.
            mVersionNameTv.setText(context.getString(R.string.newVersion,
                    updateInfo.getVersionName()));
            mUpdateInfoTv.setText(updateInfo.getDesc());
        }

        // Any flag other than 1, including the 0 used when no info is present, shows the cancel
        // button and its split line.
        if (1 == update) {
            // With both settings false, neither an outside touch nor the back key closes the
            // dialog, and OK is the only button left.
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
            public void onClick(View v) {
                if (mActionListener != null) {
                    // The cancel callback runs before the dismiss.
                    mActionListener.onCancelClick();
                }
                closeDialog();
            }
        });

        mOkTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onOkClick();
                }

                closeDialog();
            }
        });
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mActionListener = listener;
    }

    /**
     * @return 获得Dialog的顶层视图
     */
    public View getDialogView() {
        if (mDialog == null) {
            return null;
        }
        return mDialog.getWindow().getDecorView();
    }


    /**
     * Calling these after construction can undo the lock that is set when the flag is 1.
     */
    public void setCancleByOutside(boolean c) {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(c);
        }
    }


    public void setCancelByBack(boolean c) {
        if (mDialog != null) {
            mDialog.setCancelable(c);
        }
    }

    /**
     * @return 对话框是否正在显示
     */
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
