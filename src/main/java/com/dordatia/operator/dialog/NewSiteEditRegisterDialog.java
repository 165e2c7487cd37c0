/*
 * Uses the same layout and flow as the RegisterBean editor, but is fed by a NewRegisterBean whose
 * ranges are maps. Every field tolerates a null bean, falling back to empty text and no range
 * line. Unlike that editor, range values are printed as stored, with no offset scaling. Sure
 * dismisses before passing the trimmed text to the listener, while cancel and back close without a
 * callback.
 */
package com.dordatia.operator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.g3.bean.NewRegisterBean;
import com.dordatia.operator.R;

import java.util.List;
import java.util.Map;

/**
 * Asks for a new value of a cloud register (site owner's inverter settings): name, unit and the
 * allowed ranges. Sure hands the trimmed text to the listener and closes; the caller checks it.
 */
public class NewSiteEditRegisterDialog {

    public interface OnChangeSroreListner {
        void onChangeSrore(String text);
    }

    public static class NewSiteEditRegisterDialogBuilder {
        final Context context;
        final NewRegisterBean bean;
        final OnChangeSroreListner listener;

        public NewSiteEditRegisterDialogBuilder(Context context, NewRegisterBean bean, OnChangeSroreListner listener) {
            this.context = context;
            this.bean = bean;
            this.listener = listener;
        }
    }

    private final Dialog dialog;

    public NewSiteEditRegisterDialog(final NewSiteEditRegisterDialogBuilder builder) {
        final NewRegisterBean bean = builder.bean;
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_edit_register);
        // Outside touches do nothing, but back still closes the dialog because it stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        TextView titleTV = dialog.findViewById(R.id.titleTV);
        TextView registerNameTV = dialog.findViewById(R.id.registerNameTV);
        final EditText contentET = dialog.findViewById(R.id.contentET);
        TextView unitTV = dialog.findViewById(R.id.unitTV);
        TextView rangeTV = dialog.findViewById(R.id.rangeTV);
        titleTV.setText(builder.context.getString(R.string.common_setting));
        registerNameTV.setText(bean == null ? "" : bean.getName());
        unitTV.setText(bean == null || bean.getUnits() == null ? "" : bean.getUnits());
        // The cursor goes to the end of any existing value so that typing appends.
        if (bean != null && !TextUtils.isEmpty(bean.getValue())) {
            contentET.setText(bean.getValue());
            contentET.setSelection(contentET.getText().length());
        }
        // A null bean or empty ranges give empty text, which hides the range line below.
        String range = bean == null ? "" : rangeText(bean.getValueRange());
        rangeTV.setText(range);
        rangeTV.setVisibility(TextUtils.isEmpty(range) ? View.GONE : View.VISIBLE);
        // Types "1" and "2" get a signed decimal number keyboard; others keep the layout's input
        // type.
        if (bean != null && ("1".equals(bean.getType()) || "2".equals(bean.getType()))) {
            contentET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        dialog.findViewById(R.id.cancelTV).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.sureTV).setOnClickListener(v -> {
            // The text is not validated here, so an empty string can reach the listener.
            String text = contentET.getText().toString().trim();
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.onChangeSrore(text);
            }
        });
        dialog.show();
    }

    /** "[min ~ max]" per range map (keys minValue / maxValue). */
    private static String rangeText(List<Map<String, Object>> ranges) {
        // Null and empty lists are treated alike and give no range line.
        if (ranges == null || ranges.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : ranges) {
            if (sb.length() > 0) sb.append(", ");
            Object min = r.get("minValue");
            Object max = r.get("maxValue");
            // A missing key prints as empty, so a map holding only minValue 0 gives "[0 ~ ]".
            // Values use their own toString, so a Double 10.0 would print as "10.0".
            sb.append('[').append(min == null ? "" : min).append(" ~ ").append(max == null ? "" : max).append(']');
        }
        return sb.toString();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
