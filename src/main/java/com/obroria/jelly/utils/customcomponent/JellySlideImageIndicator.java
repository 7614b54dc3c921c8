/*
 * Draws a centred row of circles, one per item, with the circle at the active index in opaque
 * white and the rest in translucent white. setDots resets the active index to the first dot and
 * requests layout, because the count changes the measured width. setActive only redraws. onMeasure
 * asks for the row plus padding, and onDraw centres the row in whatever size the parent grants.
 */
package com.obroria.jelly.utils.customcomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under an image slider: one dot per image, the current one drawn solid and the rest
 * faded. The row is centred in the view.
 */
public class JellySlideImageIndicator extends View {

    private static final int DOT_DIAMETER_DP = 8;
    private static final int DOT_GAP_DP = 6;

    /**
     * Number of circles; with zero, onDraw draws nothing and onMeasure asks for padding only.
     */
    private int dots = 0;
    private int active = 0;
    private float diameter;
    private float gap;
    private Paint activePaint;
    private Paint inactivePaint;

    public JellySlideImageIndicator(Context context) {
        this(context, null);
    }

    public JellySlideImageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JellySlideImageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Converted from dp to pixels once, e.g. density 2 gives a 16 px diameter and a 12 px gap.
        diameter = DOT_DIAMETER_DP * density;
        gap = DOT_GAP_DP * density;

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(Color.WHITE);
        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 110 of 255 makes inactive dots roughly 43% opaque.
        inactivePaint.setColor(Color.argb(110, 255, 255, 255));
    }

    /**
     * Shows count dots with the first one active.
     */
    public void setDots(int count) {
        dots = count;
        active = 0;
        // A new layout is needed since the count sets the measured width.
        requestLayout();
        invalidate();
    }

    public void setActive(int position) {
        active = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // n diameters plus n-1 gaps, e.g. 3 dots at density 2 give 3*16 + 2*12 = 72 px; Math.max
        // keeps zero dots from adding a negative gap.
        int width = (int) Math.ceil(dots * diameter + Math.max(0, dots - 1) * gap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(diameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dots <= 0) {
            return;
        }
        float rowWidth = dots * diameter + (dots - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = diameter / 2;
        // Starts at the first circle's centre; a row wider than the content gives a negative
        // offset, so it spills out equally on both sides.
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2;

        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(x, y, radius, i == active ? activePaint : inactivePaint);
            x += diameter + gap;
        }
    }
}
