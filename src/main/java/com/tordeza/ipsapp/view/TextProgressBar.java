/*
 * A horizontal ProgressBar that draws centred black text over the bar after the bar itself is
 * drawn.
 */
package com.tordeza.ipsapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar with a line of text drawn over it. */
public class TextProgressBar extends ProgressBar {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels, so the text follows the user's font size setting.
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgressText(String text) {
        mText = text;
        // postInvalidate works from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ascent is negative, so this baseline centres the glyphs. Height 40, ascent -13 and
        // descent 3 give (40 + 13 - 3) / 2 = 25.
        canvas.drawText(mText, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
