/*
 * A vertical LinearLayout holding an icon and a white caption, built either from layout attributes
 * or in code with an icon resource and a starting state. Its look comes only from the background
 * colour of its ButtonState. performClick flips the state before the click listener runs.
 */
package com.tordeza.ipsapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with a word under it, from android:src and android:text in layouts. A tap toggles its
 * push state, and the two states look different.
 */
public class ImageButton extends LinearLayout {

    /** The looks: Normal when not pushed, Active when pushed. */
    public enum ButtonState {
        Normal(0xFF2A3440), Active(0xFFE08000);

        final int background;

        ButtonState(int background) {
            this.background = background;
        }
    }

    private ButtonState mState;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are read by position in the requested array: index 0 is src and index 1 is text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        init(a.getDrawable(0), a.getText(1), ButtonState.Normal);
        // The TypedArray must not be used after recycle.
        a.recycle();
    }

    public ImageButton(Context context, String text, int iconRes, ButtonState state) {
        super(context);
        init(context.getResources().getDrawable(iconRes), text, state);
    }

    private void init(Drawable icon, CharSequence text, ButtonState state) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(icon);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView word = new TextView(getContext());
        word.setText(text);
        word.setTextColor(Color.WHITE);
        addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Buttons built in code can start in the Active state.
        setState(state);
    }

    private void setState(ButtonState state) {
        mState = state;
        setBackgroundColor(state.background);
    }

    public boolean getPushState() {
        return mState == ButtonState.Active;
    }

    @Override
    public boolean performClick() {
        // The toggle comes before super.performClick, which calls the OnClickListener. A Normal
        // button becomes Active, so the listener's getPushState() returns true. Only clicks change
        // the state after construction.
        setState(getPushState() ? ButtonState.Normal : ButtonState.Active);
        return super.performClick();
    }
}
