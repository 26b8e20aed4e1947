/*
 * Runs a first-launch intro that either plays a video interstitial ad or shows a timed slide show
 * before sending the user to the home screen. If the user has already seen the intro,
 * onViewCreated goes straight home. Otherwise it installs the slide fragment and starts loading
 * the ad with a 3-second timeout; whichever of the ad or the timeout wins decides whether the
 * slides run. While the ad plays, this fragment listens to activity lifecycle events and lays a
 * themed copy of its own layout over the video activity, with a progress bar, a sign-in button and
 * a timer that later hands control to WelcomeActivity. mState, didSignIn and didPause are shared
 * by the timers, the ad callbacks and the resume logic; onCreate must run first because the
 * preference objects it sets are used by every later step.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.BaseVideoPlayerActivity;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class FTUEFragment
    extends Fragment
    implements
    PickAvatarFragment.PickAvatarListener,
    Application.ActivityLifecycleCallbacks,
    SignInFragment.OnViewDestroyListener
{
  private final long LOAD_AD_TIMEOUT = 3000L;
  private final String PHONE_LANDSCAPE_AD_UNIT_KEY = "AndroidPhone_landscape";
  private final String PHONE_PORTRAIT_AD_UNIT_KEY = "AndroidPhone_portrait";
  private final String TABLET_LANDSCAPE_AD_UNIT_KEY = "AndroidTablet_landscape";
  private final String androidTabletPortrait = "AndroidTablet_portrait";
  private static String otaBasePackageURL = "";
  private static String customThemeURL = "";
  private static String MOPUB_AD_KEY = "ftue_video";
  /**
   * Remaining milliseconds of the last progress countdown, or -1 when none is saved. It is static,
   * so the value outlives this instance and is picked up again by getTimerLength on the next
   * start.
   */
  private static long mMillisUntilFinished = -1;
  private Context mContext;
  private FTUESlideFragment mSlideFragment;
  private CountDownTimer mProgressBarTimer;
  private TimerTask mLoadAdTimerTask;
  private ProgressBar mProgressBar;
  private LanravoUserPreferences mPrefs;
  private LanravoPreferences globalPref;
  private boolean mSignInExisting, slideFragmentLoaded;
  private FTUEState mState = FTUEState.INITIALIZED;
  private boolean didPause = false;
  private long mStartLoadTime;
  private boolean didSignIn = false;
  private LayoutInflater mLayoutInflater;
  private TimerTask mVideoTimer;
  /**
   * Footer buttons; they are set in setupFTUEIntroFooterBar, which onCreateView calls before
   * setBackButtonVisibility uses mBack.
   */
  Button mBack, mSignIn;

  private static void setBackButtonVisibility(Button back, LanravoPreferences pref )
  {
    if ( pref.isExitAllowed() )
    {
      // Show back button
      back.setVisibility( View.VISIBLE );
    }
    else
    {
      // Remove back button
      back.setVisibility( View.GONE );
    }
  }

  private void onSignInClicked( View v )
  {
    // Setting the flag before sign-in opens stops a slide show still waiting in
    // launchSlideFragment's delayed runnable, and stops the countdown's onFinish from going home.
    this.didSignIn = true;
    launchSignIn();
  }

  private void onBackClicked( View v )
  {
    getActivity().onBackPressed();
  }

  /**
   * Resumes a paused countdown instead of restarting it, except while the ad path is active. For
   * example, if a 10000 ms intro was paused with 4200 ms left, the slides restart with a 4200 ms
   * timer.
   */
  public static long getTimerLength( long fullLength, boolean showAd )
  {
    if ( mMillisUntilFinished != -1 && !showAd )
    {
      return mMillisUntilFinished;
    }
    return fullLength;
  }

  private int getTitleTextWidth()
  {
    // Takes 45% of the display width; on a 1080-pixel-wide screen the title is 486 pixels wide.
    Point point = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize( point );

    return (int) ( point.x * 0.45 );
  }

  private void hideSelf( boolean hide )
  {
    View currentLayout = getView();
    if ( currentLayout != null )
    {
      currentLayout.setVisibility( hide ? View.GONE : View.VISIBLE );
    }
  }

  private boolean isFTUEIntroViewed()
  {
    String introViewed = globalPref.getSetting( "ftue.intro.viewed" );
    return !"".equals( introViewed ) || !"false".equals( introViewed );
  }

  private boolean isMopubInterstitialAvailable( String key )
  {
    MoPubAdUnits[] mopubAdUnits = globalPref.getMopubAdUnits();
    if ( mopubAdUnits != null )
    {
      // A key counts as available only when the configured ad units resolve it to a non-empty unit
      // key for this device.
      String mopubUnitKey = AdProviderMoPub
          .getUnitKey( key, mopubAdUnits, getActivity() );
      return mopubUnitKey != null && mopubUnitKey.length() > 0;
    }
    return false;
  }

  /**
   * Switches to the slide state and starts the progress timer and slide show after a delay. Each
   * guard below returns early so nothing is started against a finishing or destroyed activity.
   */
  private void launchSlideFragment()
  {
    if ( getActivity() == null || getActivity().isDestroyed()
         || getFragmentManager() == null )
    {
      return;
    }
    if ( getActivity() instanceof WelcomeActivity )
    {
      if ( ( (WelcomeActivity) getActivity() ).isOnDestroyCalled() )
      {
        return;
      }
    }
    mState = FTUEState.SHOWING_SLIDES;
    // This event is recorded on every slide launch, whether the slides follow an ad failure, a
    // timeout or a setup with no ad.
    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTRO_VIDEO_LOAD_FAIL");

    Handler handler = new Handler( Looper.getMainLooper() );
    long delay = 0;
    // When an ad unit is configured the slides wait 3000 ms, otherwise 500 ms; after a pause they
    // start at once because the earlier wait has already passed.
    if ( isMopubInterstitialAvailable( MOPUB_AD_KEY ) )
    {
      delay = 3000L;
    }
    else
    {
      delay = 500L;
    }
    if ( didPause )
    {
      delay = 0;
    }
    handler.postDelayed( new Runnable()
    {
      @Override
      public void run()
      {
        // Sign-in may have opened while the runnable was waiting; in that case neither the timer
        // nor the slides start.
        if ( !didSignIn )
        {
          startProgressBarTimer( mProgressBar, globalPref );
          mSlideFragment.startSlideShow();
        }
      }
    }, delay );
  }

  private void setupBackground()
  {
    ImageView backgroundContainer = (ImageView) ViewUtils.byId( getView(), R.id.background_container_ftue );
    // The style manager may return either a ready Drawable or an image Uri, which Picasso loads
    // asynchronously. Any other value leaves the container unchanged.
    Object background = LanravoStyleManager.getBackground(getContext());
    if (background instanceof Drawable) {
      if (backgroundContainer != null) {
        backgroundContainer.setBackground((Drawable)background);
      }
    } else if (background instanceof Uri) {
      if (backgroundContainer != null) {
        Picasso
            .get()
            .load((Uri) background)
            .into(backgroundContainer);
      }
    }
  }

  private void setupFTUEIntroFooterBar( ViewGroup v )
  {
    getFragmentManager();
    mSignIn = (Button)ViewUtils.byId(v, R.id.skz_ftue_sign_in_btn);
    mBack = (Button)ViewUtils.byId(v, R.id.skz_ftue_back_btn);
    mSignIn.setOnClickListener( view -> onSignInClicked( view ) );
    mBack.setOnClickListener( view -> onBackClicked( view ) );
  }

  private void setupFTUEIntroHeaderBar( ViewGroup v )
  {
    ((TextView)ViewUtils.byId(v, R.id.ftue_lanravo_text)).setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf"));
    ((TextView)ViewUtils.byId(v, R.id.ftue_powered_text)).setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf"));
    RoundedBitmapDrawable drawable = null;
    // Before Android O the launcher icon is cast to BitmapDrawable and redrawn with 20-pixel
    // rounded corners. From O on, the icon is used unchanged, and setupFTUETheme also removes the
    // bordered background behind it.
    Drawable logo = getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationInfo());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Bitmap bitmap = ((BitmapDrawable) logo).getBitmap();
      drawable = AppUtils.createRoundCornerBitmap(getActivity(), bitmap, 20);
    }

    String name = getActivity().getPackageManager().getApplicationLabel(
            getActivity().getApplicationInfo()).toString();

    ImageView headerImage = (ImageView)ViewUtils.byId(v, R.id.ftue_game_logo);
    TextView headerTitle = (TextView)ViewUtils.byId(v, R.id.ftue_game_name);

    headerImage.setImageDrawable(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? drawable : logo);
    headerTitle.setWidth(getTitleTextWidth());
    headerTitle.setText(name);

    // Names of 15 or more characters are shrunk to 20 sp so they fit the 45%-wide title.
    if(name.length() >= 15) {
      headerTitle.setTextSize(20);
    }
  }

  private void setupFTUEIntroMopub( ViewGroup v )
  {
    getActivity();
    getFragmentManager();
    mProgressBar = v.findViewById( R.id.skz_ftue_progress_bar );
    // A maximum of 1000 gives the countdown per-mille precision; startProgressBarTimer maps
    // elapsed time onto 0 to 1000.
    mProgressBar.setMax( 1000 );
  }

  public ProgressBar getProgressBar(){ return this.mProgressBar; }

  /**
   * Applies the style-manager colours and fonts to a layout inflated from skz_fragment_ftue_intro.
   * It is used both for this fragment's own view and for the overlay placed on the video activity.
   * The button and logo casts assume the layout's backgrounds are GradientDrawables.
   */
  private void setupFTUETheme( ViewGroup v, Context c )
  {
    int bgColor = ReactStyleManagerModule
        .getColorForConstant( "viewPrimaryColor" );
    int borderColor = ReactStyleManagerModule
        .getColorForConstant( "textColorPrimary" );
    String fontName = ReactStyleManagerModule.getFontForConstant( "fontSecondary" );
    String fontNameRegular = ReactStyleManagerModule
        .getFontForConstant( "fontRegular" );

    Button signIn = (Button)ViewUtils.byId(v, R.id.skz_ftue_sign_in_btn);
    Button back = (Button)ViewUtils.byId(v, R.id.skz_ftue_back_btn);

    GradientDrawable signInBG = (GradientDrawable) signIn
        .getBackground();
    signInBG.setStroke( 1, borderColor );
    signIn.setTextColor( borderColor );

    GradientDrawable backBG = (GradientDrawable) back.getBackground();
    backBG.setStroke( 1, borderColor );
    back.setTextColor( borderColor );

    ImageView headerImage = (ImageView)ViewUtils.byId(v, R.id.ftue_game_logo);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      ((GradientDrawable)headerImage.getBackground()).setStroke( 1, borderColor );
    } else {
      headerImage.setBackground(null);
    }
    ViewGroup footer = (ViewGroup)ViewUtils.byId(v, R.id.skz_fragment_ftue_intro_footer);
    footer.setBackgroundColor(bgColor);

    ViewGroup header = (ViewGroup)ViewUtils.byId(v, R.id.skz_fragment_ftue_intro_header);
    header.setBackgroundColor(bgColor);

    TextView headerTitle = (TextView)ViewUtils.byId(v, R.id.ftue_game_name);
    headerTitle.setTextColor(borderColor);

    TextView lanravoText = (TextView)ViewUtils.byId(v, R.id.ftue_lanravo_text);
    lanravoText.setTextColor(borderColor);

    TextView poweredText = (TextView)ViewUtils.byId(v, R.id.ftue_powered_text);
    poweredText.setTextColor(borderColor);

    // Font names are resolved to asset paths such as fonts/<name>.otf, so a name without a
    // matching asset fails here.
    headerTitle.setTypeface(Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/" + fontName + ".otf"));
    Typeface regularTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/" + fontNameRegular + ".otf");
    signIn.setTypeface(regularTypeface);
    back.setTypeface(regularTypeface);

    View lanravoBg = v.findViewById(R.id.skz_fragment_content_container);

    // With an ad configured, the content area is fully transparent so the content behind it shows
    // through; without one it is the primary colour at 60% opacity.
    double backgroundAlpha =  this.isMopubInterstitialAvailable(MOPUB_AD_KEY) ? 0.0 : 0.6f;
    int color = LanravoStyleManager.applyOpacityToHexColor( bgColor, backgroundAlpha );
    lanravoBg.setBackgroundColor(color);

    ProgressBar progressBar = v.findViewById(R.id.skz_ftue_progress_bar);
    // Layer 1 of the progress drawable is tinted with the text colour at 50% opacity.
    LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();

    color = LanravoStyleManager.applyOpacityToHexColor( borderColor, 0.5 );
    Drawable progress = progressDrawable.getDrawable(1);
    progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Starts the ad load and returns true when it did, so the caller hides this view while the ad
   * loads. It returns false, and starts nothing, when opened for an existing-user sign-in. When no
   * ad unit is configured, it starts the slides directly.
   */
  private boolean setupInterstitialDelegate()
  {
    if ( mSignInExisting )
    {
      return false;
    }
    FTUEInterstitialDelegate delegate = new FTUEInterstitialDelegate()
    {
      @Override
      public void onInterstitialFailed( MoPubInterstitial interstitial, MoPubErrorCode errorCode )
      {
        // A failed load cancels the pending timeout. The slides start only if nothing has moved
        // the state past INITIALIZED, so a failure arriving after sign-in or slides does not
        // restart them.
        if ( mLoadAdTimerTask != null )
        {
          mLoadAdTimerTask.cancel();
        }
        mLoadAdTimerTask = null;
        if ( mState == FTUEState.INITIALIZED )
        {
          hideSelf( false );
          launchSlideFragment();
        }
      }

      @Override
      public void onInterstitialLoaded( MoPubInterstitial loadedInterstitial )
      {
        synchronized ( FTUEFragment.this )
        {
          long time = SystemClock.elapsedRealtime();
          time -= mStartLoadTime;
          // The load time is logged in seconds, for example 1850 ms elapsed shows as 1.85.
          ContraUtils.log( this.getClass().getSimpleName(), "d",
              String.format( "FTUE ad loaded in: %.02f", (float) time / 1000.0f ) );
          // A null task means the timeout has already fired or doPause cleared it. The late ad is
          // then dropped, because the slides have taken over or will restart on resume.
          if ( mLoadAdTimerTask == null )
          {
            return;
          }
          mLoadAdTimerTask.cancel();
          mLoadAdTimerTask = null;
          this.loadedInterstitial = loadedInterstitial;
          super.onInterstitialLoaded( loadedInterstitial );
          Application app = (Application) getActivity()
              .getApplicationContext();
          // Registration lets onActivityStarted and onActivityStopped see the video player
          // activity that show() opens.
          app.registerActivityLifecycleCallbacks(
              FTUEFragment.this );
          if ( loadedInterstitial.isReady() )
          {
            // The state changes before show() so that onActivityStopped already sees SHOWING_VIDEO
            // when the player stops.
            mState = FTUEState.SHOWING_VIDEO;
            loadedInterstitial.show();
          }
        }
      }

      @Override
      public void onInterstitialShown( MoPubInterstitial interstitial )
      {
        String setting = LanravoPreferences.instance().getSettings()
            .get( "intro.video.length" );
        if ( setting == null || setting.length() <= 0 )
        {
          return;
        }
        // intro.video.length holds whole seconds; two seconds are added before the ad provider is
        // torn down. For example, "15" gives 17000 ms.
        int length = Integer.parseInt( setting );
        // Add 2 second buffer
        length += 2;
        length *= 1000;
        Handler handler = new Handler( Looper.getMainLooper() );
        Runnable runnable = new Runnable()
        {
          @Override
          public void run()
          {
            AdProviderMoPub.onDestroy();
            interstitial.getActivity();
          }
        };
        handler.postDelayed( runnable, length );
      }
    };
    // The start time is taken before the load begins so that onInterstitialLoaded logs the full
    // load duration.
    mStartLoadTime = SystemClock.elapsedRealtime();
    MoPubAdUnits[] mopubAdUnits = globalPref.getMopubAdUnits();
    if ( isMopubInterstitialAvailable( MOPUB_AD_KEY ) )
    {
      String unitKey = AdProviderMoPub
          .getUnitKey( MOPUB_AD_KEY, mopubAdUnits, getActivity() );
      AdProviderMoPub
          .displayAdForUnit( getActivity(), unitKey, delegate );
      // Load timeout of LOAD_AD_TIMEOUT (3000 ms). If the ad has not loaded by
      // then, the slides are shown instead. The task runs on a Timer thread, so the view work is
      // posted to the UI thread; it takes the task under the fragment's lock, as the loaded
      // handler does, so only one of them goes on.
      mLoadAdTimerTask = new TimerTask()
      {
        @Override
        public void run()
        {
          synchronized ( FTUEFragment.this )
          {
            if ( mLoadAdTimerTask != this )
            {
              return;
            }
            mLoadAdTimerTask = null;
          }
          getActivity().runOnUiThread( new Runnable()
          {
            @Override
            public void run()
            {
              if ( slideFragmentLoaded )
              {
                return;
              }
              hideSelf( false );
              launchSlideFragment();
            }
          } );
        }
      };
      new Timer().schedule( mLoadAdTimerTask, LOAD_AD_TIMEOUT );
      return true;
    }
    else
    {
      if ( !slideFragmentLoaded )
      {
        launchSlideFragment();
      }
      mLoadAdTimerTask = null;
      return false;
    }
  }

  /**
   * Replaces the content container with a new slide fragment, but does not start the slides;
   * launchSlideFragment does that later through mSlideFragment. The entry goes on the back stack,
   * and commitAllowingStateLoss lets the commit go through even after state has been saved.
   */
  private void setupSlideFragment()
  {
    if ( !isAdded() )
    {
      return;
    }
    // Setup Slides
    mProgressBar.setVisibility( View.VISIBLE );
    // mSlideFragment is assigned before the activity checks, so even when those checks abort the
    // transaction, a later launchSlideFragment still has an instance to call.
    mSlideFragment = new FTUESlideFragment();

    mSlideFragment.setTargetFragment( this, 0 );
    if ( getActivity() == null || getActivity().isDestroyed()
         || getFragmentManager() == null )
    {
      return;
    }
    if ( getActivity() instanceof WelcomeActivity )
    {
      if ( ( (WelcomeActivity) getActivity() ).isOnDestroyCalled() )
      {
        return;
      }
    }
    getFragmentManager().beginTransaction()
        .replace( R.id.skz_fragment_content_container, mSlideFragment,
            "SKZ_FTUE_SLIDE_FRAGMENT" )
        .setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        .addToBackStack( mSlideFragment.getClass().getName() )
        .commitAllowingStateLoss();
  }

  /**
   * Counts down intro.video.length seconds in 10 ms ticks and drives the progress bar. Nothing
   * starts when the setting is missing or empty.
   */
  private void startProgressBarTimer( ProgressBar progressBar, LanravoPreferences prefs )
  {
    String setting = prefs.getSettings().get( "intro.video.length" );
    if ( setting == null || setting.length() <= 0 )
    {
      return;
    }
    final long LENGTH = Integer.valueOf( setting ) * 1000;
    boolean isInterstitialAvailable = isMopubInterstitialAvailable( MOPUB_AD_KEY );
    long time = getTimerLength( LENGTH, isInterstitialAvailable );
    CountDownTimer timer = new CountDownTimer( time, 10L )
    {
      @Override
      public void onTick( long millisUntilFinished )
      {
        // Progress is measured against the full length even when a saved remainder is used. With
        // LENGTH 10000 and 7500 ms left it is 2500 × 0.1 = 250 of 1000, so a resumed bar continues
        // from where it stopped.
        float progress = (float) ( ( LENGTH - millisUntilFinished ) * ( 1000.0 / LENGTH ) );
        progressBar.setProgress( (int) progress );
        // Each tick saves the remaining time so that a pause, which cancels this timer, can resume
        // from that point through getTimerLength.
        mMillisUntilFinished = millisUntilFinished;
      }

      @Override
      public void onFinish()
      {
        mMillisUntilFinished = -1;
        // Going home happens only while the slides are still the active step and sign-in has not
        // been chosen; in any other state the countdown just ends.
        if ( mState != FTUEState.SHOWING_SLIDES || didSignIn )
        {
          return;
        }
        mPrefs.setHasSeenFTUEIntro( true );
        launchHomeActivity();
      }
    };

    mProgressBarTimer = timer.start();
  }

  /**
   * Stops the ad timeout and the progress countdown and pauses the slides. Setting didPause makes
   * launchSlideFragment skip its delay and lets onResume restart the slides.
   */
  public void doPause()
  {
    if ( mLoadAdTimerTask != null )
    {
      mLoadAdTimerTask.cancel();
      mLoadAdTimerTask = null;
    }
    if ( mProgressBarTimer != null )
    {
      mProgressBarTimer.cancel();
      mProgressBarTimer = null;
    }
    if ( mSlideFragment != null )
    {
      mSlideFragment.onPause();
    }
    didPause = true;
  }

  /**
   * Clears the local database, marks the intro as seen and swaps the content area for an avatar
   * picker. onPickComplete then handles leaving for the home screen.
   */
  protected void launchAvatarScreen()
  {
    if ( !isAdded() )
    {
      return;
    }
    mState = FTUEState.EDITING_AVATAR;
    LanravoDBHelper helper = LanravoDBHelper.getInstance( getActivity() );
    helper.clearDBOnExists();
    mProgressBar.setVisibility( View.GONE );
    mPrefs.setHasSeenFTUEIntro( true );
    PickAvatarFragment pickAvatarFragment = PickAvatarFragment
        .newInstance( R.layout.fragment_pick_avatar, R.drawable.bg_unlocked, true );
    pickAvatarFragment.setStartGameOnFinish( true );
    pickAvatarFragment.setTargetFragment( this, 0 );
    if ( getActivity() == null || getActivity().isDestroyed()
         || getFragmentManager() == null )
    {
      return;
    }
    if ( getActivity() instanceof WelcomeActivity )
    {
      if ( ( (WelcomeActivity) getActivity() ).isOnDestroyCalled() )
      {
        return;
      }
    }
    getFragmentManager().beginTransaction()
        .replace( R.id.skz_fragment_content_container, pickAvatarFragment,
            "SKZ_PICK_AVATAR_FRAGMENT" )
        .setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        .addToBackStack( null ).commitAllowingStateLoss();
  }

  protected void launchHomeActivity()
  {
    launchHomeActivity( this.getActivity() );
  }

  protected void launchSignIn()
  {
    if ( !isAdded() )
    {
      return;
    }
    // The state before sign-in is passed to SignInFragment; mState becomes SIGN_IN_EXISTING so
    // that the countdown's onFinish does not go home.
    FTUEState oldState = mState;
    mState = FTUEState.SIGN_IN_EXISTING;
    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTRO_EXISTING_USER");

    SignInFragment fragment = SignInFragment.newInstance( oldState );
    fragment.setListener( this );
    // The sign-in fragment is added without a container view, so the slide fragment stays in the
    // content area underneath it.
    getFragmentManager().beginTransaction()
        .add( fragment, "SKZ_SIGN_IN_FRAGMENT" )
        .setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        .addToBackStack( null ).commitAllowingStateLoss();
    // Pausing last stops the ad timeout and the countdown that were running under the opened
    // sign-in fragment.
    doPause();
  }

  @Override
  public void onActivityCreated( Activity activity, Bundle savedInstanceState )
  {
  }

  @Override
  public void onActivityDestroyed( Activity activity )
  {
    // When the ad's video player activity is destroyed, the ad provider is torn down; other
    // activities are ignored.
    if ( !( activity instanceof BaseVideoPlayerActivity ) )
    {
      return;
    }
    AdProviderMoPub.onDestroy();
  }

  @Override
  public void onActivityPaused( Activity activity )
  {
  }

  @Override
  public void onActivityResumed( Activity activity )
  {
  }

  /**
   * Puts the intro overlay on top of the video activity's content.
   */
  private void attachIntroOverlay( Button signInBtn, Activity videoActivity, ViewGroup rootView, ViewGroup windowWithLanravoContent )
  {
    // Sign-in from the overlay is handled by the video activity itself, because this fragment's
    // view is hidden while the ad plays.
    signInBtn.setOnClickListener( v -> startWelcomeForSignIn( videoActivity, v ) );

    //setup the header again
    setupFTUEIntroHeaderBar(rootView);

    ViewGroup v = rootView.findViewById( R.id.skz_fragment_ftue_background );
    if ( v != null )
    {
      v.setBackgroundColor( Color.TRANSPARENT);
    }

    // Adding at the end of the child list places the overlay above the video content.
    windowWithLanravoContent.addView( rootView, windowWithLanravoContent.getChildCount() );
  }

  private void startWelcomeForSignIn( Activity videoActivity, View v )
  {
    didSignIn = true;
    if ( mVideoTimer != null )
    {
      mVideoTimer.cancel();
      mVideoTimer = null;
    }

    Intent i = new Intent( videoActivity, WelcomeActivity.class );
    i.putExtra( WelcomeActivity.SIGN_IN_EXISTING, true );
    // Uses the same request code, Lanravo.START_LANRAVO_CODE, as the video timer.
    videoActivity.startActivityForResult( i, Lanravo.START_LANRAVO_CODE );
  }

  @Override
  public void onActivitySaveInstanceState( Activity activity, Bundle outState )
  {
  }

  /*
   * The Ad just started for the video interstitial
   */
  @Override
  public void onActivityStarted( Activity activity )
  {
    if ( !( activity instanceof BaseVideoPlayerActivity ) )
    {
      return;
    }
    // A restart of the video activity replaces the earlier hand-off timer rather than adding one.
    if ( mVideoTimer != null )
    {
      mVideoTimer.cancel();
    }

    ViewGroup windowWithLanravoContent = activity.findViewById( android.R.id.content );
    // The overlay is a separate inflation of this fragment's own layout, made with the inflater
    // saved in onCreateView, because the video activity has no such view.
    ViewGroup introOverlay = (ViewGroup) mLayoutInflater.inflate( R.layout.skz_fragment_ftue_intro, null, false );

    LanravoPreferences pref = LanravoPreferences.instance( activity );

    // intro.video.length holds a whole number of seconds; a non-numeric value throws here. When it
    // is missing or empty, the overlay is shown with no hand-off timer, as the progress bar and
    // the ad teardown also skip theirs.
    String videoLength = pref.getSettings().get( "intro.video.length" );
    int timeOut = videoLength == null || videoLength.length() <= 0 ? -1 : Integer.parseInt( videoLength ) * 1000;

    Button backBtn = introOverlay.findViewById( R.id.skz_ftue_back_btn );
    Button signInBtn = introOverlay.findViewById( R.id.skz_ftue_sign_in_btn );
    ProgressBar progressBar = introOverlay.findViewById(R.id.skz_ftue_progress_bar);

    progressBar.setMax( 1000 );

    // The overlay gets the same back-button rule, theme and progress countdown as the fragment's
    // own view.
    setBackButtonVisibility( backBtn, globalPref );
    setupFTUETheme( introOverlay, getContext() );
    // This countdown runs with the ad active, so getTimerLength gives it the full length rather
    // than a saved remainder.
    startProgressBarTimer( progressBar, globalPref );

    mVideoTimer = new TimerTask(){
      @Override
      public void run()
      {
        // On the timer thread: when the video length runs out, the intro is marked as seen and
        // WelcomeActivity is started from the video activity with the flag that marks a return
        // from the intro.
        mVideoTimer = null;
        mPrefs.setHasSeenFTUEIntro( true );
        Intent i = new Intent( activity, WelcomeActivity.class );
        i.putExtra( WelcomeActivity.IS_BACK_FROM_FTUE, true );
        activity.startActivityForResult( i, Lanravo.START_LANRAVO_CODE );
      }
    };
    if ( timeOut >= 0 )
    {
      ( new Timer() ).schedule( mVideoTimer, timeOut );
    }

    // The timer and the inflation above run on the calling thread, but the view is attached
    // through the host activity's UI thread.
    getActivity().runOnUiThread( () -> attachIntroOverlay( signInBtn, activity, introOverlay, windowWithLanravoContent ) );
  }

  /*
   * The MoPub Ad has been dismissed
   *
   */
  @Override
  public void onActivityStopped( Activity activity )
  {

    // Teardown on stop applies only while this fragment put the video on screen, which keeps stops
    // of other activities, or of the player in other states, from destroying the ad.
    if ( !( activity instanceof BaseVideoPlayerActivity )
         || mState != FTUEState.SHOWING_VIDEO )
    {
      return;
    }
    AdProviderMoPub.onDestroy();
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    // The soft-input mode set here is reset to ADJUST_PAN in onDestroy.
    super.onCreate( savedInstanceState );

    // Both preference objects must be set here, before onCreateView and onViewCreated read them.
    mContext = getContext();
    mPrefs = LanravoUserPreferences.instance( getActivity() );
    globalPref = LanravoPreferences.instance( getActivity() );
    getActivity().getWindow()
        .setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState )
  {
    super.onCreateView( inflater, container, savedInstanceState );
    // Setup view
    this.mLayoutInflater = inflater;

    ViewGroup root = (ViewGroup) inflater
        .inflate( R.layout.skz_fragment_ftue_intro, container, false );
    // Only the presence of the extra matters; startWelcomeForSignIn sets it when sign-in is chosen
    // from the video overlay.
    mSignInExisting = getActivity().getIntent()
        .hasExtra( WelcomeActivity.SIGN_IN_EXISTING );

    setupFTUEIntroFooterBar(root);
    setupFTUEIntroHeaderBar(root);
    setupFTUEIntroMopub( root );

    setBackButtonVisibility( mBack, globalPref );
    setupFTUETheme( root, getContext() );
    return root;

  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    getActivity().getWindow()
        .setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
    AdProviderMoPub.onDestroy();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    ContraUtils.log( FTUEFragment.class.getSimpleName(), "d", "onDestroyView" );
    // The ad provider is torn down here as well as in onDestroy.
    AdProviderMoPub.onDestroy();
    // Failures are ignored, including a detached activity, where getActivity returns
    // null.
    try
    {
      Application app = (Application) getActivity()
          .getApplicationContext();
      app.unregisterActivityLifecycleCallbacks( this );
    }
    catch ( Exception e )
    {
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    doPause();
  }

  @Override
  public void onPickComplete( User user )
  {
    // When the host is already HomeActivity, it is asked to navigate home; otherwise HomeActivity
    // is started and the host finishes.
    final FragmentActivity activity = getActivity();
    if ( activity instanceof HomeActivity )
    {
      ((HomeActivity) activity).navigateHome();
    }
    else
    {
      startActivity( new Intent( getActivity(), HomeActivity.class ) );
      getActivity().finish();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Slides restart on resume only after a pause that happened while slides were showing, or
    // while the intro ad was loading: the pause cancelled its timeout, so the slides stand in.
    if ( !didPause || ( mState != FTUEState.SHOWING_SLIDES && mState != FTUEState.INITIALIZED ) )
    {
      return;
    }
    hideSelf( false );
    launchSlideFragment();
  }

  @Override
  public void onViewCreated( View view, Bundle savedInstanceState )
  {
    FragmentActivity activity = getActivity();
    getFragmentManager();

    // Any earlier ad is torn down before this intro decides whether to load a new one.
    AdProviderMoPub.onDestroy();
    // A returning user goes straight home after clearing the local database; everyone else gets
    // the slide fragment and, if configured, the ad, with this view hidden while the ad loads.
    if ( mPrefs.hasSeenFTUEIntro() )
    {
      LanravoDBHelper helper = LanravoDBHelper.getInstance( activity );
      helper.clearDBOnExists();
      launchHomeActivity();
    }
    else
    {
      setupSlideFragment();
      boolean hasInterstitial = setupInterstitialDelegate();
      hideSelf( hasInterstitial );
    }
    // For an existing-user sign-in, setupInterstitialDelegate has already returned false without
    // starting the ad or the slides. Sign-in opens right away, and the flag is cleared so a later
    // restart runs the normal flow. The view is hidden whenever an ad unit is configured.
    if ( mSignInExisting )
    {
      mSignInExisting = false;
      launchSignIn();
      boolean isMopubAvailable = isMopubInterstitialAvailable( MOPUB_AD_KEY );
      hideSelf( isMopubAvailable );
    }
    setupBackground();
  }

  @Override
  public void onViewDestroyListener()
  {
    final FragmentActivity activity = getActivity();
    if ( activity == null || activity.isDestroyed() )
    {
      return;
    }
    if ( activity instanceof WelcomeActivity )
    {
      if ( ( (WelcomeActivity) activity ).isOnDestroyCalled() )
      {
        return;
      }
    }
    // Sign-in was closed, so the intro flow runs again from the start (the ad, then the slides).
    didSignIn = false;
    mState = FTUEState.INITIALIZED;
    setupSlideFragment();
    boolean hasInterstitial = setupInterstitialDelegate();
    hideSelf( hasInterstitial );
  }

  /**
   * Starts the home activity with the FTUE match flag set.
   */
  protected void launchHomeActivity( @Nullable Activity activity )
  {
    // The call is skipped only when the fragment is detached and no activity was passed.
    if ( !isAdded() && activity == null )
    {
      return;
    }
    if ( activity == null )
    {
      // With no activity, the intent is built from the application context and started through the
      // fragment itself.
      Context context = LanravoApplicationDelegate.getContext();
      Intent i = new Intent( context, HomeActivity.class );
      i.putExtra( LanravoConstants.BEGIN_FTUE_MATCH, true );
      startActivity( i );
    }
    else
    {
      Intent intent = new Intent( activity, HomeActivity.class );
      intent.putExtra( LanravoConstants.BEGIN_FTUE_MATCH, true );
      activity.startActivity( intent );
      // Only a WelcomeActivity host is finished, so the intro cannot be returned to with Back;
      // other hosts stay on the stack.
      if ( activity instanceof WelcomeActivity )
      {
        activity.finish();
      }
      activity.overridePendingTransition( R.anim.slide_in_right,
          R.anim.slide_out_left );
    }
  }

  /**
   * mState moves from INITIALIZED to slides or video, and may then move to sign-in or avatar
   * editing. Closing sign-in moves it back to INITIALIZED.
   */
  enum FTUEState
  {
    INITIALIZED, SHOWING_SLIDES,
    SHOWING_VIDEO, EDITING_AVATAR, SIGN_IN_EXISTING
  }
}
