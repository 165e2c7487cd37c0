/*
 * Stand-in for the library zxing-lite (com.github.jenly1314:zxing-lite:2.1.1). That library is served, but
 * the CameraX libraries it needs are not, so it cannot load; this stand-in was written for this project
 * instead. A camera is a device, so it is a plain stand-in: only the members the app calls, and it never
 * produces a scan result on its own.
 */
package com.king.zxing.analyze;

import com.google.zxing.Result;

/** Decodes one camera frame, given as its luminance (Y) plane. */
public interface Analyzer {
    /** The code found in the frame, or null. */
    Result analyze(byte[] luminance, int width, int height);
}
