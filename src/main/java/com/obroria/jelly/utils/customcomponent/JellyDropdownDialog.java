package com.obroria.jelly.utils.customcomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;

/**
 * A clickable field that opens a choice dialog (the owner sets the click listener): a caption
 * taken from the android:hint attribute of the layout element, and below it the chosen values
 * given through setValue, with a drop-down arrow at the end.
 */
public class JellyDropdownDialog extends LinearLayout {

    private TextView label;
    private TextView value;

    public JellyDropdownDialog(Context context) {
        this(context, null);
    }

    public JellyDropdownDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JellyDropdownDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);

        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);

        // Ripple of the current theme when nothing else is set as background
        if (getBackground() == null) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            setBackgroundResource(outValue.resourceId);
        }

        CharSequence hint = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            hint = a.getText(0);
            a.recycle();
        }

        label = new TextView(context);
        label.setTextAppearance(context, android.R.style.TextAppearance_Material_Caption);
        label.setText(hint);
        label.setVisibility(hint == null ? View.GONE : View.VISIBLE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        value = new TextView(context);
        value.setTextAppearance(context, android.R.style.TextAppearance_Material_Subhead);
        value.setCompoundDrawablesWithIntrinsicBounds(null, null,
                new IconicsDrawable(context, GoogleMaterial.Icon.gmd_arrow_drop_down).size(IconicsSizeDp.dp(24)), null);
        addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the chosen values, e.g. "English, French"; an empty string clears the field.
     */
    public void setValue(String text) {
        value.setText(text);
    }
}
