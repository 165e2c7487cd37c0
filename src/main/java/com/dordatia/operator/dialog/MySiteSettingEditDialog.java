package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.dordatia.operator.R;

/**
 * Edits a longer text setting (address, URL, Wi-Fi name or password) over several lines; OK hands
 * the trimmed text to OnClick. Shown as soon as it is built.
 */
public class MySiteSettingEditDialog {

    public interface OnClick {
        void onNextClick(String value);
    }

    public static class WifiGatewayChangeDialogBuilder {
        final Context context;
        final String title;
        final String value;
        final OnClick onClick;

        public WifiGatewayChangeDialogBuilder(Context context, String title, String value, OnClick onClick) {
            this.context = context;
            this.title = title;
            this.value = value;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;

    public MySiteSettingEditDialog(final WifiGatewayChangeDialogBuilder builder) {
        dialog = TextEditDialogs.show(builder.context, builder.title, builder.value, true, text -> {
            if (builder.onClick != null) {
                builder.onClick.onNextClick(text);
            }
        });
    }

    /**
     * Sets the input type of the text field, e.g. TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; a bare
     * variation is taken as a text variation.
     */
    public MySiteSettingEditDialog setEditType(int inputType) {
        EditText contentEt = dialog.findViewById(R.id.configEditContentEt);
        if (contentEt != null) {
            if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
                inputType |= InputType.TYPE_CLASS_TEXT;
            }
            contentEt.setInputType(inputType);
            contentEt.setSelection(contentEt.getText().length());
        }
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
