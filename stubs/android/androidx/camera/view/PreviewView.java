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

/** Where the camera preview would be shown: an empty black panel, since no camera is driven here. */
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
}
