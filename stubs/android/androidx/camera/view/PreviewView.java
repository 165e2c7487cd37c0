/*
 * Stand-in for the library CameraX camera-view (androidx.camera:camera-view, the version zxing-lite 2.1.1
 * uses), written for this project because no registry serves CameraX. A camera is a device, so this is a
 * plain stand-in: only the members the app calls.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Where the camera preview would be shown: a black panel; a frame given to {@link #showFrame} goes to the running scanner. */
public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    /** What takes the frames shown here: the scanner whose camera runs. */
    public interface FrameSink {
        void onFrame(byte[] luminance, int width, int height);
    }

    private FrameSink sink;

    public void setFrameSink(FrameSink sink) {
        this.sink = sink;
    }

    /** A camera frame (its luminance plane) reaching the preview, as a camera pointed at something gives it. */
    public void showFrame(byte[] luminance, int width, int height) {
        if (sink != null) sink.onFrame(luminance, width, height);
    }
}
