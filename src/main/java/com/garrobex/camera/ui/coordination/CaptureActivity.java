/*
 * Runs the camera as a capture service for an outside caller. Once settings are available, it
 * reads the launching intent into a photo or video mode and the caller's extras. It then waits for
 * the content store to report the captured item and finishes with that item's URI as the result.
 * The intent is handled on every resume where the capture-mode setting exists, or else on the
 * first settings-loaded callback. Listeners are added on resume and removed on pause and on
 * destroy.
 */
package com.garrobex.camera.ui.coordination;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.util.Logger;

public class CaptureActivity extends MainActivity implements ContentStore.DataStoreListener,
    CameraSettingsCoordinator.SettingsLoadedCallback {
  
  /**
   * Set once the intent has been handled; onLoaded checks it so it does not repeat work already
   * done in markResumed.
   */
  private boolean      settingsLoaded = false;
  private Uri          outputUri;
  private int          videoQuality;
  private String       durationLimit;
  private String       sizeLimit;
  private ShootingMode captureMode;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Logger.noOpLog("CAPA",  "onCreate");
  }
  
  @Override
  public void markResumed() {
    super.markResumed();
    
    settingsCoordinator.addListener(this);
    
    controller.getCameraSystem().getContentStore()
                                           .addListener(this);
    
    CaptureModeModel captureModeModel = settingsCoordinator.getCaptureModeSetting();
    if (captureModeModel != null) {
      handleIntent(getIntent(), captureModeModel);
      
      settingsLoaded = true;
      
    }
  }
  
  @Override
  public void markPaused() {
    super.markPaused();
    
    settingsCoordinator.removeListener(this);
    
    controller.getCameraSystem().getContentStore()
                                           .removeListener(this);
  }
  
  @Override
  protected boolean shouldDelayStart() {
    return (true);
  }
  
  /**
   * Only the video-capture action selects video; any other action, including none, means photo.
   * The mode goes to both the settings model and the capture request. All caller values are reset
   * before the extras are read, so handling the intent again drops stale ones. With no extras,
   * restoreState receives null.
   */
  private void handleIntent(Intent intent, CaptureModeModel captureModeModel) {
    String action = intent.getAction();
    Logger.info("CAPA", "Starting intent: " + action);
    
    captureMode = ShootingMode.PHOTO;
    
    if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
      captureMode = ShootingMode.VIDEO_RECORD;
    }
    captureModeModel.setCaptureMode(captureMode);
    
    // Image capture stuff...
    outputUri = null;
    videoQuality = 0;
    durationLimit = null;
    sizeLimit = null;
    
    Bundle extras = intent.getExtras();
    if (extras != null) {
      outputUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
      Logger.info("CAPA", "OutputUri is " + outputUri);
      // getInt gives 0 when the extra is absent.
      videoQuality = extras.getInt(MediaStore.EXTRA_VIDEO_QUALITY);
      durationLimit = (String) (Object) extras.getParcelable(MediaStore.EXTRA_DURATION_LIMIT);
      sizeLimit = (String) (Object) extras.getParcelable(MediaStore.EXTRA_SIZE_LIMIT);
    }
            
    captureRequest.setCaptureMode(captureMode);
    captureRequest.restoreState(extras);
  }
  
  @Override
  public void onCaptureScanned(Uri uri, Uri alt) {
    Logger.info("CAPA", 
        String.format("onCaptureScanned: %s, %s, %s",
            (uri != null ? Logger.passThrough(uri.getPath()) : ""),
                (alt != null ? Logger.passThrough(alt.getPath()) : ""),
                    (outputUri != null ? Logger.passThrough(outputUri.getPath()) : "")));
    
    // Without an alternate URI, the primary one stands in for both.
    if (alt == null) {
      alt = uri;
    }
          
    // Video returns the alternate URI only when the caller supplied an output URI, and the primary
    // one otherwise. Photo always returns the alternate, which falls back to the primary.
    if (captureMode == ShootingMode.VIDEO_RECORD) {
      finishCapture((outputUri != null ? alt : uri));
    } else {
      finishCapture(alt);
    }
  }
  
  private void finishCapture(Uri uri) {
    Intent intent = new Intent();
    if (uri != null) {
      // The MIME type comes from the URI's file extension, so a URI with no recognised extension
      // gets a null type.
      intent.setDataAndType(uri,
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(
              MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      Logger.error("CAPA", "finishCapture null uri");
    }
    
    Logger.info("CAPA", "finish intent: " + intent);
    
    // With an output URI given, return no data when there is no URI or the caller is the weibo client
    if ((outputUri != null) && ((uri == null) || (uri.toString().contains("sina.weibo")))) {
      setResult(Activity.RESULT_OK);
    } else {
      setResult(Activity.RESULT_OK, intent);
    }
    
    finish();
  }

  @Override
  public void onCaptureSaved(Uri uri) {
    String scheme = uri.getScheme();
    
    Logger.info("CAPA", "onCaptureSaved: " + scheme);
	
    // File-scheme saves are left to onCaptureScanned. Any other scheme finishes here, using the
    // URI as rewritten by resolveExternalUri.
    if (!ContentResolver.SCHEME_FILE.equals(scheme)) {
      finishCapture(resolveExternalUri(uri));
    }
  }
  
  private Uri resolveExternalUri(Uri uri) {
    
    // Rewrites only when the marker appears after the path's first character and the path also
    // contains DCIM past its start. The part from DCIM onward is then appended to the external
    // storage directory; for example, a path ending in external_storage/DCIM/Camera/a.jpg becomes
    // a file URI for DCIM/Camera/a.jpg under that directory. On any exception the input URI is
    // returned unchanged.
    if(uri.getPath().indexOf("external_storage") > 0){
	 //Translate to a file:// URI under the external storage directory
	  try{
    	   int index = uri.getPath().indexOf("DCIM");
		   if(index > 0){
			   uri = Uri.parse(String.format("file://%s/%s", 
					 Environment.getExternalStorageDirectory().getAbsolutePath(),uri.getPath().substring(index)));
		   }
	  }catch(Exception e){
		     e.printStackTrace();
		     Logger.error("CAPA", "Some error happen,not fatal,just use the ori uri");
	  }
    }       
    return (uri);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    controller.getCameraSystem().getContentStore()
                                           .removeListener(this);
    settingsCoordinator.removeListener(this);
    
  }
  
  @Override
  public void onLoaded() {
    if (!settingsLoaded) {
      Logger.noOpLog("CAPA", "onSettingsLoaded");
      
      settingsLoaded = true;
      
      // Fetches the setting fresh, since the one markResumed saw may have been null.
      handleIntent(getIntent(), settingsCoordinator.getCaptureModeSetting());
    }
  }
}
