// Stand-in for Material RangeBar's RangeBar (library not served): a View holding two pins on a
// row of ticks from tickStart to tickEnd every tickInterval, read from the layout attributes
// mrb_tickStart, mrb_tickEnd and mrb_tickInterval (0, 100 and 1 when absent). With
// mrb_rangeBar="false" it has one pin only, the right one, and a left value given to
// setRangePinsByValue is ignored. Pins set by value snap to the nearest tick; a value outside the
// ticks is refused as the library refuses it. The pin values are the tick labels, without a
// fraction for whole numbers. It draws its track, the selected part in the theme's accent colour
// and each pin with its value above it; a touch or drag moves the nearest pin to the tick under
// the finger, the left pin never past the right one.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    private float tickStart = 0f;
    private float tickEnd = 100f;
    private float tickInterval = 1f;
    private boolean isRangeBar = true;

    private int leftIndex;
    private int rightIndex;
    /** The pin a touch moves: true for the left one. */
    private boolean movingLeft;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        super(context);
        init(null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("mrb_tickStart".equals(name)) {
                    tickStart = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("mrb_tickEnd".equals(name)) {
                    tickEnd = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("mrb_tickInterval".equals(name)) {
                    tickInterval = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("mrb_rangeBar".equals(name)) {
                    isRangeBar = attrs.getAttributeBooleanValue(i, true);
                }
            }
        }
        leftIndex = 0;
        rightIndex = getTickCount() - 1;

        TypedValue accent = new TypedValue();
        boolean themed = getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        float dp = getResources().getDisplayMetrics().density;
        track.setColor(Color.LTGRAY);
        track.setStrokeWidth(2 * dp);
        selected.setColor(themed ? accent.data : Color.BLUE);
        selected.setStrokeWidth(4 * dp);
        label.setColor(Color.DKGRAY);
        label.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        label.setTextAlign(Paint.Align.CENTER);
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (!isRangeBar) {
            leftPinValue = tickStart;
        }
        if (leftPinValue < tickStart || leftPinValue > tickEnd || rightPinValue < tickStart || rightPinValue > tickEnd) {
            throw new IllegalArgumentException("Pin values " + leftPinValue + ", " + rightPinValue
                    + " are outside the tick range " + tickStart + " to " + tickEnd);
        }
        leftIndex = Math.round((leftPinValue - tickStart) / tickInterval);
        rightIndex = Math.round((rightPinValue - tickStart) / tickInterval);
        invalidate();
    }

    public String getLeftPinValue() {
        return tickLabel(leftIndex);
    }

    public String getRightPinValue() {
        return tickLabel(rightIndex);
    }

    private String tickLabel(int index) {
        float value = tickStart + index * tickInterval;
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /** The pins sit on the track, inset by a pin's width, with room above them for their values. */
    private float inset() {
        return 16 * getResources().getDisplayMetrics().density;
    }

    private float tickX(int index) {
        return inset() + index * (getWidth() - 2 * inset()) / Math.max(1, getTickCount() - 1);
    }

    private int tickAt(float x) {
        int index = Math.round((x - inset()) / (getWidth() - 2 * inset()) * (getTickCount() - 1));
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - inset();
        float radius = inset() / 2;
        canvas.drawLine(tickX(0), y, tickX(getTickCount() - 1), y, track);
        canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, selected);
        int[] pins = isRangeBar ? new int[]{leftIndex, rightIndex} : new int[]{rightIndex};
        for (int pin : pins) {
            canvas.drawCircle(tickX(pin), y, radius, selected);
            canvas.drawText(tickLabel(pin), tickX(pin), y - radius - label.descent() - 2, label);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = tickAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                movingLeft = isRangeBar && (index < leftIndex
                        || Math.abs(event.getX() - tickX(leftIndex)) < Math.abs(event.getX() - tickX(rightIndex)));
                // fall through: the pin goes to the tick under the finger at once
            case MotionEvent.ACTION_MOVE:
                if (movingLeft) {
                    leftIndex = Math.min(index, rightIndex);
                } else {
                    rightIndex = Math.max(index, leftIndex);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
