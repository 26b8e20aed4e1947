/*
 * Gives a Button the same cached font as FontTextView by calling its applyFont after each
 * constructor, so both widgets share one loaded typeface and keep the default font together when
 * loading fails.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the SDK's regular font (assets/fonts/Regular.otf).
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
        FontTextView.applyFont(this, context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyFont(this, context);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontTextView.applyFont(this, context);
    }
}
