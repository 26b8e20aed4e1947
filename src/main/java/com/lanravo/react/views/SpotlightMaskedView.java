/*
 * Paints a mask over its whole area after its children are drawn, leaving a rounded hole where the
 * target React view sits, placed by comparing both views' window positions. The target is found by
 * its React tag through the UIManager on the UI thread, and the hole is recomputed on layout, on
 * prop changes and on remeasure. While the pulse runs, a main-thread handler redraws every frame.
 * The pulse starts on attach when animation is shown, and stops on detach, when it is hidden, or
 * after a touch. Dimension props arrive in dp and are stored in pixels.
 */
package com.lanravo.react.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.util.ContraUtils;

/**
 * Draws a translucent mask over the screen with a rounded cut-out around a spotlighted view (the
 * view whose React tag is the "maskRef" prop), grown by the insets. While the animation is shown,
 * a ring pulses out from the cut-out.
 */
public class SpotlightMaskedView extends ViewGroup {

    private static final String TAG = "SpotlightMaskedView";

    private static final int MASK_COLOR = 0xB3000000;
    /**
     * About one frame at 60 Hz between pulse redraws.
     */
    private static final long PULSE_FRAME_MS = 16L;
    /**
     * Within this time one ring grows from the cut-out edge to the full spread and fades out, then
     * the cycle restarts.
     */
    private static final long PULSE_PERIOD_MS = 1200L;
    private static final float PULSE_SPREAD_DP = 12f;
    private static final float PULSE_STROKE_DP = 2f;

    /**
     * Pixels per dp, used to turn every dp prop into pixels.
     */
    private final float mDensity;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    /**
     * In this view's pixel coordinates; when empty there is no hole and no pulse.
     */
    private final RectF mCutout = new RectF();
    private final RectF mPulseRect = new RectF();
    /** Pixels added to each side of the spotlighted view (left, top, right, bottom). */
    private final RectF mInsets = new RectF();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the tag is resolved, and cleared whenever a new tag is set.
     */
    private View mMaskView;
    private int mMaskRef;
    private float mCornerRadius;
    private boolean mShowAnimation = true;
    private boolean mContinueAnimating;
    private boolean mPulsing;
    /**
     * The uptimeMillis value when the pulse started; each frame's phase is measured from it.
     */
    private long mPulseStart;

    /**
     * Reposts itself every frame while mPulsing is set. Clearing the flag ends the loop at the
     * next run, even if a post is already queued.
     */
    private final Runnable mPulseTask = new Runnable() {
        @Override
        public void run() {
            if (!mPulsing) {
                return;
            }
            if (!mCutout.isEmpty()) {
                // Redraws only while there is a cut-out, since the ring is drawn only around one.
                invalidate();
            }
            mHandler.postDelayed(this, PULSE_FRAME_MS);
        }
    };

    public SpotlightMaskedView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMaskPaint.setColor(MASK_COLOR);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mPulsePaint.setColor(Color.WHITE);
        mPulsePaint.setStyle(Paint.Style.STROKE);
        mPulsePaint.setStrokeWidth(PULSE_STROKE_DP * mDensity);
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // React Native lays out the children itself; only the cut-out follows the new layout.
        updateMaskLayout(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mShowAnimation) {
            // The pulse starts here only when animation is shown; setShowAnimation starts it later
            // if it is turned on while attached.
            startRepeatingTask();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop so the main-thread handler does not keep posting for a view that
        // has left the window.
        haltPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the mask covers them everywhere except the cut-out.
        super.dispatchDraw(canvas);
        mMaskPath.reset();
        // With even-odd filling, the rounded rectangle inside the full rectangle is left
        // unpainted, which makes the hole.
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!mCutout.isEmpty()) {
            mMaskPath.addRoundRect(mCutout, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(mMaskPath, mMaskPaint);

        if (mPulsing && !mCutout.isEmpty()) {
            // The fraction of the current period that has passed. For example, 300 ms after the
            // start with a 1200 ms period gives 0.25, so at density 2 the ring sits 0.25 × 12 × 2
            // = 6 px outside the cut-out with alpha 191.
            float phase = ((SystemClock.uptimeMillis() - mPulseStart) % PULSE_PERIOD_MS) / (float) PULSE_PERIOD_MS;
            float spread = phase * PULSE_SPREAD_DP * mDensity;
            mPulsePaint.setAlpha((int) (255 * (1f - phase)));
            mPulseRect.set(mCutout);
            mPulseRect.inset(-spread, -spread);
            // The corner radius grows with the spread so the ring stays concentric with the
            // cut-out's corners.
            canvas.drawRoundRect(mPulseRect, mCornerRadius + spread, mCornerRadius + spread, mPulsePaint);
        }
    }

    /**
     * Recomputes the cut-out from the spotlighted view's current position and size.
     *
     * @param redraw whether to redraw the mask afterwards
     */
    public void updateMaskLayout(boolean redraw) {
        View target = mMaskView;
        if (target == null) {
            mCutout.setEmpty();
        } else {
            int[] own = new int[2];
            int[] other = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(other);
            // Both positions are relative to the window, so their difference places the target in
            // this view's coordinates. For example, own (0, 100) and target (40, 300) give left 40
            // and top 200; with an 8 px left inset the cut-out starts at x 32.
            float left = other[0] - own[0];
            float top = other[1] - own[1];
            mCutout.set(left - mInsets.left, top - mInsets.top,
                    left + target.getWidth() + mInsets.right, top + target.getHeight() + mInsets.bottom);
        }
        if (redraw) {
            invalidate();
        }
    }

    /**
     * @return the cut-out in pixels, relative to this view; empty until the spotlighted view is known
     */
    public RectF getMaskCutoutRectF() {
        // Returns a copy, so callers cannot change the cut-out.
        return new RectF(mCutout);
    }

    public boolean getShowAnimation() {
        return mShowAnimation;
    }

    /**
     * Shows or hides the pulse around the cut-out.
     */
    public void setShowAnimation(boolean showAnimation) {
        mShowAnimation = showAnimation;
        if (showAnimation) {
            // A detached view waits for onAttachedToWindow to start the pulse.
            if (isAttachedToWindow()) {
                startRepeatingTask();
            }
        } else {
            haltPulse();
        }
    }

    /**
     * Whether the pulse keeps running after a touch inside the cut-out.
     */
    public void setContinueAnimating(boolean continueAnimating) {
        mContinueAnimating = continueAnimating;
    }

    /**
     * Stops the pulse after a touch. A touch inside the cut-out keeps it running when
     * continueAnimating is set.
     *
     * @param touchedCutout whether the touch was inside the cut-out
     */
    public void stopRepeatingTask(boolean touchedCutout) {
        // A touch outside the cut-out always stops the pulse; a touch inside stops it only when
        // continueAnimating is false.
        if (touchedCutout && mContinueAnimating) {
            return;
        }
        haltPulse();
    }

    private void startRepeatingTask() {
        // Prevents a second chain of posts, which would redraw twice per frame and reset the
        // phase.
        if (mPulsing) {
            return;
        }
        mPulsing = true;
        mPulseStart = SystemClock.uptimeMillis();
        mHandler.post(mPulseTask);
    }

    private void haltPulse() {
        mPulsing = false;
        mHandler.removeCallbacks(mPulseTask);
        // Redraws once more so the last ring is erased.
        invalidate();
    }

    /**
     * Sets the space added around the spotlighted view, in dp ("top", "left", "bottom", "right");
     * null means none.
     */
    public void setInsets(ReadableMap insets) {
        // RectF.set takes left, top, right, bottom, so the map's keys are read in that order.
        mInsets.set(readDp(insets, "left"), readDp(insets, "top"), readDp(insets, "right"), readDp(insets, "bottom"));
        updateMaskLayout(true);
    }

    private float readDp(ReadableMap map, String key) {
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return 0f;
        }
        // A missing or null key counts as 0. For example, 4 dp at density 3 gives 12 px.
        return (float) (map.getDouble(key) * mDensity);
    }

    /**
     * Sets the corner radius of the cut-out, in dp.
     */
    public void setMaskCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius * mDensity;
        // Only redraws; the cut-out rectangle itself is not recomputed.
        invalidate();
    }

    /**
     * Sets the React tag of the view to spotlight.
     */
    public void setMaskRef(int maskRef) {
        mMaskRef = maskRef;
        // Cleared first so the old target is not measured while the new tag is being resolved.
        mMaskView = null;
        resolveMaskView();
    }

    /**
     * Looks up the spotlighted view again and recomputes the cut-out.
     */
    public void remeasure() {
        resolveMaskView();
        updateMaskLayout(true);
    }

    /**
     * Resolves mMaskRef to its view through the UIManager, on the UI thread, when a React
     * instance is active; the cut-out follows once the view is known.
     */
    private void resolveMaskView() {
        final int tag = mMaskRef;
        // Only positive tags are looked up, and only when the context is a ReactContext, since
        // that is where the UIManager comes from.
        if (tag <= 0 || !(getContext() instanceof ReactContext)) {
            return;
        }
        ReactContext reactContext = (ReactContext) getContext();
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            return;
        }
        uiManager.addUIBlock(nativeViewHierarchyManager -> {
            // This block runs later on the UI thread. If setMaskRef changed the tag in the
            // meantime, this stale lookup is dropped.
            if (tag != mMaskRef) {
                return;
            }
            try {
                mMaskView = nativeViewHierarchyManager.resolveView(tag);
                updateMaskLayout(true);
            } catch (IllegalViewOperationException e) {
                // The cut-out keeps its previous state; a later remeasure tries the lookup again.
                ContraUtils.log(TAG, "w", "No view for mask tag " + tag);
            }
        });
    }
}
