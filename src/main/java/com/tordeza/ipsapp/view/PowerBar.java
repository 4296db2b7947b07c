package com.tordeza.ipsapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A bar filled to the motor's power in percent. */
public class PowerBar extends ProgressBar {

    public PowerBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void setPower(int percent) {
        setProgress(percent);
    }
}
