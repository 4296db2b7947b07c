package com.tordeza.ipsapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A bar filled to the battery level in percent. */
public class BattaryBar extends ProgressBar {

    public BattaryBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void setLevel(int percent) {
        setProgress(percent);
    }
}
