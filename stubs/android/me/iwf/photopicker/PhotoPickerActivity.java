/*
 * Stand-in for the library PhotoPicker (me.iwf.photopicker:PhotoPicker:0.9.12, the project's fork with
 * setSiteId), written for this project because no registry serves it. Only the members the app calls.
 */
package me.iwf.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.ImageCaptureManager;

/**
 * Has no screen of its own (register it with a translucent theme): it opens the system picker for
 * images, offering the camera too when asked, copies each chosen picture into a file of the app's cache
 * and finishes with their paths in {@link PhotoPicker#KEY_SELECTED_PHOTOS} (and the site id back in
 * {@link PhotoPicker#EXTRA_SITE_ID}). Cancelling, or a pick that cannot be read, finishes with
 * RESULT_CANCELED and no data.
 */
public class PhotoPickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private static final String STATE_LAUNCHED = "launched";
    private static final String STATE_CAPTURE = "capture";

    private ImageCaptureManager capture;
    private String capturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_LAUNCHED)) {
            capturePath = savedInstanceState.getString(STATE_CAPTURE);
            return; // the system picker is still open and will answer
        }
        try {
            startActivityForResult(buildPickIntent(), REQUEST_PICK);
        } catch (RuntimeException e) { // no picker app, or the camera refused
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LAUNCHED, true);
        outState.putString(STATE_CAPTURE, capturePath);
    }

    /**
     * EXTRA_PREVIEW_ENABLED is never read, and the camera is offered as a chooser entry beside the
     * system picker; the library instead shows its own grid of photos, with a camera tile at its
     * start and a pager preview of a tapped photo.
     */
    private Intent buildPickIntent() {
        Intent intent = getIntent();
        int max = intent.getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        boolean showGif = intent.getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
        boolean showCamera = intent.getBooleanExtra(PhotoPicker.EXTRA_SHOW_CAMERA, true);

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (!showGif) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] {"image/jpeg", "image/png", "image/webp", "image/bmp", "image/heic", "image/heif"});
        }
        if (max > 1) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (!showCamera || !cameraAllowed()) {
            return pick;
        }
        Intent camera;
        try {
            capture = new ImageCaptureManager(this);
            camera = capture.dispatchTakePictureIntent();
            capturePath = capture.getCurrentPhotoPath();
        } catch (IOException | RuntimeException e) {
            return pick;
        }
        if (camera == null || camera.resolveActivity(getPackageManager()) == null) {
            capturePath = null;
            return pick;
        }
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        return chooser;
    }

    /** The camera app may be started unless the app declares the CAMERA permission without holding it. */
    private boolean cameraAllowed() {
        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (Manifest.permission.CAMERA.equals(p)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK) {
            deleteEmptyCapture();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = chosenUris(data);
        if (uris.isEmpty()) {
            // The camera was chosen: the photo is in the capture file.
            File shot = capturePath != null ? new File(capturePath) : null;
            if (shot != null && shot.length() > 0) {
                if (capture != null) {
                    capture.galleryAddPic();
                }
                ArrayList<String> paths = new ArrayList<>();
                paths.add(shot.getAbsolutePath());
                answer(paths);
            } else {
                deleteEmptyCapture();
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        deleteEmptyCapture();
        int max = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        // The system picker does not cap the count, so only the first max are kept (12 chosen with
        // max 9 keeps 9); the library's grid instead refuses a selection beyond max.
        List<Uri> wanted = uris.size() > max ? uris.subList(0, max) : uris;
        ContentResolver resolver = getContentResolver();
        File dir = new File(getCacheDir(), "photopicker");
        // Copying can take a moment for large pictures: off the main thread.
        new Thread(() -> {
            // The paths returned are copies under new names in the cache folder, not the pictures'
            // own files, which are what the library returns from its media-store query.
            ArrayList<String> paths = new ArrayList<>();
            long stamp = System.currentTimeMillis();
            for (int i = 0; i < wanted.size(); i++) {
                String path = copy(resolver, wanted.get(i), dir, "picked_" + stamp + "_" + i);
                if (path != null) {
                    paths.add(path);
                }
            }
            runOnUiThread(() -> {
                if (paths.isEmpty()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    answer(paths);
                }
            });
        }, "photopicker-copy").start();
    }

    private void answer(ArrayList<String> paths) {
        Intent result = new Intent();
        result.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, paths);
        result.putExtra(PhotoPicker.EXTRA_SITE_ID, getIntent().getStringExtra(PhotoPicker.EXTRA_SITE_ID));
        setResult(RESULT_OK, result);
        finish();
    }

    private void deleteEmptyCapture() {
        if (capturePath != null) {
            File f = new File(capturePath);
            if (f.exists() && f.length() == 0) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    private static List<Uri> chosenUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null && !uris.contains(u)) {
                    uris.add(u);
                }
            }
        }
        Uri single = data.getData();
        if (single != null && !uris.contains(single)) {
            uris.add(single);
        }
        return uris;
    }

    /** Copies the picture behind {@code uri} into {@code dir}; returns the file's path or null. */
    private static String copy(ContentResolver resolver, Uri uri, File dir, String baseName) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String ext = null;
        String type = resolver.getType(uri);
        if (type != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (ext == null) {
            ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        if (ext == null || ext.isEmpty()) {
            ext = "jpg";
        }
        File out = new File(dir, baseName + "." + ext);
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            return null;
        }
        return out.getAbsolutePath();
    }
}
