/*
 * Builds and shows an AlertDialog in code. The setters only store values, and showMyDialog reads
 * them all when it builds a new dialog, so they must be called before it. The layout is a vertical
 * column with the glyph, if any, above the centered message. OK always appears; Cancel appears
 * only after setOnCancelListener.
 */
package com.dordatia.g3.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Confirm dialog with an icon-font glyph as title, a message, OK and (optionally) Cancel.
 */
public class LinkitDialog {

    /**
     * onClick comes from OK, and onCancel only from the Cancel button; closing by back or an
     * outside touch calls neither.
     */
    public interface OkOnClickListener {
        void onClick();

        void onCancel();
    }

    private final Context context;
    private String content = "";
    private String titleIcon;
    private String okText;
    private boolean cancelable = true;
    private boolean showCancel = false;
    private OkOnClickListener listener;
    /**
     * Replaced on each showMyDialog call, so it holds the last dialog built.
     */
    private AlertDialog dialog;

    public LinkitDialog(Context context) {
        this.context = context;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Back and outside touches close the dialog only while this is true (the default). */
    public void setCancelAble(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** An icon-font glyph shown above the message. */
    public void setTitleIcon(String titleIcon) {
        this.titleIcon = titleIcon;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    /** Adds a Cancel button, which calls the listener's onCancel. */
    public void setOnCancelListener() {
        this.showCancel = true;
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        this.listener = listener;
    }

    public void showMyDialog() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        // 20 dp on the sides and top, only 8 dp at the bottom above the buttons.
        root.setPadding(pad, pad, pad, dp(8));
        // A null or empty glyph leaves the icon row out.
        if (!TextUtils.isEmpty(titleIcon)) {
            TextView icon = new TextView(context);
            icon.setText(titleIcon);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            root.addView(icon);
        }
        TextView message = new TextView(context);
        message.setText(content);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setTypeface(Typeface.DEFAULT);
        message.setPadding(0, dp(12), 0, 0);
        root.addView(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(root)
                .setCancelable(cancelable)
                .setPositiveButton(TextUtils.isEmpty(okText) ? context.getString(android.R.string.ok) : okText,
                        (d, which) -> {
                            if (listener != null) listener.onClick();
                        });
        if (showCancel) {
            builder.setNegativeButton(android.R.string.cancel, (d, which) -> {
                if (listener != null) listener.onCancel();
            });
        }
        dialog = builder.create();
        // Outside touches follow the same flag as setCancelable, which covers the back key.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    private int dp(int value) {
        // Converts dp to px by screen density and truncates; at density 2.625, dp(20) is 52.5,
        // giving 52.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
