/*
 * Offers a camera row and an album row in an AlertDialog with a cancel button, and turns the
 * tapped row into one of two callbacks. The order of the items array fixes the mapping: row 0
 * calls onPicture, and any other row calls onAlbum.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

/** Asks where a site picture comes from: the camera or the album. Shown at once. */
public class SelectPhotoTypeDialog {

    public interface OnClick {
        void onPicture();

        void onAlbum();
    }

    public static class SelectPhotoTypeDialogBuilder {
        final Context context;
        final OnClick onClick;

        public SelectPhotoTypeDialogBuilder(Context context, OnClick onClick) {
            this.context = context;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public SelectPhotoTypeDialog(final SelectPhotoTypeDialogBuilder builder) {
        // Order matters: the click handler treats index 0 as the camera row and everything else as
        // the album row.
        String[] items = {builder.context.getString(R.string.select_photo_camera), builder.context.getString(R.string.select_photo_album)};
        // Cancel has a null listener, so it only closes the dialog and neither callback runs.
        dialog = new AlertDialog.Builder(builder.context)
                .setItems(items, (d, which) -> {
                    d.dismiss();
                    // Without a listener, a tap only closes the dialog.
                    if (builder.onClick == null) return;
                    if (which == 0) {
                        builder.onClick.onPicture();
                    } else {
                        builder.onClick.onAlbum();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
