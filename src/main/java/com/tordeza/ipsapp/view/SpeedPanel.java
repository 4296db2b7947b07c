/*
 * A TextView that shows the speed with one decimal and a dot in every locale, starting at 0.0;
 * setFont only swaps the typeface.
 */
package com.tordeza.ipsapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** Shows the speed in large figures. */
public class SpeedPanel extends TextView {

    public SpeedPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpeed(0);
    }

    public void setSpeed(float speed) {
        setText(String.format(Locale.US, "%.1f", speed));
    }

    public void setFont(Typeface typeface) {
        setTypeface(typeface);
    }
}
