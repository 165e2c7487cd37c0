/*
 * Builds a title from the builder's model and version, then shows an OK-only AlertDialog with the
 * description as soon as the dialog is constructed.
 */
package com.dordatia.operator.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

/** Shows the release notes of a downloaded firmware: model, version and description. */
public class FirmwareReleasedAppHintDialog {

    public static class FirmwareReleasedAppHintDialogBuilder {
        final Context context;
        final String description;
        final String hardwareModel;
        final String firmwareVersion;

        public FirmwareReleasedAppHintDialogBuilder(Context context, String description, String hardwareModel, String firmwareVersion) {
            this.context = context;
            this.description = description;
            this.hardwareModel = hardwareModel;
            this.firmwareVersion = firmwareVersion;
        }
    }

    private final AlertDialog dialog;

    public FirmwareReleasedAppHintDialog(FirmwareReleasedAppHintDialogBuilder builder) {
        // Missing parts become empty strings and trim removes the spare space. A null model with
        // version "1.2" gives "1.2", and both null give an empty title.
        String title = (hardwareModel(builder) + " " + (builder.firmwareVersion == null ? "" : builder.firmwareVersion)).trim();
        // An empty or null description shows "-" so the body is never blank.
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(builder.description) ? "-" : builder.description)
                .setPositiveButton(R.string.common_ok, null)
                .show();
    }

    /**
     * A null model maps to the empty string so the title never reads "null".
     */
    private static String hardwareModel(FirmwareReleasedAppHintDialogBuilder builder) {
        return builder.hardwareModel == null ? "" : builder.hardwareModel;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
