/*
 * Preference whose title text colour comes from a ColoredPreference styleable attribute read at
 * construction. onBindViewHolder applies that colour to the title view on each bind.
 */
package io.sydarix.vpn.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import io.sydarix.vpn.R;

public class ColoredPreference extends Preference {

    /**
     * Null means no custom colour, so the theme's title colour stays.
     */
    private Integer mColor = null;

    public ColoredPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        skin(context, attrs);
    }

    public ColoredPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        skin(context, attrs);
    }

    public ColoredPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        skin(context, attrs);
    }

    public ColoredPreference(Context context) {
        // No attributes are given here, so mColor stays null.
        super(context);
    }

    private void skin(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray arr = theme.obtainStyledAttributes(attrs, R.styleable.ColoredPreference, 0, 0);

        final int DEFAULT_COLOR = 0;
        // Index 0 is the first attribute of the styleable. A colour value of 0 counts as unset, so
        // it can never be applied.
        int color = arr.getColor(0, DEFAULT_COLOR);

        if (color != DEFAULT_COLOR) {
            mColor = color;
        }
        // Returns the TypedArray for reuse; it must come after the colour is read.
        arr.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (mColor != null) {
            TextView titleView = (TextView) holder.findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setTextColor(mColor);
            }
        }
    }
}
