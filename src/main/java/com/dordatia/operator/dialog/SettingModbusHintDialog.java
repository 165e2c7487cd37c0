/*
 * Shows the given message in an AlertDialog with a single OK button, displayed as soon as it is
 * constructed. OK has no listener and only closes it; dismiss closes it from code.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

/** Tells why a scanned Modbus id cannot be opened (unknown device, nothing there). */
public class SettingModbusHintDialog {

    public static class SettingModbusHintDialogBuilder {
        final Context context;
        final String msg;

        public SettingModbusHintDialogBuilder(Context context, String msg) {
            this.context = context;
            this.msg = msg;
        }
    }

    private final AlertDialog dialog;

    public SettingModbusHintDialog(SettingModbusHintDialogBuilder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setMessage(builder.msg)
                .setPositiveButton(R.string.common_ok, null)
                .show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
