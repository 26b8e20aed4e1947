/*
 * Creates the native spotlight mask views for React Native, passes JS props through to them, and
 * checks JS-reported touch points against a view's cutout. The static context saved by
 * createViewInstance is what onSpotlightMaskTouch and getDisplayDensity use, so at least one view
 * must be created before a touch is checked. A touch check is queued as a UIBlock, so it runs on
 * the UI thread after pending view operations. It then resolves the view by its tag, converts the
 * dp coordinates to pixels, and decides between invoking the callback and stopping the view's
 * repeating task. The touched-CTA flag is a separate static value that is read and written only
 * through its accessors.
 */
package com.lanravo.react.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedView> {

    /**
     * Shared by every instance of this manager and overwritten by each createViewInstance call; it
     * stays null until the first view is created.
     */
    private static ThemedReactContext mReactContext;
    private static boolean mDidTouchCTA = false;

	public final static String X_COORDINATE = "x";
	public final static String Y_COORDINATE = "y";

	public static boolean getDidTouchCTA() {
		return mDidTouchCTA;
	}

	/**
	 * Density is the pixel-per-dp ratio, so a density of 2.0 turns 100 dp into 200 px.
	 */
	private static float getDisplayDensity() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
    	WindowManager windowManager = (WindowManager) mReactContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    	return displayMetrics.density;
	}
	
	/**
	 * Returns silently on a zero tag, missing coordinates or a null callback, so in those cases
	 * the callback is never invoked.
	 */
	public static void onSpotlightMaskTouch(final int spotlightRef, final ReadableMap touchCoordinates, final boolean continueAnim, final Callback callback) {
		if (spotlightRef == 0) return;

		if (touchCoordinates == null) return;
		if (!touchCoordinates.hasKey(X_COORDINATE) || !touchCoordinates.hasKey(Y_COORDINATE)) return;

		if (callback == null) return;

		UIManagerModule uiManagerModule = mReactContext.getNativeModule(UIManagerModule.class);
		uiManagerModule.addUIBlock(new UIBlock() {
			@Override
			public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
				try {
					// resolveView throws IllegalViewOperationException when the tag has no view;
					// it is caught and printed, and the callback is not invoked.
					SpotlightMaskedView spotlightMaskedView = (SpotlightMaskedView) nativeViewHierarchyManager.resolveView(spotlightRef);
					verifyTouchLocation(spotlightMaskedView, touchCoordinates, continueAnim, callback);
				} catch (IllegalViewOperationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void setDidTouchCTA(boolean didTouchCTA) {
		mDidTouchCTA = didTouchCTA;
	}

    private static void verifyTouchLocation(SpotlightMaskedView spotlightMaskedView, @NonNull ReadableMap touchCoordinates, boolean continueAnim, @NonNull Callback callback) {
        if (spotlightMaskedView == null) return;
        
        // x and y coordinates are in density independent pixels
        // we must convert to pixels for bounds compare
        float density = getDisplayDensity();
        // For example, x = 50 dp at density 2.625 becomes 131.25 px, matching the pixel units of
        // the cutout rectangle.
        float pixelX = (float)(touchCoordinates.getDouble(X_COORDINATE) * density);
        float pixelY = (float)(touchCoordinates.getDouble(Y_COORDINATE) * density);

        // ensure the mask layout is valid for this touch event dimension being performed
        spotlightMaskedView.updateMaskLayout(false);

        RectF cutoutRect = spotlightMaskedView.getMaskCutoutRectF();
        // With animation off, a hit inside the cutout only invokes the callback and leaves the
        // animation state alone; every other case goes to the else branch.
        if (!spotlightMaskedView.getShowAnimation() && cutoutRect.contains(pixelX, pixelY)) {
        	callback.invoke();
        } else {
        	if (cutoutRect != null && cutoutRect.contains(pixelX, pixelY)) {
				// The JS-supplied flag is applied before stopRepeatingTask(true), so the stop sees
				// the requested continue state.
				spotlightMaskedView.setContinueAnimating(continueAnim);

	            spotlightMaskedView.stopRepeatingTask(true);
	        	callback.invoke();
	        }
	        else {
	            // A touch outside the cutout stops the task with false and never invokes the
	            // callback.
	            spotlightMaskedView.stopRepeatingTask(false);
	        }
        }
    }
    
    @Override
    public String getName() {
        return "RNSpotlightMaskedView";
    }    

    @ReactProp(name = "continueAnimating")
    public void setContinueAnimating(SpotlightMaskedView view, @Nullable boolean continueAnimating) {
        view.setContinueAnimating(continueAnimating);
    }
    
    @ReactProp(customType = "insets", name = "insets")
    public void setInsets(SpotlightMaskedView view, @Nullable ReadableMap insets) {
        view.setInsets(insets);
    }
    
    @ReactProp(defaultFloat = 0f, name = "cornerRadius")
	public void setMaskCornerRadius(SpotlightMaskedView view, float cornerRadius) {
		view.setMaskCornerRadius(cornerRadius);
	}

    @ReactProp(customType = "viewArray", name = "maskRef")
    public void setMaskRef(SpotlightMaskedView view, @Nullable int maskRef) {
        view.setMaskRef(maskRef);
    }

    @ReactProp(defaultBoolean = true, name = "showAnimation")
    public void setShowAnimation(SpotlightMaskedView view, @Nullable boolean showAnimation) {
        view.setShowAnimation(showAnimation);
    }
    
    @ReactProp(name = "spotlightKey")
    public void setSpotlightKey(SpotlightMaskedView view, @Nullable String spotlightKey) {
		// The key's value is not stored; any change to it just forces the view to remeasure.
		view.remeasure();
	}

	@Override
	protected SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
		mReactContext = reactContext;
		return new SpotlightMaskedView(mReactContext);
	}
}
