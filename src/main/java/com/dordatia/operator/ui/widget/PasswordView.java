/*
 * Stacks a row of digit boxes above a 1dp EditText with transparent text, which takes the real
 * input. A TextWatcher on that field redraws the boxes on every change and calls the finish
 * callback when the length reaches numberCount. A LengthFilter set in buildBoxes keeps the input
 * from ever being longer than that. Both setOnFinishInput overloads store a Kotlin Function0, so
 * Java interface callers and Kotlin lambdas share one callback field.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * PIN entry: one box per digit showing a dot once typed, over an input field that takes the
 * digits. When the last digit is typed the OnPasswordInputFinish listener runs.
 */
public class PasswordView extends LinearLayout {

    /**
     * Used both as the initial digit count and as the fallback when setNumberCount gets a value
     * below 1.
     */
    private static final int DEFAULT_COUNT = 6;

    private final LinearLayout boxes;
    private final EditText input;
    private int numberCount = DEFAULT_COUNT;
    /**
     * Null means no callback; the watcher checks for null before invoking it.
     */
    private Function0<Unit> onFinishInput;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        boxes = new LinearLayout(context);
        boxes.setOrientation(HORIZONTAL);
        boxes.setGravity(Gravity.CENTER);
        addView(boxes, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        // Asks for a numeric keyboard and marks the field as a password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);
        input.setCursorVisible(false);
        // Transparent text and background, with the 1dp height set below, hide the field; the
        // boxes show the progress instead.
        input.setTextColor(Color.TRANSPARENT);
        input.setBackgroundColor(Color.TRANSPARENT);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshBoxes();
                // Fires on every change that brings the length to numberCount. That includes a
                // programmatic setText of full length, and again after a digit is deleted and
                // retyped.
                if (s.length() == numberCount && onFinishInput != null) {
                    onFinishInput.invoke();
                }
            }
        });
        // A tap on the boxes brings up the number keyboard for the hidden field.
        boxes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus has to move to the hidden field before showSoftInput can target it.
                showKeyboard();
            }
        });
        buildBoxes();
    }

    private void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a request that the input method may decline.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void buildBoxes() {
        boxes.removeAllViews();
        for (int i = 0; i < numberCount; i++) {
            TextView box = new TextView(getContext());
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            box.setBackgroundColor(Color.parseColor("#EEEEEE"));
            LayoutParams lp = new LayoutParams(dp(40), dp(44));
            lp.setMargins(dp(4), 0, dp(4), 0);
            boxes.addView(box, lp);
        }
        // Caps the field at numberCount characters; with 6 boxes, a seventh digit is dropped and
        // the boxes never overflow.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberCount)});
        refreshBoxes();
    }

    private void refreshBoxes() {
        // The first len boxes get a dot and the rest are blank; for example, 3 of 6 digits show
        // three dots and three empty boxes.
        int len = input.getText().length();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((TextView) boxes.getChildAt(i)).setText(i < len ? "\u25CF" : "");
        }
    }

    /** How many digits the password has; clears what was typed. */
    public void setNumberCount(int count) {
        // Zero or a negative count falls back to 6.
        numberCount = count > 0 ? count : DEFAULT_COUNT;
        // Clearing before the rebuild means the new boxes start empty; length 0 never equals the
        // count, so the finish callback does not run.
        input.setText("");
        buildBoxes();
    }

    public void clearPassword() {
        // The watcher reacts to this as well and blanks every box.
        input.setText("");
    }

    /** The digits typed so far. */
    public String getStrPassword() {
        return input.getText().toString();
    }

    public void setOnFinishInput(OnPasswordInputFinish onFinishInput) {
        // Wraps the Java interface in a Function0 that returns Unit.INSTANCE; null clears the
        // callback.
        this.onFinishInput = onFinishInput == null ? null : () -> {
            onFinishInput.inputFinish();
            return Unit.INSTANCE;
        };
    }

    /** Runs once the last digit is typed. */
    public void setOnFinishInput(Function0<Unit> onFinishInput) {
        this.onFinishInput = onFinishInput;
    }

    public Function0<Unit> getOnFinishInput() {
        return onFinishInput;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
