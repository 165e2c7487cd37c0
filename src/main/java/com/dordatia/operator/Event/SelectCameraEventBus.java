/*
 * Immutable event that carries what a subscriber needs to open the camera for one site's picture.
 * The constructor sets every field once, and the getters return the same references it was given,
 * so the Intent and the capture manager are shared with the poster, not copied.
 */
package com.dordatia.operator.Event;

import android.content.Intent;

import me.iwf.photopicker.utils.ImageCaptureManager;

/** Posted on EventBus to take a site picture with the camera: the capture intent, its request code and manager. */
public class SelectCameraEventBus {
    private final boolean select;
    private final Intent intent;
    private final String siteId;
    private final int result;
    private final ImageCaptureManager captureManager;

    /**
     * Nothing is checked here: a null intent, site id or manager reaches subscribers as passed,
     * and select is passed on unchanged for them to test.
     */
    public SelectCameraEventBus(boolean select, Intent intent, String siteId, int result, ImageCaptureManager captureManager) {
        this.select = select;
        this.intent = intent;
        this.siteId = siteId;
        this.result = result;
        this.captureManager = captureManager;
    }

    public boolean isSelect() {
        return select;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getSiteId() {
        return siteId;
    }

    public int getResult() {
        return result;
    }

    public ImageCaptureManager getCaptureManager() {
        return captureManager;
    }
}
