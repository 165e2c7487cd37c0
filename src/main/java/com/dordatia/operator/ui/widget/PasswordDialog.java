/*
 * A bottom-anchored, full-width dialog for entering a numeric password. It holds two PasswordView
 * instances, a six-digit one and a general one, and shows only the one chosen by the digit count
 * given at construction. Callers reach whichever view is visible through getPasswordView. A back
 * button calls the listener's cancel callback and then dismisses. The other methods wrap the
 * underlying Dialog for the title, cancel behaviour, showing and closing.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dordatia.operator.R;

/**
 * 密码输入对话框
 */
public class PasswordDialog {
    private Dialog mDialog = null;
    private Context mContext = null;
    private MyTextView mTitle;
    private MyTextView mTvBack;
    private PasswordView mPasswordView;
    private PasswordView mPassword6View;
    private OkOnClickListener mActionListener = null;
    /**
     * Mirrors the Dialog's cancelable flag so that getCancelByBack can report it. It starts true,
     * which matches a new Dialog's default.
     */
    private boolean mCancelByBack = true;

    public interface OkOnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    public PasswordDialog(Context context) {
        // Defaults to a four-digit entry.
        this(context, 4);
    }

    public PasswordDialog(Context context, int numberCount) {
        this.mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.programme_dialog_bg);
        // Clearing the decor padding lets the MATCH_PARENT width set below reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);

        // 设置dialog布局
        mDialog.setContentView(R.layout.view_password_dialog);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // These lookups search the decor view, so they must come after setContentView.
        mTitle = (MyTextView) getDialogView().findViewById(R.id.title_tv);
        mTvBack = (MyTextView) getDialogView().findViewById(R.id.tv_back);
        mPassword6View = (PasswordView) getDialogView().findViewById(R.id.password6_view);
        mPasswordView = (PasswordView) getDialogView().findViewById(R.id.password_view);

        // 要显示的view
        if (6 == numberCount) {
            mPassword6View.setVisibility(View.VISIBLE);
            mPasswordView.setVisibility(View.GONE);
        } else {
            mPassword6View.setVisibility(View.GONE);
            mPasswordView.setVisibility(View.VISIBLE);
        }
        // The count is passed to the general view even when that view is hidden, as it is for 6.
        mPasswordView.setNumberCount(numberCount);

        mTvBack.setOnClickListener(view -> {
            // The cancel callback runs before the dismiss, while the dialog is still shown.
            if (mActionListener != null) {
                mActionListener.onCancelClick();
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
        });
    }

    public void clearPassword() {
        // Both views are cleared, so the result does not depend on which one is visible.
        mPassword6View.clearPassword();
        mPasswordView.clearPassword();
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mActionListener = listener;
    }

    public PasswordView getPasswordView() {
        // The choice follows visibility, so it always matches the view picked in the constructor.
        if (mPasswordView.getVisibility() == View.VISIBLE) {
            return mPasswordView;
        } else {
            return mPassword6View;
        }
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

    public void setCancleByOutside(boolean c) {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(c);
        }
    }

    public void setTitle(String title) {
        if (mTitle != null) {
            if (TextUtils.isEmpty(title)) {
                // A null or empty title falls back to the action_edit string.
                mTitle.setText(mContext.getString(R.string.action_edit));
            } else {
                mTitle.setText(title);
            }
        }
    }

    public String getTitle() {
        return mTitle == null || mTitle.getText() == null ? null : mTitle.getText().toString();
    }

    public void setCancelByBack(boolean c) {
        mCancelByBack = c;
        if (mDialog != null) {
            // Dialog.setCancelable decides whether the back key cancels the dialog.
            mDialog.setCancelable(c);
        }
    }

    /** Whether back closes the dialog. */
    public boolean getCancelByBack() {
        return mCancelByBack;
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
