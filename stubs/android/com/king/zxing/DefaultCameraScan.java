/*
 * Stand-in for the library zxing-lite (com.github.jenly1314:zxing-lite:2.1.1). That library is served, but
 * the CameraX libraries it needs are not, so it cannot load; this stand-in was written for this project
 * instead. A camera is a device, so it is a plain stand-in: only the members the app calls, and it never
 * produces a scan result on its own.
 */
package com.king.zxing;

import com.google.zxing.Result;

import android.util.Log;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.king.zxing.analyze.Analyzer;

/**
 * The scanner of a screen with a {@link PreviewView}. Its settings are kept, but no camera is opened:
 * while started it analyzes each frame handed to the preview ({@link PreviewView#showFrame}) and reports
 * a decoded one to the result callback.
 */
public class DefaultCameraScan extends CameraScan {
    private static final String TAG = "DefaultCameraScan";

    private final PreviewView previewView;
    private OnScanResultCallback callback;
    private Analyzer analyzer;
    private boolean vibrate;
    private boolean playBeep;
    private boolean needAutoZoom;
    private boolean started;

    public DefaultCameraScan(FragmentActivity activity, PreviewView previewView) {
        this.previewView = previewView;
    }

    public DefaultCameraScan(Fragment fragment, PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public void startCamera() {
        started = true;
        Log.i(TAG, "no camera in this build: the preview shows only the frames handed to it");
        previewView.setFrameSink(this::analyze);
    }

    private void analyze(byte[] luminance, int width, int height) {
        Result result = analyzer == null ? null : analyzer.analyze(luminance, width, height);
        if (result != null && callback != null) callback.onScanResultCallback(result);
    }

    @Override
    public void stopCamera() {
        started = false;
        previewView.setFrameSink(null);
    }

    @Override
    public void release() {
        stopCamera();
    }

    public boolean isCameraStarted() {
        return started;
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    @Override
    public CameraScan setOnScanResultCallback(OnScanResultCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public CameraScan setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    @Override
    public CameraScan setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    @Override
    public CameraScan setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    @Override
    public CameraScan setNeedAutoZoom(boolean needAutoZoom) {
        this.needAutoZoom = needAutoZoom;
        return this;
    }
}
