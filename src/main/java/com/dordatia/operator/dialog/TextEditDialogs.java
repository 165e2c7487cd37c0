/*
 * Builds and shows the config-edit Dialog and returns it, so a caller can close it later. The
 * field is prefilled with the current value unless that value is blank or a lone dash. Multi-line
 * mode switches the field to text that can span lines. OK closes the dialog before passing the
 * text on, and cancel closes it with no result.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

/** The text dialog behind the site setting edit dialogs. */
final class TextEditDialogs {

    interface Result {
        void onText(String text);
    }

    private TextEditDialogs() {
    }

    /** Shows title and the current value; OK hands the trimmed text to result and closes. */
    static Dialog show(Context context, String title, String value, boolean multiLine, final Result result) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_config_edit);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleTv = dialog.findViewById(R.id.configEditTitleTv);
        final EditText contentEt = dialog.findViewById(R.id.configEditContentEt);
        TextView okTv = dialog.findViewById(R.id.configEditOkTv);
        TextView cancelTv = dialog.findViewById(R.id.configEditCancelTv);
        titleTv.setText(title);
        if (multiLine) {
            // Multi-line text lets Enter add lines. The field shows at most four lines, and its
            // height follows the content.
            contentEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            contentEt.setMaxLines(4);
            // The height is changed on the layout params before the dialog is shown, so the first
            // layout already uses it.
            contentEt.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // A placeholder such as "-" is not offered as a value to edit.
        if (value != null && !value.trim().isEmpty() && !"-".equals(value.trim())) {
            // The value is shown untrimmed, although the check above tests its trimmed form.
            contentEt.setText(value);
            contentEt.setSelection(contentEt.getText().length());
        }
        okTv.setText(context.getString(R.string.common_ok));
        cancelTv.setText(context.getString(R.string.common_cancel));
        cancelTv.setOnClickListener(v -> dialog.dismiss());
        okTv.setOnClickListener(v -> {
            // The text is trimmed but not checked, so empty input still closes the dialog and
            // reaches result as an empty string.
            String text = contentEt.getText().toString().trim();
            dialog.dismiss();
            if (result != null) {
                result.onText(text);
            }
        });
        dialog.show();
        return dialog;
    }
}
