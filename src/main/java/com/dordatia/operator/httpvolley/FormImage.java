package com.dordatia.operator.httpvolley;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One part of a multipart upload: a picture (built from a Bitmap), a description or a site id.
 * A part without a name is named after what it carries ("file", "description" or "siteId").
 */
public class FormImage {
    private String name;
    private String fileName;
    private String mime;
    private String description;
    private String siteId;
    private Bitmap bitmap;

    public FormImage() {
    }

    public FormImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getName() {
        if (name != null) return name;
        if (bitmap != null) return "file";
        if (description != null) return "description";
        if (siteId != null) return "siteId";
        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Null for a text part. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The bytes of the part: the picture as JPEG (quality 80), otherwise the text as UTF-8.
     */
    public byte[] getValue() {
        if (bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            return bos.toByteArray();
        }
        String text = description != null ? description : siteId;
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
