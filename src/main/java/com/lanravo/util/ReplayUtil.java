/*
 * Records a match's gameplay into a raw H.264 file in the cache directory whenever the user's
 * replay setting allows it. startReplay opens the file, sets up a MediaCodec encoder in callback
 * mode from the server's ReplaySettings, and publishes the encoder's input surface through a
 * LiveData for the game to draw on. EncoderCallback appends each encoded buffer to the file, and
 * stopReplay publishes null and releases the encoder and the file. The encoder, stream and surface
 * are static and shared by all callers, and the synchronized methods guard them with the class
 * lock.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Records a match replay: the game draws its frames into the recording surface, and an H.264
 * encoder writes them to a file in the cache directory.
 */
public final class ReplayUtil {

    private static final String TAG = "ReplayUtil";
    private static final String MIME_TYPE = "video/avc";
    private static final String SETTING_ALWAYS_ON = "alwaysOn";
    private static final String SETTING_SERVER_CONTROLLED = "serverControlled";
    private static final int DEFAULT_BIT_RATE = 2000000;
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_KEY_FRAME_INTERVAL = 2;
    private static final float DEFAULT_SCALE = 0.5f;

    /**
     * postValue may be called from any thread; observers get the surface on the main thread, and
     * only the latest of several quick posts.
     */
    private static final MutableLiveData<Surface> RECORDING_SURFACE = new MutableLiveData<>();
    /**
     * Non-null exactly while a recording runs; startReplay and trackReplayEvent read it as that
     * flag.
     */
    private static MediaCodec sEncoder;
    /**
     * Opened by startReplay before the encoder exists and closed by releaseEncoder after the
     * encoder is freed.
     */
    private static FileOutputStream sOutput;

    private ReplayUtil() {
    }

    /**
     * The surface to draw recorded frames into. It changes to null when recording ends.
     */
    public static LiveData<Surface> getRecordingSurface() {
        return RECORDING_SURFACE;
    }

    /**
     * Whether the match should be recorded.
     */
    public static boolean isReplayRecordingEnabled(Activity activity, Match match, Tournament tournament) {
        return isReplayRecordingEnabled(activity, match, tournament, false);
    }

    /**
     * Whether the match should be recorded: the user's replay setting is "alwaysOn", or it is
     * "serverControlled" and the server has sent replay settings.
     *
     * @param fromGameActivity true when asked by the game activity that draws the frames; only
     *                         logged
     */
    public static boolean isReplayRecordingEnabled(Activity activity, Match match, Tournament tournament,
                                                   boolean fromGameActivity) {
        // startReplay relies on this false for a null match before it calls match.getId().
        if (match == null) {
            return false;
        }
        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        String setting = preferences.getReplayRecordingSetting();
        // Any other value, including null, means off, and "serverControlled" without stored
        // settings is off too.
        boolean enabled = SETTING_ALWAYS_ON.equals(setting)
                || (SETTING_SERVER_CONTROLLED.equals(setting) && preferences.getReplaySettings() != null);
        ContraUtils.log(TAG, "d", String.format("Replay recording for match %s: %s (setting %s, game activity %s)",
                match.getId(), enabled, setting, fromGameActivity));
        return enabled;
    }

    /**
     * Starts recording the match when recording is enabled and none is running. Failures are
     * logged and leave recording off.
     */
    public static synchronized void startReplay(Activity activity, Match match, Tournament tournament) {
        // A running encoder blocks a second start, so starting twice keeps the first recording.
        if (sEncoder != null || !isReplayRecordingEnabled(activity, match, tournament)) {
            return;
        }
        // A null activity falls back to the application context.
        Context context = activity != null ? activity : LanravoApplicationDelegate.getContext();
        if (context == null) {
            return;
        }
        try {
            ReplaySettings settings = LanravoPreferences.instance(context).getReplaySettings();
            MediaFormat format = createFormat(settings);
            // One file per match id; a later recording of the same match overwrites it, because
            // the stream is not opened in append mode.
            File file = new File(context.getCacheDir(), "replay_" + match.getId() + ".h264");
            sOutput = new FileOutputStream(file);
            MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            // MediaCodec requires the callback to be set before configure for asynchronous mode.
            encoder.setCallback(new EncoderCallback(sOutput));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            Surface surface = encoder.createInputSurface();
            encoder.start();
            // Stored only after start succeeds, so a failure above leaves sEncoder null and a
            // later start can try again.
            sEncoder = encoder;
            // Posted last, so observers never receive a surface whose encoder has not started.
            RECORDING_SURFACE.postValue(surface);
            ContraUtils.log(TAG, "d", "Replay recording started: " + file);
        } catch (Exception | LinkageError e) {
            ContraUtils.log(TAG, "e", e, "Replay recording could not start");
            // Closes the file if it was opened and resets the static state for the next attempt.
            releaseEncoder();
        }
    }

    /**
     * Stops recording; does nothing when no recording is running.
     */
    public static synchronized void stopReplay() {
        if (sEncoder == null) {
            return;
        }
        // Observers learn of the stop before the encoder is released.
        RECORDING_SURFACE.postValue(null);
        releaseEncoder();
        ContraUtils.log(TAG, "d", "Replay recording stopped");
    }

    /**
     * Tracks the end of a replay, whether or not a recording was running.
     */
    public static synchronized void trackReplayEvent(boolean isLastReportedMatch) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("is_last_reported_match", String.valueOf(isLastReportedMatch));
        // True when a recording is still running at the moment of tracking.
        attributes.put("recording", String.valueOf(sEncoder != null));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("REPLAY_RECORDING_END", attributes, null);
    }

    private static MediaFormat createFormat(ReplaySettings settings) {
        float scale = DEFAULT_SCALE;
        // A missing or unparseable scale keeps the default of 0.5.
        if (settings != null && settings.getScale() != null) {
            try {
                scale = Float.parseFloat(settings.getScale());
            } catch (NumberFormatException ignored) {
                // keep the default scale
            }
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Encoders want even dimensions.
        int width = Math.max(2, (int) (metrics.widthPixels * scale) & ~1);
        // The int cast happens before & ~1, which clears the lowest bit: a 1080 x 2340 display at
        // scale 0.45 gives 486 x 1053, and 1053 becomes 1052; a zero or negative result is raised
        // to 2.
        int height = Math.max(2, (int) (metrics.heightPixels * scale) & ~1);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Each value falls back to its default when settings are absent or give zero or less: a
        // bit rate of 2000000, 30 frames per second, and a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                settings != null && settings.getBitRate() > 0 ? settings.getBitRate() : DEFAULT_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,
                settings != null && settings.getFrameRate() > 0 ? settings.getFrameRate() : DEFAULT_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                settings != null && settings.getKeyFrameInterval() > 0 ? settings.getKeyFrameInterval() : DEFAULT_KEY_FRAME_INTERVAL);
        return format;
    }

    /**
     * Stops and frees the encoder, then closes the file; each half acts only on what is open, so
     * it can also follow a partial start.
     */
    private static void releaseEncoder() {
        if (sEncoder != null) {
            try {
                // stop can throw IllegalStateException when the codec is in an error state;
                // release must still run afterwards.
                sEncoder.stop();
            } catch (IllegalStateException ignored) {
                // already stopped
            }
            sEncoder.release();
            sEncoder = null;
        }
        if (sOutput != null) {
            try {
                sOutput.close();
            } catch (IOException e) {
                ContraUtils.log(TAG, "w", e, "Replay file could not be closed");
            }
            sOutput = null;
        }
    }

    /**
     * Appends each encoded buffer to the replay file.
     */
    private static final class EncoderCallback extends MediaCodec.Callback {

        /**
         * The stream that was open when the encoder started; releaseEncoder closes it, not this
         * callback.
         */
        private final FileOutputStream mOutput;

        EncoderCallback(FileOutputStream output) {
            mOutput = output;
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            // Frames come in through the input surface.
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            try {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Empty buffers, such as a bare end-of-stream marker, are not written but are
                // still released.
                if (buffer != null && info.size > 0) {
                    // Narrows the buffer to its valid bytes; the channel writes from position to
                    // limit.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // Codec config buffers are written like frames, since no flag is checked, so
                    // the file begins with them.
                    mOutput.getChannel().write(buffer);
                }
                codec.releaseOutputBuffer(index, false);
            } catch (IOException | IllegalStateException e) {
                ContraUtils.log(TAG, "w", e, "Replay frame dropped");
            }
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            // The encoder is not released here; it stays until stopReplay.
            ContraUtils.log(TAG, "e", e, "Replay encoder failed");
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            // Raw H.264 needs no container header.
        }
    }
}
