/*
 * Stand-in for the library zxing-lite (com.github.jenly1314:zxing-lite:2.1.1). That library is served, but
 * the CameraX libraries it needs are not, so it cannot load; this stand-in was written for this project
 * instead. A camera is a device, so it is a plain stand-in: only the members the app calls, and it never
 * produces a scan result on its own.
 */
package com.king.zxing;

import com.google.zxing.Result;
import com.king.zxing.analyze.Analyzer;

/** A camera scanner: preview, frame analysis and the result callback. */
public abstract class CameraScan {
    /** Told of each decoded code; returning true keeps the scanner running instead of pausing it. */
    public interface OnScanResultCallback {
        boolean onScanResultCallback(Result result);
    }

    public abstract void startCamera();

    public abstract void stopCamera();

    public abstract void release();

    public abstract CameraScan setOnScanResultCallback(OnScanResultCallback callback);

    public abstract CameraScan setAnalyzer(Analyzer analyzer);

    public abstract CameraScan setVibrate(boolean vibrate);

    public abstract CameraScan setPlayBeep(boolean playBeep);

    public abstract CameraScan setNeedAutoZoom(boolean needAutoZoom);
}
