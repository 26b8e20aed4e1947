/*
 * Captures Unity gameplay into a recording Surface that ReplayUtil.getRecordingSurface() delivers
 * to an observer. The path is fixed once by usePixelCopy. On API 24 and later, the observer
 * measures the recording surface and starts a Choreographer frame chain. That chain throttles to
 * mFrameRate, PixelCopies the SurfaceView's surface into pooled bitmaps on the handler thread, and
 * stretches each bitmap onto the recording surface. On older devices, the SurfaceView's holder is
 * swapped by reflection for LanravoSurfaceHolder, so holder callbacks receive a SurfaceTexture's
 * surface; each texture frame is drawn with GL to the screen and every second frame to a recording
 * EGL surface. GL and PixelCopy work runs on one lazily created HandlerThread, and lifecycle
 * methods dispatch to the matching _OLD variants.
 */
package com.lanravo.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.MatchInfo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ViewUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.majorkernelpanic.streaming.rtp.RtpSocket;

public class UnityGameActivity extends UnityPlayerActivity implements SurfaceHolder.Callback
{
    /*
     * Constants
     */
    static final String TAG                  = "UnityGameActivity";
    /**
     * Fixed at class load. Each lifecycle method branches on it, and only the listener objects of
     * the chosen path are created; the others stay null. PixelCopy from a Surface needs API 24.
     */
    final static boolean usePixelCopy        = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Nanoseconds per second, used in doFrame to turn Choreographer timestamps into seconds.
     */
    final static double ONE_BILLION          = 1000000000;
    /*
     * Variables
     */
    private Queue<Bitmap> mBitmapQueue       = new ConcurrentLinkedQueue<>();
    /**
     * GL-path frame counter; its parity selects which frames also go to the recording surface.
     */
    private int mFrameNum;
    private int mFrameCount;
    /**
     * EGL window surface over mOutputSurface, the SurfaceView's real surface; created in
     * initOpenGL and released when the holder's surface is destroyed.
     */
    private EGLSurface mOutputEGLSurface;
    private EGLSurface mRecordingEGLSurface;
    /**
     * Texture that Unity renders into on the GL path, through mSurfaceTextureSurface returned by
     * the wrapper holder's getSurface.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurfaceTextureSurface;
    private EglCore mEglCore;
    private FullFrameRect mFrameBlit;
    private int mTextureId;
    /**
     * Viewport size for drawing into the recording EGL surface, computed in setupRecordingSurface.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private Surface mOutputSurface;
    private boolean mIsRecording;
    private SurfaceView mSurfaceView;
    /**
     * Written by the observers on the main thread and read in doFrame and on the handler thread.
     * On the GL path it only holds a surface that arrived before the EGL core existed, until
     * initOpenGL attaches it.
     */
    private volatile Surface mRecordingSurface; //set this if we want to record gameplay
    private Handler mHandler;
    private Point mRecordingSize;
    private LanravoSurfaceHolder mSurfaceHolder;
    /**
     * Returned by isUsingRecordingSurface; set from the RECORD_REPLAY intent extra or in
     * onStart_OLD, and cleared in onStop_OLD.
     */
    boolean mShouldRecord = false; //boolean to tell us if we should record -- populated after intent is processed
    /**
     * Target capture rate for the pixel-copy frame throttle in doFrame.
     */
    int mFrameRate                = 30;
    /**
     * Recording surface size read once from its canvas; new capture bitmaps are allocated at this
     * size.
     */
    private int mWidth;
    private int mHeight;
    private long mStartFrameNanos;
    /**
     * Limits the pixel-copy draw failure log to the first exception.
     */
    private boolean mExceptionWasThrown = false;
    volatile boolean mIsDrawing;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Set only by onNewIntent when the START_MATCH extra is true; doFrame and surfaceChanged
     * capture nothing while it is false.
     */
    private boolean mIsActive;
    /*
     * Other Classes
     */
    Observer<Surface> mSurfaceObserver = usePixelCopy ? new Observer<Surface>()
    {
        @Override
        public void onChanged(Surface surface)
        {
            // A null or invalid surface ends an active recording; a valid one becomes the target
            // and starts recording.
            CrashlyticsUtils.instance().log("UnityGameActivity onChanged() called");
            if (surface == null || !surface.isValid())
            {
                if (mRecordingSurface != null)
                {
                    stopRecording();
                    mRecordingSurface = null;
                    ContraUtils.log(TAG, "d", "Recording STOPPED");
                    mIsExiting = true;
                }
            } else
            {
                mRecordingSurface = surface;
                // Locking and posting an untouched canvas is how the surface's pixel size is
                // learned, for example 1280x720, which then sizes every new capture bitmap.
                final Canvas canvas = mRecordingSurface.lockHardwareCanvas();
                mWidth = canvas.getWidth();
                mHeight = canvas.getHeight();
                mRecordingSurface.unlockCanvasAndPost(canvas);
                // Only sets mIsRecording unless mIsActive is already true; otherwise the frame
                // chain starts later from onNewIntent.
                startRecording();
            }
        }
    } : null;
    /**
     * This runs every frame, and if it should be recorded, gets recorded
     */
    Choreographer.FrameCallback mPostFrameCallback = usePixelCopy ? new Choreographer.FrameCallback()
    {
        // Allows one PixelCopy in flight. It is set on the main thread and cleared on the handler
        // thread, so it is volatile.
        volatile boolean inPixelCopy;
        long lastFrameNanos;
        long lastProcessedFrameNanos;

        public void doFrame(long frameTimeNanos)
        {
            // The first call sees lastProcessedFrameNanos as 0, so dt is large and the frame is
            // processed. Afterwards a frame runs once 1.5*dt reaches 1/mFrameRate. At 60 Hz and 30
            // fps, dt=0.0167 gives a threshold of 0.025, so the frame is dropped; the next gives
            // dt=0.0333 against 0.0167, so it runs.
            double dt = (frameTimeNanos / ONE_BILLION) - (lastProcessedFrameNanos / ONE_BILLION);
            lastFrameNanos = frameTimeNanos;
            if (dt < 1.0 / mFrameRate - dt / 2)
            {
                // Dropped frames re-post unconditionally, so the chain continues even before the
                // recording state is checked.
                Choreographer.getInstance().postFrameCallback(this);
                return; // drop a frame
            }
            lastProcessedFrameNanos = frameTimeNanos;
            // When inactive or not recording, nothing is re-posted and the chain ends;
            // startRecording, onNewIntent or surfaceChanged start it again.
            if (mIsActive && mIsRecording)
            {
                if (!inPixelCopy && mSurface != null)
                {
                    // Returning here without re-posting also ends the chain until surfaceChanged
                    // or startRecording posts it again.
                    if (!mSurface.isValid())
                    {
                        return;
                    }
                    if (mRecordingSurface == null || !mRecordingSurface.isValid())
                    {
                        return;
                    }
                    // Reuses a pooled bitmap when one is free; otherwise allocates an ARGB_8888
                    // bitmap at the recording surface size.
                    Bitmap bitmap = mBitmapQueue.poll();
                    if (bitmap == null)
                        bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                    inPixelCopy = true;
                    final Bitmap frameBitmap = bitmap;
                    // The result callback runs on the handler thread from getHandler, which
                    // creates that thread if needed.
                    PixelCopy.request(mSurface, bitmap, copyResult -> onPixelCopyFinished(frameBitmap, copyResult), getHandler());
                }
                // Re-posts even while a copy is pending; frames arriving before it finishes skip
                // the copy because inPixelCopy is still true.
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        // Runs on the handler thread. On success it draws the bitmap onto the recording surface
        // and returns it to the pool. A failed copy's bitmap is not pooled. inPixelCopy is cleared
        // in both cases, so the next processed frame can copy again.
        private void onPixelCopyFinished(Bitmap bitmap, int copyResult)
        {
            if (copyResult == PixelCopy.SUCCESS)
            {
                mFrameCount++;
                if (mRecordingSurface != null && mRecordingSurface.isValid())
                {
                    try
                    {
                        Canvas canvas = mRecordingSurface.lockHardwareCanvas();
                        // Stretches the copy over the whole recording canvas, for example a
                        // 1920x1080 capture drawn into a 1280x720 surface.
                        canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                        mRecordingSurface.unlockCanvasAndPost(canvas);
                    } catch (RuntimeException ex)
                    {
                        if (!mExceptionWasThrown)
                        {
                            mExceptionWasThrown = true;
                            ContraUtils.log(TAG, "e", ex, "Pixel Copy Runtime exception");
                        }
                    }
                }
                // Returned even if drawing threw, so the pool does not shrink on draw errors.
                mBitmapQueue.add(bitmap);
            }
            inPixelCopy = false;
        }
    } : null;
    /**
     * Reused each frame by onFrameAvailable to receive the SurfaceTexture transform, avoiding a
     * per-frame allocation.
     */
    private float[] mTempMatrix = new float[16];
    /**
     * GL-path observer. It ignores surfaces while mShouldRecord is false. A non-null surface is
     * measured and either stored for initOpenGL or attached on the handler thread. Null releases
     * the recording EGL surface there and marks the activity as exiting.
     */
    Observer<Surface> mSurfaceObserver_OLD = !usePixelCopy ? new Observer<Surface>()
    {
        @Override
        public void onChanged(Surface observedSurface)
        {
            if (!isUsingRecordingSurface())
            {
                return;
            }
            if (observedSurface != null)
            {
                Canvas canvas = observedSurface.lockHardwareCanvas();
                final Point point = new Point(canvas.getWidth(), canvas.getHeight());
                observedSurface.unlockCanvasAndPost(canvas);
                // mEglCore is created on the handler thread by ensureEglCore. Until it exists, the
                // surface and its size wait in fields for initOpenGL.
                if (mEglCore == null)
                {
                    mRecordingSurface = observedSurface;
                    mRecordingSize = point;
                } else
                {
                    mHandler.post(() -> postSetupRecordingSurface(observedSurface, point));
                }
            } else
            {
                // A null surface while no recording runs needs no cleanup.
                if (!mIsRecording)
                {
                    return;
                }
                mHandler.post(() -> postReleaseRecordingSurface());
                ContraUtils.log(TAG, "d", "Recording STOPPED");
                mIsRecording = false;
                mIsExiting = true;
            }
        }

        private void postSetupRecordingSurface(Surface observedSurface, Point point)
        {
            setupRecordingSurface(observedSurface, point);
        }

        // Queued on the handler thread with the other EGL work, so it cannot run between steps of
        // a frame draw posted earlier.
        private void postReleaseRecordingSurface()
        {
            if (mRecordingEGLSurface != null)
            {
                mEglCore.releaseSurface(mRecordingEGLSurface);
            }
            mRecordingEGLSurface = null;
        }
    } : null;

    /**
     * Creates the EGL core once and keeps it until releaseOpenGL; runs on the handler thread
     * through initRecordingSurface.
     */
    private void ensureEglCore()
    {
        if (mEglCore == null)
        {
            mEglCore = new EglCore(null, 1);
        }
    }

    /**
     * Release all the OpenGL resources
     */
    private void releaseGlResources()
    {
        releaseOpenGL();
    }

    /**
     * Depth-first search in child order; returns the first SurfaceView found, or null if the tree
     * has none.
     */
    private SurfaceView findSurfaceView(View root)
    {
        if (root instanceof SurfaceView)
        {
            return (SurfaceView) root;
        }
        if (root instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) root;
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                SurfaceView childResult = findSurfaceView(child);
                if (childResult != null)
                {
                    return childResult;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search, used by the reflective holder setup on the GL path.
     */
    private SurfaceView findSurfaceView_OLD(View root)
    {
        if (root instanceof SurfaceView)
        {
            return (SurfaceView) root;
        }
        if (root instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) root;
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                SurfaceView childResult = findSurfaceView_OLD(child);
                if (childResult != null)
                {
                    return childResult;
                }
            }
        }
        return null;
    }

    /**
     * Setup OpenGL for recording (drawing one texture onto the onscreen surface and the recording surface)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initOpenGL()
    {
        ContraUtils.log(TAG, "d", "OpenGL INITED");
        CrashlyticsUtils.instance().log("UnityGameActivity initOpenGL() called");
        mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
        mEglCore.makeCurrent(mOutputEGLSurface);
        if (mFrameBlit == null)
        {
            mFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFrameBlit.createTextureObject();
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            // Frame-available events go to the wrapper holder's onFrameAvailable on the handler
            // thread.
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceHolder, mHandler);
            mSurfaceTextureSurface = new Surface(mSurfaceTexture);
        }
        // Attaches a recording surface that arrived before the EGL core existed.
        if (mRecordingSurface != null)
        {
            setupRecordingSurface(mRecordingSurface, mRecordingSize);
        }
    }

    /**
     * Called from processIntent and onStart_OLD. It only acts when recording is wanted: it starts
     * the handler thread once and, on the GL path, queues EGL core creation on it.
     */
    private void initRecordingSurface()
    {
        if (isUsingRecordingSurface())
        {
            if (mHandler == null)
            {
                HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }
            if (!usePixelCopy)
            {
                mHandler.post(() -> ensureEglCore());
            }
        }
    }

    private boolean isUsingRecordingSurface()
    {
        return mShouldRecord;
    }

    /**
     * No-op on the GL path, whose frames are driven by onFrameAvailable instead.
     */
    private void postFrameCallback()
    {
        if (usePixelCopy)
            Choreographer.getInstance().postFrameCallback(mPostFrameCallback);
    }

    /**
     * Step through the intent and initialize anything we need
     *
     * @param intent
     */
    private void processIntent(Intent intent)
    {
        //get our intent value for the replay recording and store it for later
        mShouldRecord = intent.getBooleanExtra("com.lanravo.sdk.RECORD_REPLAY", false);
        ContraUtils.log(TAG, "d", "Intent PROCESSED: Should Record: " + mShouldRecord);
        initRecordingSurface();
    }

    /**
     * Synchronized with onFrameAvailable and setupRecordingSurface so a draw never uses objects
     * being freed. Surfaces and GL objects are released before the EGL core itself; with no core
     * it returns at once.
     */
    private synchronized void releaseOpenGL()
    {
        CrashlyticsUtils.instance().log("UnityGameActivity releaseOpenGL() called");
        if (mEglCore == null)
        {
            return;
        }
        ContraUtils.log(TAG, "d", "OpenGL RELEASED");
        if (mOutputEGLSurface != null)
        {
            mEglCore.releaseSurface(mOutputEGLSurface);
        }
        mOutputEGLSurface = null;
        if (mSurfaceTextureSurface != null)
        {
            mSurfaceTextureSurface.release();
        }
        mSurfaceTextureSurface = null;
        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
        mTextureId = 0;
        if (mFrameBlit != null)
        {
            mFrameBlit.release(false);
        }
        mFrameBlit = null;
        if (mRecordingEGLSurface != null)
        {
            mEglCore.releaseSurface(mRecordingEGLSurface);
        }
        mOutputSurface = null;
        mRecordingEGLSurface = null;
        mEglCore.release();
        mEglCore = null;
    }

    /**
     * Synchronized with frame drawing and called on the handler thread. The video height is taken
     * from the view's aspect ratio and rounded to a multiple of 16. For example, width 1280 and a
     * 2340x1080 view give 1280*1080/2340 = 590, and 590/16 = 36.875, which rounds to 37*16 = 592.
     * The passed Point is modified in place.
     */
    private synchronized void setupRecordingSurface(Surface recordingSurface, Point recordingSize)
    {
        ContraUtils.log(TAG, "d", "Recording STARTED");
        if (mRecordingEGLSurface != null)
        {
            mEglCore.releaseSurface(mRecordingEGLSurface);
        }
        mRecordingEGLSurface = mEglCore.createWindowSurface(recordingSurface);
        recordingSize.y = (int) ((1.0 * recordingSize.x * mSurfaceView.getHeight()) / mSurfaceView.getWidth());
        recordingSize.y = ((int) Math.round(recordingSize.y / 16.0)) * 16;
        mVideoWidth = recordingSize.x;
        mVideoHeight = recordingSize.y;
        // no longer need this surface
        mRecordingSurface = null;
        mIsRecording = true;
    }

    /**
     * On the pixel-copy path the activity registers as a callback once per found view;
     * setContentView nulls mSurfaceView first so a new view is searched. The GL path redoes the
     * reflective swap on every call.
     */
    private void setupSurfaceView()
    {
        if (usePixelCopy)
        {
            if (mSurfaceView == null)
            {
                View contentView = findViewById(android.R.id.content);
                ContraUtils.log(TAG, "d", "SETUP SURFACE");
                mSurfaceView = findSurfaceView(contentView);
                mSurfaceView.getHolder().addCallback(this);
            }
        } else
        {
            setupSurfaceView_OLD();
        }
    }

    private void setupSurfaceView_OLD()
    {
        View contentView = findViewById(android.R.id.content);
        ContraUtils.log(TAG, "d", "SETUP SURFACE");
        mSurfaceView = findSurfaceView_OLD(contentView);
        try
        {
            if (mSurfaceView != null)
            {
                // Replaces the SurfaceView's own holder with a wrapper by reflection. Callbacks
                // already registered move to the wrapper, the wrapper becomes a callback of the
                // real holder, and the field is overwritten so later getHolder() calls return the
                // wrapper. The list is copied first, because removeCallback removes from the same
                // list. If any reflective step throws, the exception is only printed.
                Field f = SurfaceView.class.getDeclaredField("mSurfaceHolder");
                f.setAccessible(true);
                SurfaceHolder surfaceHolder = (SurfaceHolder) f.get(mSurfaceView);
                mSurfaceHolder = new LanravoSurfaceHolder(surfaceHolder);

                Field callbacksField = SurfaceView.class.getDeclaredField("mCallbacks");
                callbacksField.setAccessible(true);
                ArrayList<SurfaceHolder.Callback> callbacks = (ArrayList<SurfaceHolder.Callback>) callbacksField.get(mSurfaceView);
                for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks))
                {
                    surfaceHolder.removeCallback(callback);
                    mSurfaceHolder.addCallback(callback);
                }
                surfaceHolder.addCallback(mSurfaceHolder);
                f.set(mSurfaceView, mSurfaceHolder);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sync-bridge notifications happen only when the current match info exists and says it is
     * server-synced.
     */
    private boolean shouldMakeYojimboCall()
    {
        final MatchInfo matchInfo = Lanravo.getMatchInfo(this);
        return (matchInfo != null && matchInfo.isLanravoServerSync());
    }

    /**
     * Sets the flag in every case, but only starts the frame chain when a match is active.
     */
    private void startRecording()
    {
        mIsRecording = true;
        if (mIsActive)
            postFrameCallback();
    }

    /**
     * Removes the pending frame callback; a copy already in flight still completes in
     * onPixelCopyFinished.
     */
    private void stopRecording()
    {
        if (mIsRecording)
        {
            mIsRecording = false;
            Choreographer.getInstance().removeFrameCallback(mPostFrameCallback);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Lazily starts the same named handler thread used by initRecordingSurface, so both paths
     * share one mHandler.
     */
    Handler getHandler()
    {
        if (mHandler == null)
        {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * Back is ignored unless the stored preference allows exiting.
     */
    @Override
    public void onBackPressed()
    {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        CrashlyticsUtils.instance().log("UnityGameActivity onBackPressed() called");
        if (preferences.isExitAllowed())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        CrashlyticsUtils.instance().log("UnityGameActivity onCreate() called");
        // The observer is attached before super.onCreate, and onDestroy removes it again.
        if (usePixelCopy)
            ReplayUtil.getRecordingSurface().observeForever(mSurfaceObserver);
        else
            onCreate_OLD();
        super.onCreate(bundle);
        Intent launchIntent = getIntent();
        // By De Morgan, this finishes only when the activity is not the task root and the intent
        // is a MAIN action with the LAUNCHER category; an intent with no action never finishes it.
        if (!(isTaskRoot() || launchIntent == null || launchIntent.getAction() == null || !launchIntent.getAction().equals(Intent.ACTION_MAIN) || !launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)))
        {
            //this isn't the root activity, bounce and kill this one
            finish();
        }
    }

    /**
     * The RECORD_REPLAY extra is read only here and in onNewIntent_OLD. The pause overlay is
     * prepared for onPause_OLD.
     */
    protected void onCreate_OLD()
    {
        ReplayUtil.getRecordingSurface().observeForever(mSurfaceObserver_OLD);
        processIntent(getIntent());
        mPauseOverlay = View.inflate(this, R.layout.background, null);
    }

    @Override
    protected void onDestroy()
    {
        CrashlyticsUtils.instance().log("UnityGameActivity onDestroy() called");
        if (usePixelCopy)
            ReplayUtil.getRecordingSurface().removeObserver(mSurfaceObserver);
        else
            onDestroy_OLD();
        // The handler thread ends; work already posted to it (such as the GL release from onStop)
        // still runs first.
        if (mHandler != null)
            mHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    protected void onDestroy_OLD()
    {
        ReplayUtil.getRecordingSurface().removeObserver(mSurfaceObserver_OLD);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        CrashlyticsUtils.instance().log("UnityGameActivity onNewIntent() called");
        if (usePixelCopy)
        {
            CrashlyticsUtils.instance().log("UnityGameActivity onNewIntent() usePixelCopy");
            mIsActive = false;
            // Any new intent without START_MATCH set to true deactivates capture; with it, a
            // recording in progress restarts its frame chain.
            if (intent.getBooleanExtra("com.lanravo.sdk.START_MATCH", false))
            {
                mIsActive = true;
                if (mIsRecording)
                    startRecording();
            }
        } else
        {
            onNewIntent_OLD(intent);
        }
    }

    protected void onNewIntent_OLD(Intent intent)
    {
        processIntent(intent);
    }

    /**
     * Notifies the sync bridge when the activity is paused during a server-synced match.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        CrashlyticsUtils.instance().log("UnityGameActivity onPause() called");
        // Both paths notify the sync bridge; the GL path also covers Unity with the pause overlay.
        if (usePixelCopy)
        {
            if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall())
            {
                ContraUtils.log(TAG, "d", "onPause, notifying sync bridge");
                YojimboSyncBridge.onActivityPaused();
            }
        } else
        {
            onPause_OLD();
        }
    }

    protected void onPause_OLD()
    {
        // The overlay stays on the decor view until onResume_OLD removes it.
        ViewUtils.addToDecorView(this, mPauseOverlay);
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall())
        {
            ContraUtils.log(TAG, "d", "onPause, notifying sync bridge");
            YojimboSyncBridge.onActivityPaused();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The view lookup waits until super.onPostCreate has finished building the layout, and
        // runs only if setContentView has not already found the view.
        if (usePixelCopy)
        {
            if (mSurfaceView == null)
            {
                setupSurfaceView();
            }
        } else
        {
            onPostCreate_OLD();
        }
    }

    public void onPostCreate_OLD()
    {
        if (mSurfaceView == null)
        {
            setupSurfaceView();
        }
    }

    @Override
    protected void onRestart()
    {
        CrashlyticsUtils.instance().log("UnityGameActivity onRestart() called");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CrashlyticsUtils.instance().log("UnityGameActivity onResume() called");
        if (usePixelCopy)
        {
            if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall())
            {
                ContraUtils.log(TAG, "d", "onResume, notifying sync bridge");
                YojimboSyncBridge.onActivityResumed();
            }
        } else
        {
            onResume_OLD();
        }
    }

    protected void onResume_OLD()
    {
        ViewUtils.removeFromDecorView(this, mPauseOverlay);
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall())
        {
            ContraUtils.log(TAG, "d", "onResume, notifying sync bridge");
            YojimboSyncBridge.onActivityResumed();
        }
    }

    @Override
    protected void onStart()
    {
        CrashlyticsUtils.instance().log("UnityGameActivity onStart() called");
        super.onStart();
        if (!usePixelCopy)
        {
            onStart_OLD();
        }
    }

    protected void onStart_OLD()
    {
        // Recording is decided again at every start from the current match and tournament, so
        // returning to a finished match turns it off.
        mShouldRecord =
                Lanravo.isMatchInProgress() && ReplayUtil.isReplayRecordingEnabled(this, LanravoContext
                        .getCurrentMatch(), LanravoContext.getCurrentTournament(), true);
        ContraUtils.log(TAG, "d", "Unity Game Activity started. Recording replay: " + mShouldRecord);
        initRecordingSurface();
    }

    @Override
    protected void onStop()
    {
        CrashlyticsUtils.instance().log("UnityGameActivity onStop() called");
        if (!usePixelCopy)
        {
            onStop_OLD();
        }
        super.onStop();
    }

    protected void onStop_OLD()
    {
        // GL resources are released only after the recording surface went away (mIsExiting), and
        // the release is queued behind pending GL work. mShouldRecord is cleared so later holder
        // calls use the real surface. The flag resets on every stop.
        if (mIsExiting)
        {
            mHandler.post(() -> releaseGlResources());
            mShouldRecord = false;
        }
        mIsExiting = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        CrashlyticsUtils.instance().log("UnityGameActivity onWindowFocusChanged() called");
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        // Replacing the content may replace the SurfaceView, so the cached one is dropped and
        // searched again.
        if (usePixelCopy)
        {
            mSurfaceView = null;
            setupSurfaceView();
        } else
        {
            setContentView_OLD();
        }
    }

    public void setContentView_OLD()
    {
        setupSurfaceView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceChanged() called");
        if (usePixelCopy)
        {
            CrashlyticsUtils.instance().log("UnityGameActivity surfaceChanged() usePixelCopy");
            ContraUtils.log(TAG, "d", "Surface CHANGED");
            // Updates the surface PixelCopy reads and restarts a frame chain that may have stopped
            // while the surface was invalid.
            mSurface = holder.getSurface();
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (mIsActive && mIsRecording)
            {
                postFrameCallback();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceCreated() called");
        if (usePixelCopy)
        {
            CrashlyticsUtils.instance().log("UnityGameActivity surfaceCreated() usePixelCopy");
            mSurface = holder.getSurface();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceDestroyed() called");
        if (usePixelCopy)
        {
            CrashlyticsUtils.instance().log("UnityGameActivity surfaceDestroyed() usePixelCopy");
            // Clearing mSurface also makes doFrame skip copies for any callback still pending.
            mSurface = null;
            stopRecording();
        }
    }

    /**
     * Set when the recording surface is withdrawn; onStop_OLD reads and resets it.
     */
    boolean mIsExiting;
    /**
     * The SurfaceView's own surface, the source of every PixelCopy.
     */
    private Surface mSurface;
    /*
     * These are for saving the view from Android that goes over Unity when it is paused
     */
    private View mPauseOverlay;

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        if (usePixelCopy)
        {
            mSurfaceView = null;
            setupSurfaceView();
        } else
        {
            setContentView_OLD();
        }
    }

    /**
     * Wrapper installed as the SurfaceView's holder on the GL path. Size and canvas calls pass to
     * the real holder. When recording, getSurface hands out the SurfaceTexture's surface, and
     * lifecycle events reach the registered callbacks only after the GL work they depend on has
     * run on the handler thread.
     */
    class LanravoSurfaceHolder implements SurfaceHolder, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener
    {
        /**
         * Guarded by its own lock; addCallback skips a callback already present.
         */
        final ArrayList<SurfaceHolder.Callback> mCallbacks = new ArrayList<>();
        SurfaceHolder mTarget;

        LanravoSurfaceHolder(SurfaceHolder surfaceHolder)
        {
            mTarget = surfaceHolder;
        }

        /**
         * Runs on the UI thread and passes the wrapper itself, so callbacks that query the holder
         * get the substituted surface.
         */
        private void notifyCallbacksSurfaceCreated()
        {
            synchronized (mCallbacks)
            {
                for (SurfaceHolder.Callback callback : mCallbacks)
                {
                    callback.surfaceCreated(mSurfaceHolder);
                }
            }
        }

        @Override
        public void addCallback(Callback callback)
        {
            synchronized (mCallbacks)
            {
                if (!mCallbacks.contains(callback))
                {
                    mCallbacks.add(callback);
                }
            }
        }

        @Override
        public Surface getSurface()
        {
            // Decided on each call. With recording on it returns the texture surface, which is
            // null until initOpenGL has run.
            return isUsingRecordingSurface() ? mSurfaceTextureSurface : mTarget.getSurface();
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return mTarget.getSurfaceFrame();
        }

        @Override
        public boolean isCreating()
        {
            return mTarget.isCreating();
        }

        @Override
        public Canvas lockCanvas()
        {
            return mTarget.lockCanvas();
        }

        /**
         * Runs on the handler thread, locked against release and setup. Each frame is drawn to the
         * screen at the view's measured size. Every even-numbered frame also goes to the recording
         * surface at the video size, stamped with the texture timestamp, unless the RTP socket
         * reports throttling. Sixty incoming frames thus give at most thirty recorded.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture)
        {
            synchronized (UnityGameActivity.this)
            {
                if (mIsDrawing && mOutputEGLSurface != null)
                {
                    mEglCore.makeCurrent(mOutputEGLSurface);
                    // The output context is made current first so the latched image updates the
                    // texture in the context that owns it.
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mTempMatrix);
                    int viewHeight = mSurfaceView.getMeasuredHeight();
                    GLES20.glViewport(0, 0, mSurfaceView.getMeasuredWidth(), viewHeight);
                    mFrameBlit.drawFrame(mTextureId, mTempMatrix);
                    long timestamp = mSurfaceTexture.getTimestamp();
                    mEglCore.swapBuffers(mOutputEGLSurface);
                    // The counter advances for every drawn frame, so a throttled even frame is
                    // skipped, not deferred.
                    if (mIsRecording && (mFrameNum % 2 == 0) && mRecordingEGLSurface != null && !RtpSocket.isThrottled())
                    {
                        mEglCore.makeCurrent(mRecordingEGLSurface);
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                        mFrameBlit.drawFrame(mTextureId, mTempMatrix);
                        mEglCore.setPresentationTime(mRecordingEGLSurface, timestamp);
                        mEglCore.swapBuffers(mRecordingEGLSurface);
                    }
                    mFrameNum++;
                }
            }
        }

        @Override
        public void removeCallback(Callback callback)
        {
            synchronized (mCallbacks)
            {
                mCallbacks.remove(callback);
            }
        }

        @Override
        public void setFixedSize(int width, int height)
        {
            mTarget.setFixedSize(width, height);
        }

        @Override
        public void setFormat(int format)
        {
            mTarget.setFormat(format);
        }

        @Override
        public void setKeepScreenOn(boolean screenOn)
        {
            mTarget.setKeepScreenOn(screenOn);
        }

        @Override
        public void setSizeFromLayout()
        {
            mTarget.setSizeFromLayout();
        }

        @Override
        public void setType(int type)
        {
            mTarget.setType(type);
        }

        /**
         * Without recording, the change is forwarded directly on the UI thread. With it, the
         * texture buffer is resized on the handler thread before callbacks hear of it.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            ContraUtils.log(TAG, "d", "Surface CHANGED");
            if (!isUsingRecordingSurface())
            {
                postSurfaceChanged(format, width, height);
                return;
            }
            mHandler.post(() -> updateTextureSize(width, height, format));
        }

        /**
         * The real surface becomes the GL output. When recording, callbacks are told only after
         * initOpenGL has created the texture surface they will receive.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            ContraUtils.log(TAG, "d", "Surface CREATED");
            mOutputSurface = mTarget.getSurface();
            mIsDrawing = true;
            if (!isUsingRecordingSurface())
            {
                postSurfaceCreated();
                return;
            }
            mHandler.post(() -> initOpenGlAndPostCreated());
        }

        /**
         * Holding the activity lock waits out any draw in progress. The listener is detached so no
         * new draws start. Callbacks run directly, not posted, so they finish before this method
         * returns; the EGL surface release is queued.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            synchronized (UnityGameActivity.this)
            {
                ContraUtils.log(TAG, "d", "Surface DESTROYED");
                if (!isUsingRecordingSurface())
                {
                    postSurfaceDestroyed();
                    return;
                }
                if (mSurfaceTexture != null)
                {
                    mSurfaceTexture.setOnFrameAvailableListener(null, mHandler);
                }
                mIsDrawing = false;
                mHandler.post(() -> releaseOutputEglSurface());
                synchronized (mCallbacks)
                {
                    for (Callback callback : mCallbacks)
                    {
                        callback.surfaceDestroyed(mSurfaceHolder);
                    }
                }
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas)
        {
            mTarget.unlockCanvasAndPost(canvas);
        }

        @Override
        public Canvas lockCanvas(Rect rect)
        {
            return mTarget.lockCanvas(rect);
        }


        /**
         * Matches the texture's buffer size to the new screen size and then notifies callbacks.
         * The listener is attached again here because surfaceDestroyed removes it.
         */
        private void updateTextureSize(final int width, final int height, final int format)
        {
            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.setDefaultBufferSize(width, height);
            }
            postSurfaceChanged(format, width, height);
            // No texture exists when recording was turned on after the surface was created.
            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
            }
        }

        /**
         * Order matters: the texture surface must exist before callbacks are told the surface was
         * created.
         */
        private void initOpenGlAndPostCreated()
        {
            initOpenGL();
            postSurfaceCreated();
        }

        /**
         * Handler-thread counterpart of surfaceDestroyed; the texture and recording surfaces
         * survive for the next screen surface.
         */
        private void releaseOutputEglSurface()
        {
            if (mOutputEGLSurface != null)
            {
                mEglCore.releaseSurface(mOutputEGLSurface);
            }
            mOutputEGLSurface = null;
        }

        /**
         * Both post helpers deliver on the UI thread, where the callbacks expect to run.
         */
        private void postSurfaceChanged(final int format, final int width, final int height)
        {
            mSurfaceView.post(() -> notifyCallbacksSurfaceChanged(format, width, height));
        }

        private void postSurfaceCreated()
        {
            runOnUiThread(() -> notifyCallbacksSurfaceCreated());
        }

        private void notifyCallbacksSurfaceChanged(final int format, final int width, final int height)
        {
            synchronized (mCallbacks)
            {
                for (SurfaceHolder.Callback callback : mCallbacks)
                {
                    callback.surfaceChanged(this, format, width, height);
                }
            }
        }

        private void postSurfaceDestroyed()
        {
            // Clearing the flag stops onFrameAvailable drawing even though GL was never used on
            // this path.
            mIsDrawing = false;
            runOnUiThread(() -> notifyCallbacksSurfaceDestroyed());
        }

        private void notifyCallbacksSurfaceDestroyed()
        {
            synchronized (mCallbacks)
            {
                for (SurfaceHolder.Callback callback : mCallbacks)
                {
                    callback.surfaceDestroyed(this);
                }
            }
        }
    }
}
