/*
 * Stand-in for the library zxing-lite (com.github.jenly1314:zxing-lite:2.1.1). That library is served, but
 * the CameraX libraries it needs are not, so it cannot load; this stand-in was written for this project
 * instead. A camera is a device, so it is a plain stand-in: only the members the app calls, and it never
 * produces a scan result on its own.
 */
package com.king.zxing;

/** What the analyzer decodes: the whole frame, or a centred area of the given ratio and offsets. */
public class DecodeConfig {
    private boolean fullAreaScan = false;
    private float areaRectRatio = 0.8f;
    private int areaRectVerticalOffset;
    private int areaRectHorizontalOffset;

    public boolean isFullAreaScan() {
        return fullAreaScan;
    }

    public DecodeConfig setFullAreaScan(boolean fullAreaScan) {
        this.fullAreaScan = fullAreaScan;
        return this;
    }

    public float getAreaRectRatio() {
        return areaRectRatio;
    }

    /** Side of the decoded square as a share of the frame's shorter side. */
    public DecodeConfig setAreaRectRatio(float ratio) {
        this.areaRectRatio = ratio;
        return this;
    }

    public int getAreaRectVerticalOffset() {
        return areaRectVerticalOffset;
    }

    public DecodeConfig setAreaRectVerticalOffset(int offset) {
        this.areaRectVerticalOffset = offset;
        return this;
    }

    public int getAreaRectHorizontalOffset() {
        return areaRectHorizontalOffset;
    }

    public DecodeConfig setAreaRectHorizontalOffset(int offset) {
        this.areaRectHorizontalOffset = offset;
        return this;
    }
}
