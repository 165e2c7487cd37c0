package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Edits an IPv4 address (address, mask, gateway, DNS). Sure hands the text to the listener only
 * when it is four numbers 0..255 separated by dots; otherwise the field shows an error. Shown as
 * soon as it is built.
 */
public class SettingEditIPDialog {

    public interface OnSure {
        void onSure(String ip);
    }

    public static class SettingEditIPDialogBuilder {
        final Context context;
        final String name;
        final String value;
        final OnSure onSure;

        public SettingEditIPDialogBuilder(Context context, String name, String value, OnSure onSure) {
            this.context = context;
            this.name = name;
            this.value = value;
            this.onSure = onSure;
        }
    }

    private final Dialog dialog;

    public SettingEditIPDialog(SettingEditIPDialogBuilder builder) {
        final Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_config_edit);
        // An outside touch no longer closes the dialog; back still does, since cancelable is left
        // at its default.
        dialog.setCanceledOnTouchOutside(false);
        TextView titleTv = dialog.findViewById(R.id.configEditTitleTv);
        final EditText contentEt = dialog.findViewById(R.id.configEditContentEt);
        TextView okTv = dialog.findViewById(R.id.configEditOkTv);
        TextView cancelTv = dialog.findViewById(R.id.configEditCancelTv);
        titleTv.setText(builder.name);
        contentEt.setHint("0.0.0.0");
        if (builder.value != null && isIp(builder.value.trim())) {
            contentEt.setText(builder.value.trim());
            // Puts the cursor after the prefilled text.
            contentEt.setSelection(contentEt.getText().length());
        }
        okTv.setText(context.getString(R.string.common_ok));
        cancelTv.setText(context.getString(R.string.common_cancel));
        cancelTv.setOnClickListener(v -> dialog.dismiss());
        okTv.setOnClickListener(v -> {
            String ip = contentEt.getText().toString().trim();
            if (!isIp(ip)) {
                contentEt.setError(context.getString(R.string.error_input_hint));
                return;
            }
            dialog.dismiss();
            if (builder.onSure != null) {
                builder.onSure.onSure(ip);
            }
        });
        dialog.show();
    }

    /** Four dot-separated numbers 0..255. */
    static boolean isIp(String s) {
        // The -1 limit keeps trailing empty strings: "1.2.3.4." splits into five parts and fails,
        // where the default split would drop the empty last part and accept it.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String p : parts) {
            // At most three characters, so parseInt below always gets 1 to 3 digits. "0255" is
            // refused, while "010" passes as 10.
            if (p.isEmpty() || p.length() > 3) {
                return false;
            }
            for (int i = 0; i < p.length(); i++) {
                // Rejects signs that parseInt would otherwise accept, such as "+1" or "-0".
                if (!Character.isDigit(p.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }
}
