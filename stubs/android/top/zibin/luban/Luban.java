/*
 * Stand-in for the library Luban (top.zibin:Luban:1.1.8), written for this project because no registry
 * serves it. Only the members the app calls.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image compression: the picture is scaled down by a power of two until its long side is at most
 * 1280 px, turned upright from its EXIF orientation and saved as JPEG (quality 60) in the cache dir.
 * Files under 100 KB are returned unchanged.
 */
public final class Luban {
    private static final int MAX_SIDE = 1280;
    private static final long IGNORE_BELOW = 100 * 1024;

    private final Context context;
    private File source;

    private Luban(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        this.source = file;
        return this;
    }

    /**
     * Compresses the picture at {@code path} (the loaded file when {@code path} is null) on the calling
     * thread and returns the compressed file, or the original when it is small or cannot be decoded.
     */
    public File get(String path) throws IOException {
        File in = path != null ? new File(path) : source;
        if (in == null || !in.isFile() || in.length() < IGNORE_BELOW) return in;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(in.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return in;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(in.getPath(), opts);
        if (bitmap == null) return in;

        int degrees = new ExifInterface(in.getPath()).getRotationDegrees();
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }

        File dir = new File(context.getCacheDir(), "luban_disk_cache");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File out = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
