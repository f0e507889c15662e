package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.Logger;

import java.io.IOException;

/**
 * Plays a recorded video into a TextureView. Playback starts only once the player is prepared and
 * the texture's surface exists; whichever comes second triggers the start through playPending. The
 * view stays GONE until the first video frame renders.
 */
public class PeekVideoController implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {
    private static final String TAG = "PPVVC";
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private AudioFocusHelper playbackListener;
    private OrientationMonitor.Rotation rotation;
    private MainActivity mainActivity;
    private Surface previewSurface;
    /**
     * Set by play() and cleared by startPlayback() and stop(); onSurfaceTextureAvailable reads it
     * to honour a play() issued before the surface existed.
     */
    private boolean playPending = false;

    public PeekVideoController(Context context, TextureView textureView) {
        // activity
        mainActivity = (MainActivity) context;

        // view
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);

        // default rotation
        rotation = OrientationMonitor.Rotation.Rotation0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // hide texture view by default
        textureView.setVisibility(View.GONE);

        // create surface
        previewSurface = new Surface(surface);

        // update player's surface if already created
        if (mediaPlayer != null) {
            // The player was prepared before the surface existed, so it has no output until the
            // surface is attached here.
            mediaPlayer.setSurface(previewSurface);
        }

        // ensure video starts playing (in case previous play call happened before this)
        if (playPending) {
            startPlayerIfReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // currently not interested
    }

    /**
     * Returning true means nothing may be rendered into this SurfaceTexture after this callback
     * returns.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // detach player from the surface before it goes away
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }

        // free surface
        if (previewSurface != null) {
            previewSurface.release();
            // Nulled so startPlayback and getPreviewSurface never hand out a released surface.
            previewSurface = null;
        }

        // show texture view while its surface is destroyed
        textureView.setVisibility(View.VISIBLE);

        // we choose to release the texture view ourselves
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // currently not interested
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
        // Returning false marks the info event as not consumed.
        if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // show texture view as soon as the rendering has started, i.e. video frame is ready
            textureView.setVisibility(View.VISIBLE);
        }
        // no need for dedicated handling
        return false;
    }

    /**
     * The player is released here, so a later play() finds no player and only logs; the next
     * startPlayback creates a fresh one.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {

        // release player
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;

            // release audio
            if (playbackListener != null) {
                playbackListener.abandonFocus(false);
            }
        }

        // log error
        switch (i2 == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || i2 == MediaPlayer.MEDIA_ERROR_IO
                || i2 == MediaPlayer.MEDIA_ERROR_TIMED_OUT ? i2 : i) {
            // These literal codes match the MediaPlayer MEDIA_ERROR_* values; each log text names
            // the case.
            case -1010:
                Logger.error(TAG, "Peekpreview mediaplayer: Bitstream is conforming to the related"
                        + " coding standard or file spec, but the media framework does not support"
                        + " the feature.");
                break;
            case -1004:
                Logger.error(TAG, "Peekpreview mediaplayer: File or network related operation"
                        + " errors.");
                break;
            case -110:
                Logger.error(TAG, "Peekpreview mediaplayer: Some operation takes too long to"
                        + " complete, usually more than 3-5 seconds.");
                break;
            case 1:
                Logger.error(TAG, "Peekpreview mediaplayer: Unknown media player error.");
                break;
            case 100:
                Logger.error(TAG, "Peekpreview mediaplayer: Media server died.");
                break;
            default:
                Logger.error(TAG, "Peekpreview mediaplayer: Unspecified media player error: " + i);
                break;
        }

        // we handle error ourselves
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        applyVideoTransform(width, height);
    }

    /**
     * Prepares the player synchronously but does not start it; play() does that. Any exception is
     * only logged, which can leave the player unprepared, and a later start() then fails and logs.
     */
    public void startPlayback(String filePath, OrientationMonitor.Rotation rotation) {

        // update rotation
        setRotation(rotation);

        try {
            // An existing player is reused; the reset() below returns it to the idle state that
            // setDataSource requires.
            if (mediaPlayer == null) {
                // instantiate
                mediaPlayer = new MediaPlayer();
            }

            // reset
            mediaPlayer.reset();

            // assign error and info handling
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnInfoListener(this);

            // attach the surface if the texture view is already available
            if (previewSurface != null && textureView.isAvailable()) {

                // set surface
                mediaPlayer.setSurface(previewSurface);

                // hide view until video is ready to be rendered
                textureView.setVisibility(View.GONE);

            }

            // other settings
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            // prepare() blocks until the player is ready. Any play() issued before this call is
            // dropped, because playPending is cleared right after.
            mediaPlayer.prepare();

            // reset play pending in case it's set
            playPending = false;

        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            Logger.error(TAG, "Error preparing mediaplayer: " + e.getMessage());
        }
    }

    /**
     * The flag is not cleared once playback starts, so each new surface calls startPlayerIfReady
     * again; the isPlaying check there prevents a second start.
     */
    public void play() {

        // if player is not yet available, play pending
        playPending = true;

        // only start once the texture is available, otherwise playback starts
        // when the surface texture becomes available
        if (textureView.isAvailable()) {
            startPlayerIfReady();
        }
    }

    public Surface getPreviewSurface() {
        return previewSurface;
    }

    /**
     * Releases the player entirely, so the next startPlayback must build a new one. Audio focus is
     * given back only if a player existed.
     */
    public void stop() {

        // reset pending flag from any previous play
        playPending = false;

        if (mediaPlayer != null) {

            // stop() is only attempted while playing; the catch covers states in which the player
            // rejects it.
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    Logger.error(TAG, "Error stopping mediaplayer: " + e.getMessage());
                }
            }

            // release player
            mediaPlayer.release();
            mediaPlayer = null;

            // release audio
            if (playbackListener != null) {
                playbackListener.abandonFocus(false);
            }

        }

        // hide texture view
        if (textureView.isAvailable()) {
            textureView.setVisibility(View.GONE);
        }
    }

    /**
     * The stored rotation is also read by applyVideoTransform, so a change takes effect on the
     * next transform. For example, Rotation90 turns the view by -90 degrees.
     */
    public void setRotation(OrientationMonitor.Rotation rotation) {
        this.rotation = rotation;
        // the view is rotated by the negated rotation
        textureView.setRotation(-rotation.getDegrees());
    }

    /**
     * Audio focus is requested before start() and returned if start() throws, so focus is never
     * held without playback.
     */
    private void startPlayerIfReady() {

        // ensure peek video is ready to start
        if (mediaPlayer == null) {
            Logger.noOpLog(TAG, "Mediaplayer not yet initialized.");
            return;
        }

        // verify it's not already playing
        if (mediaPlayer.isPlaying()) {
            Logger.noOpLog(TAG, "Mediaplayer is already playing.");
            return;
        }

        // set correct ratio
        applyVideoTransform(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

        // grab audio
        if (playbackListener != null) {
            playbackListener.requestFocus(false);
        }

        // start video
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "Error starting mediaplayer: " + e.getMessage());
            // abandon focus if we failed to start playback
            if (playbackListener != null) {
                playbackListener.abandonFocus(false);
            }
        }

    }

    /**
     * Scales the texture view so the video fills the display at its own aspect ratio. Example:
     * rotation 0, a 1080x1920 display and a 1920x1080 video give a ratio of about 1.778. That
     * yields 1080 by about 608, scaled by 1080/surfaceWidth and 608/surfaceHeight around the view
     * centre.
     */
    private void applyVideoTransform(int videoWidth, int videoHeight) {

        int displayWidth = mainActivity.getResources().getDisplayMetrics().widthPixels;
        int displayHeight = mainActivity.getResources().getDisplayMetrics().heightPixels;

        // size of the texture view the scaling is relative to
        int surfaceWidth = textureView.getMeasuredWidth();
        int surfaceHeight = textureView.getMeasuredHeight();

        float videoRatio = videoWidth / (float) videoHeight;

        int actualVideoWidth = displayWidth;
        int actualVideoHeight = displayHeight;

        // 0 and 180 degrees keep the display axes. For 90 or 270 with a 1080-wide display and a
        // 1080x1920 video, the result is about 608 by 1080.
        if (rotation.getDegrees() % 180 == 0) {
            // fit the video into the display keeping its aspect ratio
            if (videoHeight > videoWidth) {
                actualVideoWidth = Math.round(displayHeight * videoRatio);
            } else {
                actualVideoHeight = Math.round(displayWidth / videoRatio);
            }
        } else if (videoHeight > videoWidth) {
            // 90 or 270 degree rotation: display width and height swap roles
            actualVideoWidth = Math.round(displayWidth * videoRatio);
            actualVideoHeight = displayWidth;
        } else {
            actualVideoWidth = displayHeight;
            actualVideoHeight = Math.round(displayHeight / videoRatio);
        }

        // scale around the center of the texture view
        Matrix matrix = new Matrix();
        matrix.setScale(
                actualVideoWidth / (float) surfaceWidth,
                actualVideoHeight / (float) surfaceHeight,
                surfaceWidth / 2,
                surfaceHeight / 2);

        // apply scaling
        textureView.setTransform(matrix);

    }

    public void setPlaybackListener(AudioFocusHelper playbackListener) {
        this.playbackListener = playbackListener;
    }
}
