/*
 * A small dialog with one text field, where a type number is typed in hexadecimal, plus OK and
 * cancel buttons. OK calls the registered listener and then dismisses. Cancel and the back key
 * only dismiss. Because the listener runs before the dismiss, it can still read the entry through
 * getTypeNumber. That method turns one or two hex digits into a byte from 0x01 to 0x7E, and
 * returns 0x7F for anything else.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dordatia.operator.R;

/**
 * 类型编辑对话框
 */
public class TypeEditDialog {
    private Dialog mDialog = null;
    private Context mContext = null;
    private OkOnClickListener mOkListener = null;
    private MyTextView mTvTitle;
    private EditText mEtNumber;
    private View mSplitLine;
    private MyTextView mOkTv;
    private MyTextView mCancelTv;

    public interface OkOnClickListener {
        void onClick();
    }

    public TypeEditDialog(Context context) {
        this.mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);

        // 设置dialog布局
        mDialog.setContentView(R.layout.fn_edit_dialog);

        // mEtNumber is always null at this point, so the lookups always run. They must follow
        // setContentView, since they search the decor view.
        if (mEtNumber == null) {

            mEtNumber = (EditText) getDialogView().findViewById(R.id.et_number);
            mSplitLine = getDialogView().findViewById(R.id.split_line);
            mOkTv = (MyTextView) getDialogView().findViewById(R.id.ok_tv);
            mCancelTv = (MyTextView) getDialogView().findViewById(R.id.cancel_tv);
        }

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a back key press on ACTION_DOWN is consumed, and it closes the dialog.
                // Other keys, and the key-up, return false and fall through to default handling.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK://按返回
                                closeDialog();
                                return true;
                        }
                        break;
                }
                return false;
            }
        });

        mCancelTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        mOkTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOkListener != null) {
                    mOkListener.onClick();
                }

                // The dismiss runs after the listener whether or not one is set.
                closeDialog();
            }
        });
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        mOkListener = listener;
    }

    /**
     * 得到类型编号（十六进制输入）
     *
     * @return
     */
    public byte getTypeNumber() {

        // Trimmed text of length 0, or longer than 2, goes straight to 0x7F.
        String number = mEtNumber.getText().toString().trim();
        if (number.length() == 0 || 2 < number.length()) {//不合法则为0x7F
            return (byte) 0x7F;
        }

        char first = number.charAt(0);
        // Character.digit with radix 16 maps '0'-'9' to 0-9 and 'a'-'f' or 'A'-'F' to 10-15.
        // Other characters give -1.
        int value = Character.digit(first, 16);
        // Two digits combine as high*16+low, e.g. "1A" gives 1*16+10 = 26. A non-hex character in
        // either place returns 0x7F.
        if (number.length() == 2) {
            char second = number.charAt(1);
            int low = Character.digit(second, 16);
            if (value < 0 || low < 0) {
                return (byte) 0x7F;
            }
            value = (value * 16) + low;
        }
        // A single non-hex character leaves value at -1. That masks to 0xFF and casts back to -1,
        // so it fails the range test below.
        byte result = (byte) (value & 0xFF);
        // Only 1 to 126 pass. "0" gives 0, "7F" gives 127 and "FF" casts to -1, so all three
        // return 0x7F.
        if (result > 0 && result < 127) {
            return result;
        }
        return 0x7F;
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
