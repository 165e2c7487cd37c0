/*
 * Stand-in for the library PhotoPicker (me.iwf.photopicker:PhotoPicker:0.9.12, the project's fork with
 * setSiteId), written for this project because no registry serves it. Only the members the app calls.
 */
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the camera intent that saves a new photo into a file of the app's own picture folder, and
 * remembers that file's path. The caller starts the intent and, on RESULT_OK, reads
 * {@link #getCurrentPhotoPath()} and may hand the photo to the media scanner with {@link #galleryAddPic()}.
 */
public class ImageCaptureManager {
    /** Request code the app uses for the camera intent. */
    public static final int REQUEST_TAKE_PHOTO = 1;

    private static final String PHOTO_PATH_KEY = "me.iwf.photopicker.currentPhotoPath";

    private final Context context;
    private String currentPhotoPath;

    public ImageCaptureManager(Context context) {
        this.context = context;
    }

    private File createImageFile() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File image = File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /** A camera intent writing to a new file; its path is {@link #getCurrentPhotoPath()} from now on. */
    public Intent dispatchTakePictureIntent() throws IOException {
        if (context == null) {
            throw new IOException("no context");
        }
        File file = createImageFile();
        Uri uri;
        try {
            uri = UriUtils.file2Uri(file); // a content URI through the app's file provider on Android 7+
        } catch (RuntimeException e) {
            uri = null;
        }
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Lets the media scanner index the photo just taken. */
    public void galleryAddPic() {
        if (context == null || currentPhotoPath == null || !new File(currentPhotoPath).exists()) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {currentPhotoPath},
                new String[] {"image/jpeg"}, null);
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    public void setCurrentPhotoPath(String path) {
        currentPhotoPath = path;
    }

    /** Keeps the path of the photo being taken across a recreation of its screen. */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && currentPhotoPath != null) {
            savedInstanceState.putString(PHOTO_PATH_KEY, currentPhotoPath);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(PHOTO_PATH_KEY)) {
            currentPhotoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
        }
    }
}
