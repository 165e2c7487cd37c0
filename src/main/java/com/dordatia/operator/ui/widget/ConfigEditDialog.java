package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.operator.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Edits one configuration value: a title, a text field holding content, OK and cancel. The keys,
 * tag and position say which setting is edited; OK runs the listener (which reads content) and
 * closes the dialog.
 */
public class ConfigEditDialog {

    public interface OkOnClickListener {
        void onClick();
    }

    public interface OnOkClickListener {
        void onOkClick();
    }

    private final Dialog dialog;
    private final TextView titleTv;
    private final EditText contentEt;

    private String firstKey;
    private String secondKey;
    private String tag;
    private int position;

    /** Runs on OK, before the dialog closes. */
    private Function0<Unit> onOkClickListener;

    public ConfigEditDialog(Context context) {
        if (context == null) throw new IllegalArgumentException("ConfigEditDialog needs a context");
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_config_edit);
        titleTv = dialog.findViewById(R.id.configEditTitleTv);
        contentEt = dialog.findViewById(R.id.configEditContentEt);
        TextView okTv = dialog.findViewById(R.id.configEditOkTv);
        TextView cancelTv = dialog.findViewById(R.id.configEditCancelTv);
        okTv.setText(context.getString(R.string.common_ok));
        cancelTv.setText(context.getString(R.string.common_cancel));
        okTv.setOnClickListener(v -> {
            if (onOkClickListener != null) onOkClickListener.invoke();
            closeDialog();
        });
        cancelTv.setOnClickListener(v -> closeDialog());
    }

    public Function0<Unit> getOnOkClickListener() {
        return onOkClickListener;
    }

    public void setOnOkClickListener(Function0<Unit> listener) {
        onOkClickListener = listener;
    }

    public void setOnOkClickListener(OkOnClickListener listener) {
        onOkClickListener = listener == null ? null : () -> {
            listener.onClick();
            return Unit.INSTANCE;
        };
    }

    public void setOnOkClickListener(OnOkClickListener listener) {
        onOkClickListener = listener == null ? null : () -> {
            listener.onOkClick();
            return Unit.INSTANCE;
        };
    }

    public String getFirstKey() {
        return firstKey;
    }

    public void setFirstKey(String firstKey) {
        this.firstKey = firstKey;
    }

    public String getSecondKey() {
        return secondKey;
    }

    public void setSecondKey(String secondKey) {
        this.secondKey = secondKey;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return titleTv.getText() == null ? null : titleTv.getText().toString();
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    /** The text in the field, trimmed. */
    public String getContent() {
        return contentEt.getText() == null ? null : contentEt.getText().toString().trim();
    }

    /** Fills the field and puts the cursor at its end. */
    public void setContent(String content) {
        contentEt.setText(content == null ? "" : content);
        contentEt.setSelection(contentEt.getText().length());
    }

    /**
     * Shows the dialog; valueType is the setting's value kind from the protocol: "ze_int" takes
     * a number, "ze_ip" an address of digits and dots, anything else free text.
     */
    public void showMyDialog(String valueType) {
        if ("ze_int".equals(valueType)) {
            contentEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("ze_ip".equals(valueType)) {
            contentEt.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        } else {
            contentEt.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        contentEt.setSelection(contentEt.getText().length());
        if (!dialog.isShowing()) dialog.show();
    }

    public void closeDialog() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
