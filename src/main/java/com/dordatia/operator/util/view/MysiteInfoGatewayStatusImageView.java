/*
 * Draws one filled circle centred in the padded area, with a radius of half the shorter side.
 * setStatusColor turns the text it is given into the paint colour and redraws. The view asks for a
 * 10dp square plus padding, within the parent's limits.
 */
package com.dordatia.operator.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The status dot of a gateway or inverter row: a filled circle in the status colour the cloud
 * gives ("22ac38", "#22ac38"); grey when there is none or it does not parse.
 */
public class MysiteInfoGatewayStatusImageView extends View {

    private static final int DEFAULT_COLOR = Color.parseColor("#A0A0A0");
    private static final float SIZE_DP = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MysiteInfoGatewayStatusImageView(Context context) {
        this(context, null);
    }

    public MysiteInfoGatewayStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DEFAULT_COLOR);
    }

    /**
     * A leading "#" is added when missing, so both forms parse. Null, blank, or text that
     * Color.parseColor rejects gives the grey default, not the previous colour.
     */
    public void setStatusColor(String color) {
        int value = DEFAULT_COLOR;
        if (color != null) {
            String text = color.trim();
            if (!text.isEmpty()) {
                try {
                    value = Color.parseColor(text.startsWith("#") ? text : "#" + text);
                } catch (IllegalArgumentException e) {
                    value = DEFAULT_COLOR;
                }
            }
        }
        paint.setColor(value);
        invalidate();
    }

    public int getStatusColor() {
        return paint.getColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DP,
                getResources().getDisplayMetrics()));
        // resolveSize keeps the wanted size unless the parent's spec is exact, or is at-most and
        // smaller.
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Unequal sides fit the shorter one: a 30 by 20 px content area gives a radius of 10.
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, paint);
    }
}
