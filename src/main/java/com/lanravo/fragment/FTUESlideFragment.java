/*
 * Runs a three-slide intro on a main-thread Handler that ticks every 100 ms. Each tick turns a
 * progress fraction from 0 to 1 into a slide index. The fraction comes from the target
 * FTUEFragment's progress bar when an intro length setting exists, and otherwise from real time
 * elapsed across pauses. Ticking starts only when startSlideShow is called; onPause and
 * onDestroyView stop it.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

/**
 * The intro slides shown inside FTUEFragment (its target). While the server sets an intro length,
 * FTUEFragment's countdown fills its progress bar and ends the intro, and the slides follow that
 * bar. Without an intro length the slides keep their own time and end the intro themselves.
 */
public class FTUESlideFragment extends Fragment {

    private static final String TAG = "FTUESlideFragment";
    private static final String INTRO_LENGTH_SETTING = "intro.video.length";
    private static final long TICK_MS = 100L;
    /**
     * Time per slide when the server sets no intro length.
     */
    private static final long DEFAULT_SLIDE_MS = 3000L;
    private static final int[] TITLES = {R.string.skz_ftue_slide_title_1, R.string.skz_ftue_slide_title_2,
            R.string.skz_ftue_slide_title_3};
    private static final int[] BODIES = {R.string.skz_ftue_slide_body_1, R.string.skz_ftue_slide_body_2,
            R.string.skz_ftue_slide_body_3};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel exactly the ticks that
     * were posted.
     */
    private final Runnable mTick = this::tick;
    private boolean mRunning;
    private boolean mTimedByIntro;
    private long mStartTime;
    /**
     * Time run before earlier pauses; it is added to the current run, so self-timed progress
     * resumes where it stopped instead of restarting.
     */
    private long mElapsedBeforePause;
    private int mShownSlide = -1;

    public FTUESlideFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ftue_slide, container, false);
        // Reset for the new view, so onViewCreated always starts it on slide 0.
        mShownSlide = -1;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showSlide(Math.max(mShownSlide, 0));
    }

    /**
     * Starts the slides, or continues them after onPause.
     */
    public void startSlideShow() {
        String setting = getContext() != null
                ? LanravoPreferences.instance(getContext()).getSetting(INTRO_LENGTH_SETTING) : null;
        // Read on each start, so the timing source can change between pauses; an empty setting
        // counts as absent.
        mTimedByIntro = setting != null && setting.length() > 0;
        mStartTime = SystemClock.elapsedRealtime();
        mRunning = true;
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    /**
     * Also called directly by FTUEFragment.doPause: halts the slides.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRunning) {
            // Time is added only while the show is running, so a second onPause in a row does not
            // count the same interval twice.
            mElapsedBeforePause += SystemClock.elapsedRealtime() - mStartTime;
        }
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    private void tick() {
        if (!mRunning) {
            return;
        }
        float fraction = mTimedByIntro ? introProgress() : ownProgress();
        // Example: a fraction of 0.5 gives (int) 1.5 = 1, the second slide; a fraction of 1.0
        // gives 3, clamped to 2, so the last slide stays shown.
        int slide = Math.min(TITLES.length - 1, (int) (fraction * TITLES.length));
        if (slide != mShownSlide) {
            showSlide(slide);
        }
        // Only a self-timed show ends the intro itself. When the intro sets the timing, the bar's
        // owner ends it, and the ticks continue until a pause or until the view is destroyed.
        if (!mTimedByIntro && fraction >= 1f) {
            mRunning = false;
            finishIntro();
            return;
        }
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /**
     * The share of FTUEFragment's progress bar that is filled, 0 to 1.
     */
    private float introProgress() {
        Fragment target = getTargetFragment();
        ProgressBar bar = target instanceof FTUEFragment ? ((FTUEFragment) target).getProgressBar() : null;
        // A missing target, a target that is not an FTUEFragment or a bar with no max all read as
        // 0, which keeps the first slide and avoids dividing by zero.
        if (bar == null || bar.getMax() <= 0) {
            return 0f;
        }
        return Math.min(1f, bar.getProgress() / (float) bar.getMax());
    }

    private float ownProgress() {
        long elapsed = mElapsedBeforePause + SystemClock.elapsedRealtime() - mStartTime;
        // The total is 3000 ms times 3 slides, 9000 ms; for example, 4500 ms elapsed gives 0.5,
        // the second slide.
        return Math.min(1f, elapsed / (float) (DEFAULT_SLIDE_MS * TITLES.length));
    }

    private void showSlide(int slide) {
        View root = getView();
        // There is no view before creation or after onDestroyView. mShownSlide is then left
        // unchanged, so a later call can still draw the slide.
        if (root == null) {
            return;
        }
        mShownSlide = slide;
        ((TextView) root.findViewById(R.id.ftue_slide_title)).setText(TITLES[slide]);
        ((TextView) root.findViewById(R.id.ftue_slide_body)).setText(BODIES[slide]);
        ((TextView) root.findViewById(R.id.ftue_slide_page)).setText(
                getString(R.string.skz_ftue_slide_page, slide + 1, TITLES.length));
    }

    /**
     * The last slide has run its time: FTUEFragment marks the intro seen and opens the avatar pick,
     * which leads home.
     */
    private void finishIntro() {
        Fragment target = getTargetFragment();
        if (!(target instanceof FTUEFragment) || !target.isAdded()) {
            return;
        }
        ContraUtils.log(TAG, "d", "Slides finished");
        ((FTUEFragment) target).launchAvatarScreen();
    }
}
