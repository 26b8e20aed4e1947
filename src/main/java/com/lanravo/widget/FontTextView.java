/*
 * Loads the regular font from assets into one static Typeface and applies it to each text view
 * built through any of its constructors. FontButton calls the same applyFont method, so both kinds
 * of widget share the cached typeface.
 */
package com.lanravo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.util.ContraUtils;

/**
 * A TextView in the SDK's regular font (assets/fonts/Regular.otf).
 */
public class FontTextView extends TextView {

    private static final String TAG = FontTextView.class.getSimpleName();
    private static final String FONT_PATH = "fonts/Regular.otf";

    /**
     * Shared by all views. After a failed load it stays null, so every later view tries the load
     * again.
     */
    private static Typeface sTypeface;

    public FontTextView(Context context) {
        super(context);
        applyFont(this, context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, context);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(this, context);
    }

    /**
     * Sets the regular font on the view, loading it once; keeps the default font if it can't load.
     */
    static void applyFont(TextView view, Context context) {
        if (sTypeface == null) {
            try {
                // The asset manager comes from the application context rather than from the view's
                // own context.
                sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "w", e, "Cannot load " + FONT_PATH);
                // Returning here leaves the view in whatever font its style already gave it.
                return;
            }
        }
        view.setTypeface(sTypeface);
    }
}
