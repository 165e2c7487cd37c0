/*
 * Stand-in for the library zxing-lite (com.github.jenly1314:zxing-lite:2.1.1). That library is served, but
 * the CameraX libraries it needs are not, so it cannot load; this stand-in was written for this project
 * instead. A camera is a device, so it is a plain stand-in: only the members the app calls, and it never
 * produces a scan result on its own.
 */
package com.king.zxing.analyze;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeConfig;

import java.util.EnumMap;
import java.util.Map;

/** Decodes any format zxing knows, in the area the {@link DecodeConfig} gives. */
public class MultiFormatAnalyzer implements Analyzer {
    private final DecodeConfig config;
    private final MultiFormatReader reader = new MultiFormatReader();

    public MultiFormatAnalyzer() {
        this(new DecodeConfig());
    }

    public MultiFormatAnalyzer(DecodeConfig config) {
        this.config = config != null ? config : new DecodeConfig();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    public Result analyze(byte[] luminance, int width, int height) {
        if (luminance == null || width <= 0 || height <= 0 || luminance.length < width * height) {
            return null;
        }
        int left = 0;
        int top = 0;
        int w = width;
        int h = height;
        if (!config.isFullAreaScan()) {
            int side = Math.max(1, (int) (Math.min(width, height) * Math.min(1f, config.getAreaRectRatio())));
            left = clamp((width - side) / 2 + config.getAreaRectHorizontalOffset(), 0, width - side);
            top = clamp((height - side) / 2 + config.getAreaRectVerticalOffset(), 0, height - side);
            w = side;
            h = side;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, left, top, w, h, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
