/*
 * A full-screen peek view that previews the latest capture as a temporary image, a full-size image
 * or a playing video. PeekPreviewManager callbacks drive it. onPeekBitmapReady scales a preview
 * bitmap through TempImageTask. onPeekDataReady and onPrepared load the saved file through
 * ImageLoadTask, or hand a video to PeekVideoController. onLaunchPeekView marks the user as ready.
 * openPeekIfReady opens the view once content is prepared, and onClosePeekView animates it out and
 * resets it. PeekState records progress, is reported to a PeekStateListener, and guards each
 * background result so a late one cannot reopen a closed view. OrientationMonitor rotation sets
 * the decode size and rotation.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.ui.control.PeekPreviewManager;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.ImageUtils;
import com.garrobex.camera.util.Logger;

public class CameraRollQuickViewer extends FrameLayout
    implements OrientationMonitor.RotationListener, PeekPreviewManager.PeekPreviewListener {

  /**
   * The prepared image to display; set when a background load succeeds in the expected state and
   * cleared by hidePeekView.
   */
  private Bitmap peekBitmap;

  private final TextView progressText;
  private final View blackBackground;
  private final FrameLayout frame;
  private final ImageView imageView;
  private final TextureView videoView;

  private final Animation fadeInAnimation;
  private final Animation fadeOutAnimation;
  private final Animation shrinkAnimation;
  private final Animation growAnimation;

  /**
   * Null until setScreenSize, in which case onRotationChanged updates only the rotation and the
   * progress text.
   */
  private Size screenSize;
  /**
   * Target decode size in the current rotation; both are 0 until setScreenSize is called.
   */
  private int previewWidth = 0;
  private int previewHeight = 0;
  /**
   * Set by onLaunchPeekView and cleared on close; an image opens only when this and a loaded
   * bitmap are both present.
   */
  private boolean peekReady = false;
  private PeekVideoController peekVideoController;
  private OrientationMonitor.Rotation rotation = OrientationMonitor.Rotation.Rotation0;

  // state tracking for this instance.
  private PeekState peekState = PeekState.CLOSED;
  private PeekStateListener peekStateListener;

  public CameraRollQuickViewer(Context context) {
    this(context, null);
  }

  public CameraRollQuickViewer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraRollQuickViewer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Starts GONE and becomes VISIBLE only in showPeekView.
    setVisibility(View.GONE);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.camera_roll_quick_view, this);

    blackBackground = findViewById(R.id.bg_black);
    frame = (FrameLayout) findViewById(R.id.quick_view_frame);
    imageView = (ImageView) findViewById(R.id.quick_view_image);
    videoView = (TextureView) findViewById(R.id.quick_view_video);
    progressText = (TextView) findViewById(R.id.bottom_progress_text);

    // One controller is kept for the view's lifetime and reused for each video peek.
    peekVideoController = new PeekVideoController(getContext(), videoView);

    fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
    // The durations loaded from the resources are overridden here: 150 ms to fade in and 50 ms to
    // fade out.
    fadeInAnimation.setDuration(150);
    fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
    fadeOutAnimation.setDuration(50);
    shrinkAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_from_one_to_zero_anim);
    shrinkAnimation.setInterpolator(new DecelerateInterpolator());
    growAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_from_zero_to_one_anim);
    growAnimation.setInterpolator(new AccelerateInterpolator());
  }

  public void setScreenSize(Size size) {
    this.screenSize = size;
    updateSize(rotation, screenSize);
  }

  /**
   * size must be non-null. For any rotation other than the four handled, the previous preview size
   * is kept. Example: a 1080x1920 screen at Rotation90 gives previewWidth 1920 and previewHeight
   * 1080.
   */
  private void updateSize(OrientationMonitor.Rotation rotation, Size size) {
    if (rotation == OrientationMonitor.Rotation.Rotation0 ||
        rotation == OrientationMonitor.Rotation.Rotation180) {

      previewWidth = size.getWidth();
      previewHeight = size.getHeight();

    } else if (rotation == OrientationMonitor.Rotation.Rotation90 ||
               rotation == OrientationMonitor.Rotation.Rotation270) {

      // width and height swap in landscape
      previewWidth = size.getHeight();
      previewHeight = size.getWidth();
    }
  }

  public void setRotationMonitor(OrientationMonitor orientationMonitor) {
    if (orientationMonitor != null) {
      orientationMonitor.addListener(this);
    }
  }

  public void setAudioSharingManager(AudioFocusHelper audioFocusHelper) {
    peekVideoController.setPlaybackListener(audioFocusHelper);
  }

  /**
   * A video starts playback through the controller at once but is only marked VIDEO_PREPARED. The
   * view opens later, in openPeekIfReady. Any other type value is only logged.
   */
  public void onPrepared(String filepath, int orientation) {

    // type 4 is a video, type 3 an image
    if (orientation == 4) {
      peekVideoController.startPlayback(filepath, rotation);
      setCurrentPeekState(PeekState.VIDEO_PREPARED);
      progressText.setVisibility(View.GONE);

    } else if (orientation == 3) {
      setCurrentPeekState(PeekState.IMAGE_PREPARING);

      // Only the path in the first argument is read; the task takes the size and rotation from the
      // fields when it runs.
      new ImageLoadTask().execute(filepath, Integer.toString(previewWidth), Integer.toString(previewHeight), rotation.toString());
    }

    Logger.info("CRQV", "prepare complete: " + filepath + ". type:" + orientation);
  }

  /**
   * Called both after onLaunchPeekView and after each image load, so whichever arrives last opens
   * the view. Example: an image that finishes loading before launch waits in IMAGE_PREPARED until
   * onLaunchPeekView opens it. If launch came first, onImageLoaded opens it straight away.
   */
  private void openPeekIfReady() {

    if (peekState == PeekState.VIDEO_PREPARED) {
      showPeekView();

      setCurrentPeekState(PeekState.VIDEO_OPEN);

      Logger.noOpLog("CRQV", "open video");

      // videoView is made visible here only when the controller reports no preview surface.
      if (peekVideoController.getPreviewSurface() == null) {
        videoView.setVisibility(View.VISIBLE);
      }

      peekVideoController.play();

    } else if (peekBitmap != null && peekReady) {

      Logger.noOpLog("CRQV", "openPeekIfReady opening image");
  
      // Each branch moves a prepared state to its open state, so a second call in the same state
      // does nothing.
      if (peekState == PeekState.IMAGE_PREPARED) {
        showPeekView();

        setCurrentPeekState(PeekState.IMAGE_OPEN);

        imageView.setImageBitmap(peekBitmap);
        imageView.setVisibility(View.VISIBLE);
      } 

      else if(peekState == PeekState.TEMP_IMAGE_PREPARED) {
        showPeekView();

        setCurrentPeekState(PeekState.TEMP_IMAGE_OPEN);

        Logger.noOpLog("CRQV", "open image");
        imageView.setImageBitmap(peekBitmap);
        imageView.setVisibility(View.VISIBLE);
      }
    } 
  }

  /**
   * The frame grows first; the black background appears and fades in only after the grow
   * animation's duration.
   */
  private void showPeekView() {
    setVisibility(View.VISIBLE);
    frame.startAnimation(growAnimation);
    postDelayed(new Runnable() {
      @Override
      public void run() {
        blackBackground.setVisibility(View.VISIBLE);
        blackBackground.startAnimation(fadeInAnimation);
      }
    }, growAnimation.getDuration());
  }

  @Override
  public void onRotationChanged(OrientationMonitor.Rotation newRotation, OrientationMonitor.Rotation lastRotation) {
    this.rotation = newRotation;
    if (screenSize != null) {
      updateSize(rotation,screenSize);
    }
    // Turned by the negative of the new rotation's degrees, opposite to the device turn.
    progressText.setRotation(newRotation.getDegrees() * -1);
  }

  @Override
  public void onPeekBitmapReady(Bitmap bitmap, int cameraId) {
    // A null bitmap is ignored and the state is unchanged.
    if(bitmap != null){
      Logger.noOpLog("CRQV", "prepareTempImagePeekView using preview bitmap");
      setCurrentPeekState(PeekState.TEMP_IMAGE_PREPARING);
      new TempImageTask().execute(bitmap);
    }
  }

  @Override
  public void onPeekDataReady(LocalData data) {
    // The value from getRotation is used as the type code given to onPrepared; only 3 and 4 go on.
    int orientation = data.getRotation();

    if (orientation == 3 || orientation == 4) {

        onPrepared(data.getFilePath(), orientation);
    }
  }

  @Override
  public void onPeekDataRefreshed(LocalData data) {
    Logger.noOpLog("CRQV", "peekViewUpdated " + data.getFilePath());
    // Starts a load without changing state; its result is used only if the state is
    // IMAGE_PREPARING or TEMP_IMAGE_OPEN when it finishes.
    new ImageLoadTask().execute(data.getFilePath(), Integer.toString(previewWidth), Integer.toString(previewHeight), rotation.toString());
  }

  @Override
  public void onUserInputChanged(boolean isUserInput) {

  }

  @Override
  public void onPeekPreviewEnabledChanged(boolean peekPreviewEnabled) {

  }

  @Override
  public void onLaunchPeekView() {
    peekReady = true;
    openPeekIfReady();
  }

  @Override
  public void onClosePeekView() {
    // A view that is already closed is not animated again.
    if (peekState != PeekState.CLOSED) {
      frame.startAnimation(shrinkAnimation);
      blackBackground.startAnimation(fadeOutAnimation);

      // Hiding is delayed until the shrink animation has had its full duration.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          hidePeekView();
        }
      }, shrinkAnimation.getDuration());
    }
  }

  private void hidePeekView() {
    
    // Checked again because this runs after a delay and the view may already have been closed.
    if (peekState != PeekState.CLOSED) {
      peekVideoController.stop();
      setCurrentPeekState(PeekState.CLOSED);
      peekReady = false;
      setVisibility(View.GONE);
      imageView.setImageBitmap(null);
      imageView.setVisibility(View.GONE);
      videoView.setVisibility(View.GONE);
    }

    // Cleared even when the view was already closed, so a stale bitmap cannot open on the next
    // launch.
    peekBitmap = null;
  }

  public void setPeekPreviewStateListener(PeekStateListener listener){
    peekStateListener = listener;
  }

  private void setCurrentPeekState(PeekState state){

    // The listener hears only real transitions; setting the same state again is silent.
    if(peekState != state){
      peekState = state;
      if(peekStateListener != null){
        peekStateListener.onPeekStateChanged(peekState);
      }
    }
  }
  
  /**
   * Decodes the saved image file on a background thread; onPostExecute passes the result to
   * onImageLoaded.
   */
  private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
      return generateImage(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      onImageLoaded(result);
    }

    protected Bitmap generateImage(String ... params){

      Bitmap bitmap = null;
      try {
        // Out-of-memory and other failures are logged and yield null, which onImageLoaded ignores.
        bitmap = ImageUtils.loadScaledBitmap(params[0], new Size(previewWidth, previewHeight), rotation);
      } catch (OutOfMemoryError e) {
        Logger.error("CRQV", "Failed to generate peek image: out of memory");
      } catch (Exception e) {
        Logger.error("CRQV", "BackgroundFileLoaderTask:: uncaught exception"+e.toString());
      }

      return bitmap;
    }

    protected void onImageLoaded(Bitmap bitmap){

      if (bitmap != null) {
        
        // only proceed to open peek view if we are still in prepare state
        Logger.noOpLog("CRQV", "BackgroundFileLoaderTask onPostExecute " + peekState);
        // The state guard drops results that arrive after a close or after another load has taken
        // over.
        if (peekState == PeekState.IMAGE_PREPARING) {

          peekBitmap = bitmap;
          setCurrentPeekState(PeekState.IMAGE_PREPARED);
          openPeekIfReady();
        }
        else if(peekState == PeekState.TEMP_IMAGE_OPEN){
          
          // A full image arriving while the temporary one is shown replaces it in place, with no
          // new open animation.
          setCurrentPeekState(PeekState.IMAGE_OPEN);

          peekBitmap = bitmap;
          imageView.setImageBitmap(peekBitmap);
        }

        // Hidden after any successful load, even when the state check above discarded the bitmap.
        progressText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Scales and rotates the preview bitmap on a background thread to give a temporary image before
   * the saved file is ready.
   */
  private class TempImageTask extends AsyncTask<Bitmap, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
      return generatePeekImage(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      onTempImageLoaded(result);
    }

    protected Bitmap generatePeekImage(Bitmap ... params){

      Bitmap bitmap = null;
      try {
        bitmap = ImageUtils.scaleAndRotateBitmap(params[0], new Size(previewWidth, previewHeight), rotation);
      } catch (OutOfMemoryError e) {
        Logger.error("CRQV", "Failed to generate peek image: out of memory");
      } catch (Exception e) {
        Logger.error("CRQV", "BackgroundTempPreviewImageTask:: uncaught exception"+e.toString());
      }

      return bitmap;
    }

    protected void onTempImageLoaded(Bitmap bitmap){

      if (bitmap != null) {
        
        // only proceed to open peek view if we are still in prepare state
        Logger.noOpLog("CRQV", "BackgroundFileLoaderTask onPostExecute " + peekState);
        if (peekState == PeekState.TEMP_IMAGE_PREPARING) {

          peekBitmap = bitmap;
          setCurrentPeekState(PeekState.TEMP_IMAGE_PREPARED);
          openPeekIfReady();
          // The progress text stays visible while the temporary image is shown; onImageLoaded
          // hides it once the full image is loaded.
          progressText.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public interface PeekStateListener {
    void onPeekStateChanged(PeekState newState);
  }

  /**
   * Sequences driven by this class: IMAGE_PREPARING to IMAGE_PREPARED to IMAGE_OPEN;
   * TEMP_IMAGE_PREPARING to TEMP_IMAGE_PREPARED to TEMP_IMAGE_OPEN, which a later full image turns
   * into IMAGE_OPEN; and VIDEO_PREPARED to VIDEO_OPEN. hidePeekView returns each of them to
   * CLOSED.
   */
  public enum PeekState {
    CLOSED,
    IMAGE_PREPARING,
    IMAGE_PREPARED,
    IMAGE_OPEN,
    VIDEO_PREPARED,
    VIDEO_OPEN,
    TEMP_IMAGE_PREPARING,
    TEMP_IMAGE_PREPARED,
    TEMP_IMAGE_OPEN
  }
}
