/*
 * Polls the camera's Parameters on a repeating timer while the camera is ready. From them it
 * derives an illumination suggestion, flash and torch availability, HDR and low-light ISO flags,
 * and exposure details, and posts each change to the registered callbacks on their own Handlers.
 * onReady activates polling: after a 100 ms delay it loads thresholds and runs a forced query.
 * query then reads only the groups whose interval has elapsed and schedules message 1001 on the
 * controller for the next round. Timestamps, cached values and skipCount are shared between the
 * query paths, and onReleased or cancel clear them.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import static com.garrobex.camera.system.camera.impl.Util.CameraLog.logDebug;
import static com.garrobex.camera.system.camera.impl.Util.CameraLog.logError;
import static com.garrobex.camera.system.camera.impl.Util.CameraLog.logVerbose;

import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.util.Range;
import com.garrobex.camera.system.camera.CameraListeners.ExposureCallback;
import com.garrobex.camera.system.camera.CameraListeners.IlluminationMode;
import com.garrobex.camera.system.camera.CameraListeners.SettingsCallback;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities.FlashMode;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.camera.impl.CameraConfig;
import com.garrobex.camera.system.camera.impl.LifecycleListeners;

public class CaptureQueryHandler implements LifecycleListeners.StateListener {

   private final CommandHandler controller;
   /**
    * Set once from the Marshmallow check; when false, exposure queries are never due, whatever
    * exposure callback is registered.
    */
   private final boolean supportsCapture;
   private SettingsCallback callback;
   private Handler callbackHandler;
   private ExposureCallback exposureCallback;
   private Handler exposureHandler;

   /**
    * Last states sent to the callbacks; the query paths compare new readings against these so that
    * only changes are posted unless a query is forced.
    */
   private IlluminationMode captureSuggestion;
   private boolean flashAvailable;
   private boolean torchAvailable;
   private boolean hdrActive;
   private boolean lowLightIso;
   private boolean active;

   /**
    * System.nanoTime values of the last read in each query group; resetState sets them to zero.
    */
   private long lastFlashCheckTime;
   private long lastExposureCheckTime;
   private long lastIsoCheckTime;
   /**
    * Poll periods in nanoseconds: 250 ms for exposure info, 500 ms for flash and illumination, 3 s
    * for the video torch check.
    */
   private final long exposureInterval = 250000000L;
   private final long flashInterval = 500000000L;
   private final long isoInterval = 3000000000L;
   private float exposureTime;
   private int iso;
   /**
    * Number of due basic query rounds still to skip without reading parameters; set through
    * setSkipCount.
    */
   private int skipCount;
   /**
    * Loaded by updateThresholds; resetState leaves them alone, so they keep their last loaded
    * values across resets.
    */
   private int hdrIsoThreshold;
   private int isoThreshold;
   private float exposureThreshold;
   private int isoLowerThreshold;
   private int isoUpperThreshold;
   private float lastExposureTime;

   public CaptureQueryHandler(CommandHandler c) {
      controller = c;
      supportsCapture = CameraUtils.isAtLeastMarshmallow();
      reset();
   }

   /**
    * Unlike resetState, also drops both callbacks and their Handlers, so no further updates are
    * posted until new ones are set.
    */
   void reset() {
      callbackHandler = null;
      callback = null;
      exposureHandler = null;
      exposureCallback = null;
      resetState();
   }

   /**
    * Clearing active makes every later query return at once until onReady sets it again.
    */
   private void resetState() {
      captureSuggestion = IlluminationMode.NORMAL;
      flashAvailable =false;
      torchAvailable = false;
      active = false;
      hdrActive = false;
      lowLightIso = false;
      lastFlashCheckTime = 0;
      lastExposureCheckTime = 0;
      lastIsoCheckTime = 0;
      exposureTime = 0f;
      iso = 0;
      skipCount = 0;
      lastExposureTime = 0;
   }

   /**
    * The request argument is unused; cached state is cleared but the registered callbacks are
    * kept.
    */
   void cancel(CameraCapabilities request) {
      resetState();
   }

   @Override
   public void onReady() {
      // Removes any pending poll message before restarting, so only one poll chain is scheduled.
      controller.removeMessages(1001);
      resetState();
      if (isEnabled()) {
         active = true;
         // Thresholds are read only here, just before the first forced query, so the comparisons
         // in determineCaptureConfig use the current camera's settings.
         controller.postDelayed(new Runnable() {
            public void run() {
               updateThresholds();
               query(true);
            }
         }, 100);
      }
   }

   @Override
   public void onReleased() {
      // Stops the poll chain; with active cleared, a late refresh does nothing.
      controller.removeMessages(1001);
      resetState();
   }

   void setCallback(Handler h, SettingsCallback c) {
      // Clears the flash and ISO timestamps. The query below is forced, so a new callback hears
      // the current state.
      callbackHandler = h;
      callback = c;
      lastFlashCheckTime = 0;
      lastIsoCheckTime = 0;
      skipCount = 0;
      // A forced query only runs while the camera is active; otherwise the new callback hears its
      // first state after onReady.
      if (callbackHandler != null && callback != null &&
            active) {
         controller.removeMessages(1001);
         query(true);
      }
   }

   void setExposureCallback(Handler h, ExposureCallback c) {
      exposureHandler = h;
      exposureCallback = c;
      lastExposureCheckTime = 0;
      // Uses refresh, which is not forced; with the exposure timestamp zeroed, the first check
      // compares the current nanoTime against zero.
      if (exposureHandler!= null && exposureCallback!= null
            && active) {
         controller.removeMessages(1001);
         refresh();
      }
   }

   private boolean isEnabled() {
      return true;
   }

   /**
    * Basic queries serve still capture only: no video preview, no special preview, and a settings
    * callback with its Handler.
    */
   private boolean isBasicQueryDue() {
      return !controller.isVideoPreview()
            && !controller.isSpecialPreview()
            && callbackHandler != null && callback != null;
   }

   private boolean isVideoQueryDue() {
      return controller.isVideoPreview() && callbackHandler != null && callback != null;
   }

   private boolean isExposureQueryDue() {
      return supportsCapture && exposureHandler!= null && exposureCallback!= null;
   }

   /**
    * Does nothing when the controller has no settings yet, so the previous thresholds stay in use.
    */
   private void updateThresholds() {
      CameraParameters params = controller.getSettings();
      if (params != null) {
         // The threshold is divided by 1,000,000 to match the cur-exposure-time scale it is
         // compared with, e.g. 33000000 becomes 33.0.
         exposureThreshold = (float) params.getExposureTimeThreshold() / 1000000f;
         Range<Integer> range = params.getIsoRange();
         if (range != null) {
            isoLowerThreshold = range.getLower();
            isoUpperThreshold = range.getUpper();
         } else {
            // With no ISO range both bounds are 0: the lower check then passes for any
            // non-negative ISO, and the AUTO check iso < 0 never passes.
            isoLowerThreshold = isoUpperThreshold = 0;
         }
         hdrIsoThreshold = params.getHdrIsoThreshold();
         // isoThreshold is only updated for a non-front camera; on the front camera it keeps its
         // earlier value, and the low-light ISO check is skipped anyway.
         if (!controller.isFrontCamera()) {
            isoThreshold = params.getLowLightIsoThreshold();
         }
         logVerbose("CQH", "updateThresholds " + "threshold exp.time = " + exposureThreshold + ", iso = (" + isoLowerThreshold + "," + isoUpperThreshold + ")" );
      }
   }

   public void refresh() {
      if (isEnabled()) {
         query(false);
      }
   }

   /**
    * Each of the three groups reads only when it is due and its interval has elapsed. The next
    * round is scheduled at the shortest period among the due groups.
    */
   private void query(boolean force) {
      if (active) {
         boolean queryBasicandHdr = isBasicQueryDue();
         boolean queryExposure = isExposureQueryDue();
         boolean queryVideo = isVideoQueryDue();
         if (queryBasicandHdr || queryExposure || queryVideo) {
            long now = System.nanoTime();
            // A timestamp is advanced even if the read below is skipped for capture or skipCount,
            // so a skipped group waits a full interval again.
            boolean doBasicQueries = queryBasicandHdr &&
                  isIntervalElapsed(now, lastFlashCheckTime, flashInterval);
            boolean doExposure = queryExposure &&
                  isIntervalElapsed(now, lastExposureCheckTime, exposureInterval);
            boolean doVideoQueries = queryVideo &&
                  isIntervalElapsed(now, lastIsoCheckTime, isoInterval);
            if (doBasicQueries) {
               lastFlashCheckTime = now;
            }
            if (doExposure) {
               lastExposureCheckTime = now;
            }

            if (doVideoQueries) {
               lastIsoCheckTime = now;
            }

            // No parameters are read while a capture is in progress or while rounds remain to
            // skip; scheduling still continues below.
            if (!controller.isCapturing() && skipCount <= 0) {
               controller.invalidateParameters();
               Parameters parameters = controller.getParameters();
               if (parameters != null) {
                  if (doBasicQueries) {
                     determineCaptureConfig(parameters, false, force);
                  }
                  if (doExposure) {
                     queryExposure(parameters);
                  }
                  if (doVideoQueries) {
                     updateTorchForVideo(parameters, force);
                  }
               } else {
                  logError("CQH", "queryParameters null parameters");
               }
            }
            // Only rounds where the basic group was due count down, e.g. setSkipCount(2) skips two
            // such rounds and the third reads.
            if (skipCount > 0 && doBasicQueries) {
               skipCount--;
            }

            // Exposure has the shortest period, so it wins when due: 250000000 / 1000000 = 250 ms;
            // otherwise 500 ms for basic queries, or 3000 ms for video.
            long msgDelay = -1;
            if (queryExposure) {
               msgDelay = exposureInterval / 1000000L; // nsec->msec
            } else if (queryBasicandHdr) {
               msgDelay = flashInterval / 1000000L; // nsec->msec
            }else if (queryVideo) {
               msgDelay = isoInterval / 1000000L;
            }
            if (msgDelay >= 0) {
               controller.sendEmptyMessageDelayed(1001, msgDelay);
            }
         }
      }
   }

   /**
    * Reports torch availability during video preview through updateFlashActive, the same callback
    * used for the torch in determineCaptureConfig.
    */
   private void updateTorchForVideo(Parameters params, boolean force) {
      String state = params.get("bbry-torch-state");
      // A missing torch-state key counts as available; only a value other than "ready" marks it
      // unavailable.
      Boolean available = (state == null) || (state.equals("ready"));

      if (force || available != torchAvailable) {
         torchAvailable = available;
         logDebug("CQH", "queryParametersForVideo Torch " + (torchAvailable ? "available" : "unavailable"));

         if (callbackHandler != null && callback != null) {
            final boolean torch = torchAvailable;
            // The Runnable reads the callback field when it runs, not when it is posted, and
            // anything controller.guard returns as null is dropped.
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.updateFlashActive(torch);
                  }
               }
            });
         }
      }

   }

   /**
    * Compares the elapsed time by subtraction, e.g. now 900 ms and last 300 ms in nanoseconds
    * gives 600 ms, which meets the 500 ms flash interval.
    */
   private boolean isIntervalElapsed(long now, long last, long duration) {
      return ((now - last) >= duration);
   }

   /**
    * Posts exposure info on every due round, without comparing it to earlier values; missing keys
    * are reported as 0.
    */
   private void queryExposure(Parameters params) {
      String value = params.get("bbry-snap-exp-time");
      // A present but non-numeric value makes the parse throw NumberFormatException, which
      // propagates out of query.
      final double expTime = value != null ? Double.parseDouble(value) : 0.0f;
      value = params.get("bbry-snap-iso");
      final int iso = value != null ? Integer.parseInt(value) : 0;
      value = params.get("wb-manual-cct");
      final int cct = value != null ? Integer.parseInt(value) : 0;
      value = params.get("cur-focus-diopter");
      final double focusDiopter = value != null ? Double.parseDouble(value) : 0.0f;
      if (exposureHandler != null && exposureCallback != null) {
         exposureHandler.post(new Runnable() {
            @Override
            public void run() {
               ExposureCallback cb = (ExposureCallback) controller.guard(exposureCallback);
               if (cb != null) {
                  cb.onExposureInfo(expTime, iso, cct, focusDiopter);
               }
            }
         });
      }
   }

   /**
    * With fromCache the cached suggestion and flash and torch states are reused and params serves
    * only to apply the flash mode. Otherwise fresh values are parsed, a suggestion is derived, and
    * each changed state is posted.
    */
   public void determineCaptureConfig(final Parameters params, boolean fromCache, boolean force) {

      final FlashMode mode = controller.getCaptureMode();
      IlluminationMode suggestion = null;
      Boolean flash = null;
      Boolean torch = null;
      // exposureTime and iso are not re-read on the cached path, so the HDR, low-light and
      // exposure checks below use the last parsed values.
      if (fromCache) {
         suggestion = captureSuggestion;
         flash = flashAvailable;
         torch = torchAvailable;
      } else {
         String value = params.get("cur-exposure-time");
         if (value != null) {
            exposureTime = Float.parseFloat(value);
         }
         value = params.get("cur-iso");
         if (value != null) {
            iso = Integer.parseInt(value);
         }
         flash = false;
         value = params.get("bbry-flash-state");
         if (value != null && value.equals("ready")) {
            flash = true;
         }
         torch = false;
         value = params.get("bbry-torch-state");
         // The false assigned above is always replaced: a missing key counts as available, as in
         // updateTorchForVideo.
         torch = (value == null) || (value.equals("ready"));

         boolean flashNeeded = false;
         value = params.get("bbry-flash-needed");
         if (value != null && value.equals("1")) {
            flashNeeded = true;
         }

         FaceDetectionHandler faceListener = controller.getFaceListener();
         if (faceListener != null) {
            if (params.getMeteringAreas() != null) {
            } else if (faceListener.getFaceCount() > 0) {
            }
         }

         // Worked example: mode AUTO, flash ready, exposureTime 60, threshold 33, iso 800 in the
         // range [100, 1600) gives LOWLIGHT. The same values with iso 1600 leave NORMAL.
         suggestion = IlluminationMode.NORMAL;
         if ((mode == FlashMode.OFF) || !flash) {
            // With flash off or not ready there is no upper ISO bound; a long exposure above the
            // lower bound, or CameraConfig.enabled, selects LOWLIGHT.
            if ((exposureTime > exposureThreshold && iso >= isoLowerThreshold) || CameraConfig.enabled) {
               suggestion = IlluminationMode.LOWLIGHT;
            }
         } else  {
            // With flash usable, only AUTO can select LOWLIGHT; mode ON never does here unless
            // flashNeeded is ignored below.
            if (mode== FlashMode.AUTO && ((exposureTime > exposureThreshold && iso >= isoLowerThreshold && iso < isoUpperThreshold) || CameraConfig.enabled)) {
               suggestion = IlluminationMode.LOWLIGHT;
            }
         }
         // FLASH is only suggested when LOWLIGHT was not chosen and the camera reports
         // bbry-flash-needed as "1".
         if ((suggestion != IlluminationMode.LOWLIGHT) && flashNeeded &&
               ((mode == FlashMode.ON) || (mode == FlashMode.AUTO)) ) {
            suggestion = IlluminationMode.FLASH;
         }
         logVerbose("CQH", String.format("determineCaptureConfig " +
               "exptime: %s, iso: %d, flash: %s, suggestion: %s",
               exposureTime, iso, flashNeeded, suggestion.name()));
      }

      // The flash mode is only written to the camera when the suggestion changes or the query is
      // forced, not on every round.
      if (force || suggestion != captureSuggestion) {
         captureSuggestion = suggestion;
         logDebug("CQH", "determineCaptureConfig capture suggestion : "
               + captureSuggestion.name());
         // fromCache is passed as offInLowLight, so only the cached path turns ON or AUTO into off
         // under a LOWLIGHT suggestion.
         String flashMode =  flashModeToString(mode, captureSuggestion, false, fromCache);
         // A null mode name, from NO_FLASH or a null mode, skips applying; an unchanged mode is
         // applied only when forced.
         if (flashMode != null &&
               (force || !flashMode.equals(params.getFlashMode()))) {
            controller.applyFlashMode(params, flashMode, "query");
            if (!controller.applyParameters(params, true)) {
               logError("CQH", "determineCaptureConfig fail to set flash mode : " + flashMode);
            }
         }

         if (callbackHandler != null && callback != null) {
            final IlluminationMode thisSuggestion = captureSuggestion;
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.setIlluminationMode(thisSuggestion);
                  }
               }
            });
         }

      }

      // flash and torch are Booleans set on both paths, so the comparisons with the primitive
      // fields unbox without a null.
      if (force || flash != flashAvailable) {
         flashAvailable = flash;
         logDebug("CQH", "determineCaptureConfig Flash " + (flashAvailable ? "available" : "unavailable"));
         if (callbackHandler != null && callback != null) {
            final boolean thisFlash = flashAvailable;
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.updateFlashEnabled(thisFlash);
                  }
               }
            });
         }
      }
      if (force || torch != torchAvailable) {
         torchAvailable = torch;
         logDebug("CQH", "determineCaptureConfig Torch " + (torchAvailable ? "available" : "unavailable"));
         if (callbackHandler != null && callback != null) {
            final boolean thisTorch = torchAvailable;
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.updateFlashActive(thisTorch);
                  }
               }
            });
         }
      }
      // HDR is flagged when ISO is at or below its threshold, e.g. iso 200 with threshold 400
      // gives true.
      boolean aHdr = (iso <= hdrIsoThreshold);
      if (force || aHdr != hdrActive) {
         hdrActive = aHdr;
         logDebug("CQH", "determineCaptureConfig ISO for HDR :  " + hdrActive);
         if (callbackHandler != null && callback != null) {
            final boolean thisHdr = hdrActive;
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.setIsoLowForHdr(thisHdr);
                  }
               }
            });
         }
      }

      // The low-light ISO flag is true below isoThreshold, e.g. iso 100 with threshold 200; it is
      // never updated or posted for the front camera.
      if (!controller.isFrontCamera()) {
         boolean lowlightIso = iso < isoThreshold;
         if (force || lowlightIso != lowLightIso) {
            lowLightIso = lowlightIso;
            if (callbackHandler != null && callback != null) {
               final boolean thisLowLightIso = lowLightIso;
               callbackHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                     if (cb != null) {
                        cb.setLowLightIso(thisLowLightIso);
                     }
                  }
               });
            }
         }
      }

      // The float is compared exactly, so any change in the parsed exposure time is posted.
      if (force || exposureTime != lastExposureTime) {
         lastExposureTime = exposureTime;
         if (callbackHandler != null && callback != null) {
            final float thisExposureTime = lastExposureTime;
            callbackHandler.post(new Runnable() {
               @Override
               public void run() {
                  SettingsCallback cb = (SettingsCallback) controller.guard(callback);
                  if (cb != null) {
                     cb.setCurrentExposureTime(thisExposureTime);
                  }
               }
            });
         }
      }

   }

   public int getIso() {
      return iso;
   }

   /**
    * Negative counts are ignored, and so is any count given while basic queries are not due, e.g.
    * during video preview or with no settings callback.
    */
   public void setSkipCount(int c) {

      if (c >= 0 && isBasicQueryDue()) {
         skipCount = c;
      }
   }

   /**
    * Uses the current suggestion with offInLowLight false, so ON and AUTO keep their names even in
    * LOWLIGHT.
    */
   public String getFlashModeName(FlashMode mode, boolean offIfNotTorch) {
      return flashModeToString(mode, captureSuggestion, offIfNotTorch, false);
   }

   /**
    * Maps a FlashMode to a Camera.Parameters flash-mode string. NO_FLASH and a null mode give
    * null.
    */
   private static String flashModeToString(FlashMode mode, IlluminationMode suggestion, boolean offIfNotTorch, boolean offInLowLight) {
      String name = null;
      if (mode != null) {
         switch (mode) {
            case OFF:
               name =Parameters.FLASH_MODE_OFF;
               break;
            case ON:
               if (offInLowLight && suggestion == IlluminationMode.LOWLIGHT) {
                  name = Parameters.FLASH_MODE_OFF;
               } else {
                  name = Parameters.FLASH_MODE_ON;
               }
               break;
            case AUTO:
               if (offInLowLight && suggestion == IlluminationMode.LOWLIGHT) {
                  name = Parameters.FLASH_MODE_OFF;
               } else {
                  name = Parameters.FLASH_MODE_AUTO;
               }
               break;
            case TORCH:
               name = Parameters.FLASH_MODE_TORCH;
               break;
            case RED_EYE:
               name = Parameters.FLASH_MODE_RED_EYE;
               break;
            case NO_FLASH:
               break;
            default:
               logError("CQH", "cannot convert flash mode: " + mode);
         }
      }
      // Any mode other than torch, null included, becomes off, e.g. AUTO gives off while TORCH
      // stays torch.
      if (offIfNotTorch && !Parameters.FLASH_MODE_TORCH.equals(name)) {
         name = Parameters.FLASH_MODE_OFF;
      }
      return name;
   }

   /**
    * Returns null for null parameters; missing keys default to 0 and a non-numeric value throws
    * NumberFormatException.
    */
   public CaptureSettings querySnapSettings(Parameters parameters) {
      CaptureSettings cs = null;
      if (parameters != null) {
         String value = parameters.get("bbry-snap-exp-time");
         double exposureTime = value != null ? Double.parseDouble(value) : 0L;
         value = parameters.get("bbry-snap-iso");
         int iso = value != null ? Integer.parseInt(value) : 0;
         value = parameters.get("wb-manual-cct");
         int wb = value != null ? Integer.parseInt(value) : 0;
         boolean fa = false;
         value = parameters.get("bbry-flash-needed");
         // Unlike determineCaptureConfig, which compares the string "1", this parses the value as
         // an integer, so a non-numeric value throws here.
         if (value != null && Integer.parseInt(value) == 1) {
            fa = true;
         }
         cs = new CaptureSettings();
         cs.setZoom(exposureTime);
         cs.setRotation(iso);
         cs.setDisplayRotation(wb);
         cs.setEnabled(fa);
      }
      return cs;
   }
}
