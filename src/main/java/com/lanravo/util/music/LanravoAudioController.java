/*
 * Keeps one process-wide controller that builds a looping MediaPlayer from a bundled asset and
 * remembers the music volume so it can be applied again later. The first play creates the player,
 * or creates it again after destroy, then applies the stored volume and starts it only when it is
 * not already playing. Stop pauses the player in place. Destroy releases it, so the next play
 * rebuilds it from the asset. When the asset is missing or cannot be prepared, the player stays
 * null and the calls that touch it do nothing.
 */
package com.lanravo.util.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.lanravo.util.ContraUtils;

import java.io.IOException;

/**
 * Plays the SDK's looping background music and keeps the music and sound-effect volumes. The music
 * is the asset {@link #MUSIC_ASSET}; without it the SDK stays silent.
 */
public final class LanravoAudioController {

    private static final String TAG = "LanravoAudioController";
    /**
     * Background music file under src/main/assets.
     */
    public static final String MUSIC_ASSET = "sounds/background_music.mp3";

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process; the
     * context passed to getInstance is not stored.
     */
    private static LanravoAudioController sInstance;

    /**
     * Null until a play succeeds, and null again after destroy. When the asset cannot be loaded it
     * also stays null, so every play call tries to create the player again.
     */
    private MediaPlayer mMusicPlayer;
    /**
     * Kept apart from the player so that a volume set before play, or before a rebuild after
     * destroy, is applied the next time the music starts.
     */
    private float mMusicVolume = 1.0f;
    private float mSfxVolume = 1.0f;

    private LanravoAudioController() {
    }

    /**
     * The shared controller.
     */
    public static synchronized LanravoAudioController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoAudioController();
        }
        return sInstance;
    }

    /**
     * Starts (or resumes) the looping background music.
     */
    public void playLanravoBackgroundMusic(Context context) {
        if (mMusicPlayer == null) {
            // Only the asset manager is read from this context, and the application context is
            // used for that lookup.
            mMusicPlayer = createMusicPlayer(context.getApplicationContext());
            if (mMusicPlayer == null) {
                return;
            }
        }
        // Applied on every play because the volume may have changed while no player existed.
        mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
        // Only a paused or newly prepared player is started, so a repeated play call leaves music
        // that is already playing alone.
        if (!mMusicPlayer.isPlaying()) {
            mMusicPlayer.start();
        }
    }

    /**
     * Sets the music volume, 0.0 (silent) to 1.0 (full).
     */
    public void setLanravoMusicVolume(float volume) {
        mMusicVolume = volume;
        if (mMusicPlayer != null) {
            mMusicPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Sets the sound-effect volume, 0.0 (silent) to 1.0 (full).
     */
    public void setSFXVolume(float volume) {
        mSfxVolume = volume;
    }

    /**
     * Pauses the music; play resumes it.
     */
    public void stopLanravoBackgroundMusic() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
        }
    }

    /**
     * Stops the music and frees the player.
     */
    public void destroyLanravoBackgroundMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Returns a prepared looping player, or null when the asset is absent or preparation throws. A
     * player created on a failed path is released before null is returned.
     */
    private static MediaPlayer createMusicPlayer(Context context) {
        AssetFileDescriptor file;
        try {
            file = context.getAssets().openFd(MUSIC_ASSET);
        } catch (IOException e) {
            ContraUtils.log(TAG, "d", "No background music asset");
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            // The asset is packed inside the APK, so the player reads it through the descriptor's
            // start offset and length rather than through a file path.
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            player.setLooping(true);
            // prepare is synchronous, so the caller can call start as soon as this returns.
            player.prepare();
            return player;
        } catch (IOException | RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Cannot play the background music");
            player.release();
            return null;
        } finally {
            // The asset descriptor is closed on every path, including success, once the data
            // source has been handed to the player.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
