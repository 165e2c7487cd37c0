/*
 * Builds the dialog_new_edit_register layout for one RegisterBean and shows it from the
 * constructor. It fills in the name, unit, current value and a range line, and picks the keyboard
 * from the register type. rangeText and scaled turn the raw ranges into display text. Sure reads
 * the field, dismisses, then hands the trimmed text over, while cancel only dismisses. A null bean
 * still gives a working dialog with empty fields and no range line.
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

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterBean;

import java.math.BigDecimal;
import java.util.List;

/**
 * Asks for a new value of a register: its name, unit and allowed range (shown in display units,
 * i.e. raw range times offset). Sure hands the trimmed text to OnClick and closes; the caller
 * checks it. Shown as soon as it is built.
 */
public class NewEditRegisterDialog {

    public interface OnClick {
        void onSure(String value);
    }

    public static class NewEditRegisterDialogBuilder {
        final Context context;
        final RegisterBean registerBean;
        final OnClick onClick;

        public NewEditRegisterDialogBuilder(Context context, RegisterBean registerBean, OnClick onClick) {
            this.context = context;
            this.registerBean = registerBean;
            this.onClick = onClick;
        }
    }

    private final Dialog dialog;

    public NewEditRegisterDialog(NewEditRegisterDialogBuilder builder) {
        final RegisterBean bean = builder.registerBean;
        final OnClick onClick = builder.onClick;
        Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_edit_register);
        // Outside touches are ignored; back still closes the dialog, with no callback, since no
        // cancel listener is set.
        dialog.setCanceledOnTouchOutside(false);
        TextView titleTV = dialog.findViewById(R.id.titleTV);
        TextView registerNameTV = dialog.findViewById(R.id.registerNameTV);
        final EditText contentET = dialog.findViewById(R.id.contentET);
        TextView unitTV = dialog.findViewById(R.id.unitTV);
        TextView rangeTV = dialog.findViewById(R.id.rangeTV);
        titleTV.setText(context.getString(R.string.common_setting));
        if (bean != null) {
            registerNameTV.setText(bean.getName());
            unitTV.setText(bean.getUnits() == null ? "" : bean.getUnits());
            String value = bean.getValue();
            // A null or empty value leaves the field blank; otherwise the cursor is moved to the
            // end so that typing appends.
            if (!TextUtils.isEmpty(value)) {
                contentET.setText(value);
                contentET.setSelection(contentET.getText().length());
            }
            String range = rangeText(bean);
            rangeTV.setText(range);
            // The range line is hidden when rangeText returns empty, which happens when there are
            // no ranges.
            rangeTV.setVisibility(TextUtils.isEmpty(range) ? View.GONE : View.VISIBLE);
            // Numeric types get the number keyboard (signed, decimal).
            if ("1".equals(bean.getType()) || "2".equals(bean.getType())) {
                // Other types keep the input type from the layout.
                contentET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        } else {
            rangeTV.setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.cancelTV).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.sureTV).setOnClickListener(v -> {
            // The text is read before dismiss and is not checked here, so an empty string can
            // reach onSure.
            String input = contentET.getText().toString().trim();
            dialog.dismiss();
            if (onClick != null) {
                onClick.onSure(input);
            }
        });
        dialog.show();
    }

    /** "[min ~ max]" per range, scaled by the offset; empty without ranges. */
    private static String rangeText(RegisterBean bean) {
        List<RegisterBean.Range> ranges = bean.getValueRange();
        if (ranges == null || ranges.isEmpty()) {
            return "";
        }
        // A null or zero offset counts as 1, so the range is shown raw instead of as zeros. For
        // example, offset 0.1 turns raw 0 to 1000 into [0 ~ 100].
        double offset = bean.getOffset() == null || bean.getOffset() == 0 ? 1 : bean.getOffset();
        StringBuilder sb = new StringBuilder();
        for (RegisterBean.Range r : ranges) {
            // A comma goes only between ranges, so two ranges read "[0 ~ 10], [20 ~ 30]".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append('[').append(scaled(r.getMinValue(), offset)).append(" ~ ")
                    .append(scaled(r.getMaxValue(), offset)).append(']');
        }
        return sb.toString();
    }

    private static String scaled(float raw, double offset) {
        // Building from Float.toString and Double.toString keeps the decimal text each one prints,
        // so 0.1f times 10 gives exactly 1. stripTrailingZeros and toPlainString drop trailing
        // zeros and avoid E notation, so 1000.0 times 0.1 prints 100 rather than 1E+2.
        return new BigDecimal(Float.toString(raw)).multiply(new BigDecimal(Double.toString(offset)))
                .stripTrailingZeros().toPlainString();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
