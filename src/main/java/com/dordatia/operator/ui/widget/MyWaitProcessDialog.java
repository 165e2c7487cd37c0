/*
 * Drives the progress from a main-looper Handler that posts the tick Runnable once a second. show
 * restarts the count and schedules the first tick. Each tick either reschedules itself or, once
 * progress reaches maxProgress, closes the dialog and reports onCompelted. finishWait, cancel and
 * dismiss all remove the pending tick first, so no further tick fires once the dialog is closed.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Waits for a connection with a progress bar that advances one step a second. Reaching the
 * maximum means the wait failed (onCompelted); finishWait() ends it early (onFinished). Back
 * cancels it.
 */
public class MyWaitProcessDialog extends Dialog {

    public interface OnCompleteListener {
        /** The maximum was reached without finishWait(). */
        void onCompelted();

        /** finishWait() ended the wait. */
        void onFinished();
    }

    /**
     * The handler uses the main looper, so tick, refresh and the listener calls run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Default wait of 30 seconds; setMaxProgress replaces it.
     */
    private int maxProgress = 30;
    private int progress;
    private ProgressBar progressBar;
    private TextView progressTV;
    private OnCompleteListener onCompleteListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            progress++;
            refresh();
            if (progress >= maxProgress) {
                // Calls dismiss before the listener, and the overridden dismiss also removes this
                // Runnable, so nothing more is scheduled.
                dismiss();
                if (onCompleteListener != null) {
                    onCompleteListener.onCompelted();
                }
            } else {
                // Reschedules itself for the next second. With maxProgress 30, the 30th tick,
                // about 30 s after show, takes the other branch instead.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MyWaitProcessDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my_wait_process);
        progressBar = findViewById(R.id.waitProgressBar);
        progressTV = findViewById(R.id.waitProgressTV);
        // The views exist only from here on, so refresh fills them with the current count; before
        // this, refresh skips the null views.
        refresh();
    }

    private void refresh() {
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
        }
        if (progressTV != null) {
            // Shows elapsed and total seconds, for example "12 / 30 s".
            progressTV.setText(progress + " / " + maxProgress + " s");
        }
    }

    /** Seconds to wait before giving up. */
    public void setMaxProgress(int maxProgress) {
        // Values of zero or below become 1, so a wait always lasts at least one tick.
        this.maxProgress = maxProgress > 0 ? maxProgress : 1;
        refresh();
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void show() {
        // Resets progress before super.show, whose first call runs onCreate, so the views start at
        // 0.
        progress = 0;
        super.show();
        refresh();
        // Removing any pending tick first keeps a second show call from running two timers at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /** Ends the wait successfully. */
    public void finishWait() {
        handler.removeCallbacks(tick);
        if (isShowing()) {
            dismiss();
        }
        // Reports success even when the dialog was already closed, so the listener may see
        // onFinished after onCompelted.
        if (onCompleteListener != null) {
            onCompleteListener.onFinished();
        }
    }

    @Override
    public void cancel() {
        // Back and other cancels stop the timer, so no tick and no onCompelted follow.
        handler.removeCallbacks(tick);
        super.cancel();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
