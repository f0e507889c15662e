/*
 * Holds the camera parameter state shared behind CameraParameters, mostly as plain setters and
 * getters. Setters check ranges for fps, face count and JPEG quality, a lock flag blocks preview
 * and picture size changes, and setLocation keeps a reduced copy of the GPS fix. One constructor
 * seeds the ISO and exposure limits from TuningParameters, using either the high speed or the
 * normal set; the other deep-copies an existing instance. Subclasses supply applySettings, and
 * within this class only setPreviewSize calls it.
 */
package com.garrobex.camera.system.camera.impl;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities.BinningMode;
import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.CameraCapabilities.ColorEffect;
import com.garrobex.camera.system.camera.CameraCapabilities.FlashMode;
import com.garrobex.camera.system.camera.CameraCapabilities.FocusMode;
import com.garrobex.camera.system.camera.CameraCapabilities.LedMode;
import com.garrobex.camera.system.camera.CameraCapabilities.NoiseReductionMode;
import com.garrobex.camera.system.camera.CameraCapabilities.SceneMode;
import com.garrobex.camera.system.camera.CameraCapabilities.StabilizationMode;
import com.garrobex.camera.system.camera.CameraCapabilities.WhiteBalance;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Common storage for camera parameters. Preview and picture sizes and the ISO range are handed out
 * as new objects, and the list getters return copies, so callers cannot change the stored state
 * through returned values.
 */
public abstract class AbstractCameraSettings implements CameraParameters
{  
    /**
     * Copy constructor: it first resets every field to the same defaults the other constructor
     * uses, then overwrites each one from other. Preview and picture sizes, the ISO range and the
     * location are rebuilt as new objects; enum values are shared.
     */
    protected AbstractCameraSettings(final AbstractCameraSettings other)
    {
        meteringAreas = new ArrayList<MeteringArea>();
        focusAreas = new ArrayList<MeteringArea>();
        thumbnailSize = new Size(0,0); 
        torchSources = new ArrayList<LedMode>();
        
        photoFormat = ImageFormat.JPEG;
        sizeLocked = false;
        oisEnabled = false;
        aeLock = false;
        awbLock = false;
        recordingHint = false;

        binningMode = BinningMode.NO_BINNING;

        exposureTime = 0;
        iso = 0;
        whiteBalanceTemperature = 0;
        focusPosition = 0.0;
        mirror = false;
        waterMaskEnabled = false;

        highSpeed = other.highSpeed;
        // The area and torch lists are new ArrayLists that hold the same element objects, so only
        // the lists themselves are separate.
        meteringAreas.addAll(other.meteringAreas);
        focusAreas.addAll(other.focusAreas);
        sizeLocked = other.sizeLocked;
        minFps = other.minFps;
        maxFps = other.maxFps;
        fps = other.fps;
        // Sizes are rebuilt from width and height, and a null size stays null.
        previewSize = other.previewSize != null
                ? new Size(other.previewSize.getWidth(), other.previewSize.getHeight()) : null;
        pictureSize = other.pictureSize != null
                ? new Size(other.pictureSize.getWidth(), other.pictureSize.getHeight()) : null;
        // thumbnailSize is shared as is, not rebuilt like the preview and picture sizes.
        thumbnailSize = other.thumbnailSize;
        photoFormat = other.photoFormat;
        jpegQuality = other.jpegQuality;
        zoom = other.zoom;
        exposureIndex = other.exposureIndex;
        flashMode = other.flashMode;
        focusMode = other.focusMode;
        whiteBalance = other.whiteBalance;
        sceneMode = other.sceneMode;
        colorEffect = other.colorEffect;
        faceDetectionMode = other.faceDetectionMode;
        noiseReductionMode = other.noiseReductionMode;
        captureType = other.captureType;
        faceDetectionLevel = other.faceDetectionLevel;
        oisEnabled = other.oisEnabled;
        recordingHint = other.recordingHint;
        aeLock = other.aeLock;
        awbLock = other.awbLock;
        // Location's copy constructor carries every fix field, unlike setLocation, which keeps
        // only provider, coordinates, altitude and time.
        location = other.location != null ? new Location(other.location) : null;
        torchSources.addAll(other.torchSources);
        binningMode = other.binningMode;
        exposureTimeThreshold = other.exposureTimeThreshold;
        isoRange = other.isoRange != null
                ? new Range<>(other.isoRange.getLower(), other.isoRange.getUpper()) : null;
        hdrIsoThreshold = other.hdrIsoThreshold;
        lowLightIsoThreshold = other.lowLightIsoThreshold;
        exposureTime = other.exposureTime;
        iso = other.iso;
        whiteBalanceTemperature = other.whiteBalanceTemperature;
        focusPosition = other.focusPosition;
        mirror = other.mirror;

        waterMaskEnabled = other.waterMaskEnabled;
    }

    /**
     * highSpeed_ decides which tuning set seeds exposureTimeThreshold, isoRange and
     * hdrIsoThreshold.
     */
    protected AbstractCameraSettings(final boolean highSpeed_)
    {
        meteringAreas = new ArrayList<MeteringArea>();
        focusAreas = new ArrayList<MeteringArea>();
        thumbnailSize = new Size(0,0);
        torchSources = new ArrayList<LedMode>();
        
        // JPEG is the starting photo format for both constructors.
        photoFormat = ImageFormat.JPEG;
        sizeLocked = false;
        oisEnabled = false;
        aeLock = false;
        awbLock = false;
        recordingHint = false;
        binningMode = BinningMode.NO_BINNING;

        exposureTime = 0;
        iso = 0;
        whiteBalanceTemperature = 0;
        focusPosition = 0.0;
        mirror = false;
        waterMaskEnabled = false;

        // initialize parameters that are low light mode specific...
        highSpeed = highSpeed_;
        if (highSpeed)
        {
            // The tuning value is multiplied by 1,000,000 and truncated by the cast: 0.0333 gives
            // 33300.
            exposureTimeThreshold = (long)(TuningParameters.getLowlightExposureRfc() * 1000000);
            isoRange = new Range<>(
                    TuningParameters.getMiniIsoRfc(),
                    TuningParameters.getMaxIsoRfc());
            hdrIsoThreshold = TuningParameters.getRfcTargetIso();
        }
        else
        {
            exposureTimeThreshold = (long)(TuningParameters.getLowlightExposureFfc() * 1000000);
            isoRange = new Range<>(
                    TuningParameters.getMiniIsoFfc(),
                    TuningParameters.getMaxIsoFfc());
            hdrIsoThreshold = TuningParameters.getFfcTargetIso();
        }
        // The fallback ISO does not depend on highSpeed, so both tuning sets share it.
        lowLightIsoThreshold = TuningParameters.getFallbackIso();
        exposureTime = 0;
        iso = 0;
        whiteBalanceTemperature = 0;
        focusPosition = 0.0;
    }

    @Override
    public boolean setPreviewSize(final Size size)
    {
        boolean ok = false;

        // A lock wins over a valid size: the call logs, leaves previewSize unchanged and returns
        // false.
        if (sizeLocked)
        {
            CameraLog.logWarning(TAG, "preview size change already locked");
        }
        else if (size != null)
        {
            // save the preview size...
            previewSize = new Size(size.getWidth(), size.getHeight());

            // applySettings runs only after the new size is stored, so the subclass sees it; null
            // and locked calls never reach it.
            applySettings();
            ok = true;
        }
        else
        {
            CameraLog.logWarning(TAG, "null preview size passed");
        }
        
        return ok;
    }
    
    @Override
    public Size getPreviewSize()
    {
        return previewSize != null 
                ? new Size(previewSize.getWidth(), previewSize.getHeight()) : null;
    }

    @Override
    public void setFpsRange(float minFps, float maxFps)
    {
        // normalize values so that min is <= max
        float fps;
        // Reversed bounds are swapped: setFpsRange(30, 15) stores minFps 15 and maxFps 30.
        if (minFps > maxFps)
        {
            fps = maxFps;
            maxFps = minFps;
            minFps = fps; 
        }
        
        this.minFps = minFps;
        this.maxFps = maxFps;
        // fps -1 marks range mode; only setFps stores a positive single rate, and it pins min and
        // max to that rate.
        this.fps = -1.0f;
    }
    
    @Override
    public void setFps(float fps)
    {
        // Zero, negative and NaN rates all fail this test, log a warning and keep the previous
        // rate and range.
        if (fps > 0.0f)
        {
            this.fps = fps;
            this.minFps = fps;
            this.maxFps = fps;
        }
        else
        {
            CameraLog.logWarning(TAG, "invalid fps passed => " + fps);
        }
    }
    
    @Override
    public Size getPictureSize()
    {        
        return pictureSize != null 
                ? new Size(pictureSize.getWidth(), pictureSize.getHeight()) : null;
    }

    @Override
    public boolean setPictureSize(final Size pictureSize)
    {
        boolean ok = false;

        // Same lock rule as setPreviewSize, but no applySettings call follows, so a new picture
        // size is only stored.
        if (sizeLocked)
        {
            Log.w(TAG, "photo size change already locked");
        }
        else if (pictureSize != null)
        {
            // save the photo size...
            this.pictureSize = new Size(pictureSize.getWidth(), pictureSize.getHeight());

            ok = true;
        }
        else
        {
            CameraLog.logWarning(TAG, "null photo size passed");
        }

        return ok;
    }

    /**
     * Set the format of captured pictures (an ImageFormat value).
     *
     * @param photoFormat picture format, such as ImageFormat.JPEG.
     */
    public void setPhotoFormat(Integer photoFormat)
    {
        // photoFormat is an int field, so a null Integer throws on unboxing.
        this.photoFormat = photoFormat;
    }

    @Override
    public void setWaterMaskEnabled(boolean enabled) 
    {
        this.waterMaskEnabled = enabled;
    }
    
    @Override
    public void setMirror(boolean mirror)
    {
        this.mirror = mirror;
    }

    public boolean isWaterMaskEnabled()
    {
        return waterMaskEnabled;
    }
    
    @Override 
    public Integer getPhotoFormat()
    {
        return photoFormat;
    }

    @Override
    public void setExposureIndex(int index)
    {
        this.exposureIndex = index;
    }

    @Override
    public int getExposureIndex()
    {
        return this.exposureIndex;
    }

    @Override
    public void setAeLock(boolean enabled)
    {
        aeLock = enabled;
    }
   
    @Override
    public void setMeteringAreas(List<MeteringArea> meteringAreas)
    {
        // The list is emptied first, so passing null clears all metering areas rather than keeping
        // the old ones.
        this.meteringAreas.clear();
        if (meteringAreas != null)
        {
            this.meteringAreas.addAll(meteringAreas);
        }
    }

    @Override
    public List<MeteringArea> getMeteringAreas() 
    {
        // return a copy...
        List<MeteringArea> areas = new ArrayList<MeteringArea>(meteringAreas);
        
        return areas;
    }

    @Override
    public void setFocusMode(FocusMode focusMode) 
    {
        // focusMode must not be null, because the debug log calls toString on it before the
        // assignment.
        CameraLog.logDebug(TAG, "setFocusMode: " + focusMode.toString());
        this.focusMode = focusMode;
    }

    @Override
    public FocusMode getFocusMode() 
    {
        return this.focusMode;
    }
      
    @Override
    public void setFocusAreas(List<MeteringArea> focusAreas)
    {
        // Same replace-or-clear rule as setMeteringAreas.
        this.focusAreas.clear();
        if (focusAreas != null)
        {
            this.focusAreas.addAll(focusAreas);
        }
    }

    @Override
    public List<MeteringArea> getFocusAreas() 
    {
        // return a copy...
        List<MeteringArea> areas = new ArrayList<MeteringArea>(focusAreas);
        
        return areas;
    }

    @Override
    public void setSceneMode(SceneMode sceneMode) 
    {
        this.sceneMode = sceneMode;
    }

    @Override
    public SceneMode getSceneMode() 
    {
        return this.sceneMode;
    }

    @Override
    public void setAwbLock(boolean on) 
    {
        this.awbLock = on;
    }

    @Override
    public void setRecordingHint(boolean recordingHint)
    {
        this.recordingHint = recordingHint;
    }
    
    @Override
    public boolean isRecordingHint()
    {
        return recordingHint;
    }
    
    @Override
    public FlashMode getFlashMode()
    {
        return flashMode;
    }

    @Override
    public void setFlashMode(FlashMode mode)
    {
        flashMode = mode;
    }

    @Override
    public WhiteBalance getWhiteBalance()
    {
        return this.whiteBalance;
    }

    @Override
    public void setWhiteBalance(WhiteBalance whiteBalance)
    {
        this.whiteBalance = whiteBalance;
    }

    @Override
    public StabilizationMode getFaceDetectionMode()
    {
        return faceDetectionMode;
    }

    @Override
    public void setFaceDetectionMode(StabilizationMode faceDetectionMode)
    {
        this.faceDetectionMode = faceDetectionMode;
    }

    public int getFaceDetectionLevel()
    {
        return faceDetectionLevel;
    }

    @Override
    public void setMaxFaces(int level) 
    {
        // Levels 1 to 100 are stored; 0, 101 or a negative value is logged and ignored, keeping
        // the previous level.
        if ((level >= 1) && (level <= 100))
        {
            this.faceDetectionLevel = level;
        }
        else
        {
            CameraLog.logWarning(TAG, "invalid face detection level => " + level);
        }
    }
    
    @Override
    public NoiseReductionMode getNoiseReductionMode()
    {
        return noiseReductionMode;
    }

    @Override
    public void setJpegQuality(int jpegQuality)
    {
        // The range 1 to 100 fits in a signed byte, so the cast below never wraps: 100 is stored
        // as 100.
        if ((jpegQuality >= 1) && (jpegQuality <= 100))
        {
            this.jpegQuality = (byte)jpegQuality;
        }
        else
        {
            CameraLog.logWarning(TAG, "invalid jpeg quality passed => " + jpegQuality);
        }
    }

    @Override
    public float getZoom()
    {
        return this.zoom;
    }

    @Override
    public void setZoom(float zoomRatio)
    {
        this.zoom = zoomRatio;
    }

    @Override
    public Rect toSensorRect(Rect source, Rect cropRegion, int orientation)
    {
        // This base version returns null for every input, as toViewRect does.
        return null;
    }

    @Override
    public Rect toViewRect(Rect source, Rect cropRegion, int orientation)
    {
        return null;
    }

    @Override
    public void setLocation(Location location)
    {
        // A location without a provider is treated like null and clears the stored location; only
        // the missing-provider case logs a warning.
        final String provider = (location != null) ? location.getProvider() : null;
        if ((location == null) || (provider == null))
        {
            if ((location != null) && (provider == null))
            {
                CameraLog.logWarning(TAG, "setGpsLocation: no location provider");
            }
            this.location = null;
        }
        else
        {
            // create a new throw away location object and populate using fields
            // from the original location...
            final Location temp = new Location(provider);
            // Only provider, latitude, longitude, altitude and time are carried over; fields such
            // as accuracy or speed keep the new object's defaults.
            temp.setLatitude(location.getLatitude());
            temp.setLongitude(location.getLongitude());
            temp.setAltitude(location.getAltitude());

            // set the time to the time of fix provided by the location, local time otherwise...
            final long time = location.getTime();
            // A fix time of 0 is replaced by the current wall clock, so the stored location always
            // has a nonzero time.
            temp.setTime((time != 0) ? time : System.currentTimeMillis());
            this.location = temp;
        }
    }

    @Override
    public void setOisEnabled(boolean enabled)
    {
        this.oisEnabled = enabled;
    }

    @Override
    public boolean isOpticalStabilization()
    {
        return oisEnabled;
    }

    @Override
    public List<LedMode> getTorchSources()
    {
        // return a copy of the torch sources...
        return new ArrayList<LedMode>(torchSources);
    }

    @Override
    public boolean isBinningMode()
    {
        // Only BINNING counts; NO_BINNING or a null binningMode gives false.
        return binningMode == BinningMode.BINNING;
    }

    @Override
    public long getExposureTimeThreshold()
    {
        return exposureTimeThreshold;
    }

    @Override
    public Range<Integer> getIsoRange()
    {
        // Returns a new Range with the same bounds, or null when no range is set.
        return isoRange != null ? new Range<>(isoRange.getLower(), isoRange.getUpper()) : null;
    }

    @Override
    public int getHdrIsoThreshold()
    {
        return hdrIsoThreshold;
    }

    @Override
    public int getLowLightIsoThreshold()
    {
        return lowLightIsoThreshold;
    }

    @Override
    public void setThumbnailSize(Size thumbnailSize)
    {
        // Stored as given, without the copy the preview and picture size setters make.
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public double getExposureTime()
    {
        return exposureTime;
    }

    @Override
    public void setExposureTime(double exposureTime)
    {
        this.exposureTime = exposureTime;
    }

    @Override
    public int getIso()
    {
        return iso;
    }

    @Override
    public void setIso(int iso)
    {
        this.iso = iso;
    }

    @Override
    public int getWhiteBalanceTemperature()
    {
        return whiteBalanceTemperature;
    }

    @Override
    public void setWhiteBalanceTemperature(int whiteBalanceTemperature)
    {
        this.whiteBalanceTemperature = whiteBalanceTemperature;
    }

    @Override
    public double getFocusPosition()
    {
        return focusPosition;
    }

    @Override
    public void setFocusPosition(double focusPosition)
    {
        this.focusPosition = focusPosition;
    }

    /**
     * Apply changes to the configuration settings.
     */
    protected abstract void applySettings();

    private static final String TAG = "ACSET";

    // =============================================================
    // data members with fields common to all the camera data...
    // =============================================================
    protected boolean highSpeed;

    /**
     * minFps, maxFps and fps are all equal after setFps; after setFpsRange, fps is -1.
     */
    protected float minFps;
    protected float maxFps;
    protected float fps;
    
    protected final List<MeteringArea> meteringAreas;
    protected final List<MeteringArea> focusAreas;
    
    /**
     * When true, setPreviewSize and setPictureSize refuse changes; in this class only the
     * constructors assign it.
     */
    protected boolean sizeLocked;
    
    protected Size previewSize;

    protected Size pictureSize;
    
    protected Size thumbnailSize;
    
    protected int photoFormat;
    
    protected int exposureIndex;
    
    protected boolean aeLock;
    
    protected boolean oisEnabled;
    
    protected boolean awbLock;
    
    protected boolean waterMaskEnabled;
    
    protected FocusMode focusMode;
    
    protected SceneMode sceneMode;

    protected boolean recordingHint;
    
    protected FlashMode flashMode;
    
    protected WhiteBalance whiteBalance;

    protected ColorEffect colorEffect;
    
    protected StabilizationMode faceDetectionMode;
    
    protected NoiseReductionMode noiseReductionMode;
    
    protected CaptureRequestType captureType;

    /**
     * Kept as a byte; setJpegQuality stores only values from 1 to 100.
     */
    protected byte jpegQuality;

    protected float zoom;
    
    /**
     * Starts at 0; after construction only setMaxFaces writes it, and only with values from 1 to
     * 100.
     */
    protected int faceDetectionLevel;

    /**
     * Holds the reduced copy built by setLocation, or null.
     */
    protected Location location;

    protected final List<LedMode> torchSources;

    /**
     * Starts as NO_BINNING in both constructors; isBinningMode tests it.
     */
    protected BinningMode binningMode;

    // camera properties...
    protected long exposureTimeThreshold;
    /**
     * Seeded from the tuning set that highSpeed selects; getIsoRange hands out copies.
     */
    protected Range<Integer> isoRange;
    protected int hdrIsoThreshold;
    protected int lowLightIsoThreshold;
    /**
     * Manual exposure time, ISO, white balance temperature and focus position all start at 0 and
     * are stored as passed, with no range check.
     */
    protected double exposureTime;
    protected int iso;
    protected int whiteBalanceTemperature;
    protected double focusPosition;
    protected boolean mirror;
}
