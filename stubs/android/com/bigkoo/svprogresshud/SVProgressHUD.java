/*
 * Stand-in for the library SVProgressHUD (com.bigkoo:svprogresshud:1.0.6), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal progress HUD: a dialog with a spinning progress view and an optional line of text, over a
 * dimmed (mask {@link SVProgressHUDMaskType#Black}) window. It cannot be cancelled by the user.
 */
public class SVProgressHUD {

    /** How the window behind the HUD is masked. */
    public enum SVProgressHUDMaskType {
        /** Dims what is behind the HUD and blocks touches to it. */
        Black
    }

    private final Context context;
    private Dialog dialog;
    private TextView textView;

    public SVProgressHUD(Context context) {
        this.context = context;
    }

    /** Shows the HUD without text. */
    public void showWithMaskType(SVProgressHUDMaskType maskType) {
        show(null, maskType);
    }

    /** Shows the HUD with {@code status} under the progress view. */
    public void showWithStatus(String status) {
        show(status, SVProgressHUDMaskType.Black);
    }

    /** Changes the text of the HUD (shown or not). */
    public void setText(String text) {
        if (textView == null) build();
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Dismisses the HUD at once, without an animation. */
    public void dismissImmediately() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException windowGone) {
                // the activity's window is already gone
            }
        }
    }

    private void show(String status, SVProgressHUDMaskType maskType) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        if (dialog == null) build();
        setText(status);
        Window w = dialog.getWindow();
        if (w != null) {
            if (maskType == SVProgressHUDMaskType.Black) {
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.5f);
            }
        }
        if (!dialog.isShowing()) dialog.show();
    }

    private void build() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        int pad = dp(20);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth(dp(100));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp(8));
        box.setBackground(bg);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        box.addView(progress, new LinearLayout.LayoutParams(dp(40), dp(40)));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        box.addView(textView, lp);

        dialog.setContentView(box);
        Window w = dialog.getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                context.getResources().getDisplayMetrics());
    }
}
