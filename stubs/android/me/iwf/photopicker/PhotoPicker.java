/*
 * Stand-in for the library PhotoPicker (me.iwf.photopicker:PhotoPicker:0.9.12, the project's fork with
 * setSiteId), written for this project because no registry serves it. Only the members the app calls.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Entry point of the photo picker. {@link #builder()} configures a pick; {@code start} opens
 * {@link PhotoPickerActivity}, which lets the user choose pictures with the system picker and answers
 * with their local file paths in {@link #KEY_SELECTED_PHOTOS} and the site id in {@link #EXTRA_SITE_ID}.
 */
public final class PhotoPicker {
    /** Result extra: {@code ArrayList<String>} of the chosen pictures' file paths. */
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    /** Result extra: the site id given to {@link PhotoPickerBuilder#setSiteId}, handed back unchanged. */
    public static final String EXTRA_SITE_ID = "SITE_ID";
    public static final int REQUEST_CODE = 233;

    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";

    private PhotoPicker() {
    }

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static final class PhotoPickerBuilder {
        private final Intent extras = new Intent();

        PhotoPickerBuilder() {
            extras.putExtra(EXTRA_MAX_COUNT, 9);
            extras.putExtra(EXTRA_SHOW_CAMERA, true);
            extras.putExtra(EXTRA_SHOW_GIF, false);
            extras.putExtra(EXTRA_PREVIEW_ENABLED, true);
        }

        /** Most pictures the user may choose; more than one lets the system picker select several. */
        public PhotoPickerBuilder setPhotoCount(int count) {
            extras.putExtra(EXTRA_MAX_COUNT, Math.max(1, count));
            return this;
        }

        /** Also offers to take a new photo with the camera. */
        public PhotoPickerBuilder setShowCamera(boolean show) {
            extras.putExtra(EXTRA_SHOW_CAMERA, show);
            return this;
        }

        /** Whether GIF pictures may be chosen. */
        public PhotoPickerBuilder setShowGif(boolean show) {
            extras.putExtra(EXTRA_SHOW_GIF, show);
            return this;
        }

        /** Kept for the callers; the system picker shows its own preview. */
        public PhotoPickerBuilder setPreviewEnabled(boolean enabled) {
            extras.putExtra(EXTRA_PREVIEW_ENABLED, enabled);
            return this;
        }

        public PhotoPickerBuilder setSiteId(String siteId) {
            extras.putExtra(EXTRA_SITE_ID, siteId);
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, PhotoPickerActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(getIntent(activity), requestCode);
        }

        public void start(Activity activity) {
            start(activity, REQUEST_CODE);
        }

        /** The result goes to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment, int requestCode) {
            fragment.startActivityForResult(getIntent(context), requestCode);
        }

        public void start(Context context, Fragment fragment) {
            start(context, fragment, REQUEST_CODE);
        }
    }
}
