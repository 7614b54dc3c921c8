// Stand-in for Material RangeBar's RangeBar (library not served): a View holding two pins on a
// row of ticks from tickStart to tickEnd every tickInterval, read from the layout attributes
// mrb_tickStart, mrb_tickEnd and mrb_tickInterval (0, 100 and 1 when absent). Pins set by value
// snap to the nearest tick; a value outside the ticks is refused as the library refuses it. The
// pin values are the tick labels, without a fraction for whole numbers. It draws nothing.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RangeBar extends View {

    private float tickStart = 0f;
    private float tickEnd = 100f;
    private float tickInterval = 1f;

    private int leftIndex;
    private int rightIndex;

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
                }
            }
        }
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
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
}
