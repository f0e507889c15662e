/*
 * Turns one captured JPEG into a saved image and a MediaStore entry. prepare() reads the EXIF once
 * through loadExif, which also writes location, orientation, exposure, manual-mode and media-type
 * tags. If a RenderScriptEffect is set, prepare() filters the thumbnail and the full image, then
 * re-encodes through the configured encoder, falling back to the Morpho engine. A caller-supplied
 * HwJpegEncoder is reference-counted from setEncoder until prepare() finishes. saveData writes the
 * bytes and any EXIF to a content URI, and buildUri inserts the MediaStore row and then calls
 * reset(), which drops the data.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Size;

import com.garrobex.camera.application.effect.RenderScriptEffect;
import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.ui.cameraroll.metadata.CameraRollMetadata;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.HwJpegEncoder;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;
import com.garrobex.camera.util.PerfEvent;
import com.garrobex.camera.util.PerfTracker;
import com.garrobex.camera.util.exif.ExifData;
import com.garrobex.camera.util.exif.ExifTag;
import com.garrobex.camera.util.exif.MediaTypeMapper;
import com.garrobex.camera.util.exif.Rational2;
import com.garrobex.morpho.ImageDataFormat;
import com.garrobex.morpho.MorphoImageData;
import com.garrobex.morpho.MorphoJpegEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class JpegCapture extends ImageCapture {

    /**
     * Created lazily by loadExif and cleared by reset(); while it is null, writeData writes the
     * raw bytes and putDimensions falls back to the width, height and orientation fields.
     */
    protected ExifData exifData;
    /**
     * After prepare() applies an effect, this holds the re-encoded JPEG in place of the camera
     * bytes.
     */
    byte[] data;                // raw or compressed data
    /**
     * Shared encoder; setEncoder adds a reference for this capture and prepare() removes it, so
     * the two calls must come in that order.
     */
    HwJpegEncoder hwEncoder;

    /**
     * Either set before prepare() or taken from the EXIF thumbnail; it fixes the size of the
     * thumbnail rebuilt from a filtered full image.
     */
    protected Size thumbnailSize;
    /**
     * Rotation in degrees: it goes into the EXIF orientation tag and, with no EXIF, decides
     * whether width and height swap.
     */
    protected int orientation;
    protected JpegEncoder encoderType = JpegEncoder.getDefault();
    protected CameraCapabilities.FlashMode exposureMode = CameraCapabilities.FlashMode.AUTO;

    /**
     * Fixed at construction from the data length; later re-encoding does not update it.
     */
    private long estimatedSize;
    private JpegQuality quality;
    private boolean exifEnabled = true;
    private boolean effectsEnabled = true;
    private static final String TAG = "JPGCAP";
    // Initial Morpho output buffer size; a full buffer is retried once with twice this size
    private static final int ENC_BUFF_SIZE_INC_FACTOR = (15 * 1024 * 1024);
    /**
     * When true, both the EXIF user comment and the MediaStore column carry the fixed media type 3
     * instead of the one mapped from getMediaType().
     */
    private boolean fixedMediaType = false;
    /**
     * Capture settings written into the EXIF over the camera's own values: ISO (0 for none), the
     * sensitivity reported for the frame, exposure time in ms (0 for none) and manual mode.
     */
    int isoValue;
    int savedIsoValue;
    double exposureTime;
    boolean manualMode;

    /**
     * Local signal inside encodeWithMorphoEngine: it is thrown for any non-zero engine return and
     * caught there. Its message shows the code in hex, so a response of 255 reads "ff".
     */
    class MorphoException extends RuntimeException {
        public MorphoException(String description, int response) {
            super("Morpho error in " + description +
                    " error: " + Integer.toHexString(response));
        }
    }


    JpegCapture() {
    }

    /**
     * The estimate adds 65535 bytes of headroom to the raw length, so 3,000,000 bytes of data give
     * 3,065,535; null data gives 0.
     */
    public JpegCapture(byte[] data) {
        this.data = data;

        estimatedSize = 0;
        if (this.data != null) {
            estimatedSize = this.data.length + 65535;
        }
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.IMAGE_JPG;
    }

    public void setQuality(JpegQuality quality) {
        this.quality = quality;
    }

    public void disableExifEnabled() {
        exifEnabled = false;
    }

    public void disableEffects() {
        effectsEnabled = false;
    }

    /**
     * A null hwEncoder is allowed: no reference is taken, and hardware encoding then returns null
     * and falls back to Morpho.
     */
    public void setEncoder(JpegEncoder encoderType, HwJpegEncoder hwEncoder) {
        this.encoderType = encoderType;
        this.hwEncoder = hwEncoder;
        if(this.hwEncoder != null) {
            this.hwEncoder.addReference(this);
        }
    }

    /**
     * A null iso is stored as 0, which applyExposure treats as "no ISO override".
     */
    public void setExposureInfo(Integer iso, int sensitivity, double exposureTime) {
        this.isoValue = iso != null ? iso : 0;
        this.savedIsoValue = sensitivity;
        this.exposureTime = exposureTime;
    }

    public void setManualWhiteBalance(boolean manualMode) {
        this.manualMode = manualMode;
    }

    public void setExposureMode(CameraCapabilities.FlashMode exposureMode) {
        this.exposureMode = exposureMode;
    }

    /**
     * Writes the user's exposure settings over the camera's EXIF values, so it must run after
     * readExif. With an ISO set, it always marks the exposure program as manual. Without one, only
     * a positive exposure time does that, and the sensitivity reported for the frame is then used
     * as the ISO.
     */
    void applyExposure() {
        long numerator = 0;
        long denominator = 0;

        // Express the exposure time as a reduced fraction
        if (this.exposureTime > 0) {
            numerator = (long) (1000 * this.exposureTime);
            denominator = 1000000;
            long gcd = MathUtils.gcd(numerator,denominator);
            // The gcd check keeps the division away from zero when the exposure time rounds down
            // to 0 microseconds.
            if(gcd > 0)
            {
                numerator /= gcd;
                denominator /= gcd;
            }
        }
        if (this.isoValue > 0) {
            Logger.noOpLog(TAG, "IsoValueOverwritten - Original Value:" + exifData.getTagInt(ExifData.ISO_SPEED_RATINGS) + " New value:" + this.isoValue);
            exifData.setTagValue(ExifData.ISO_SPEED_RATINGS, (short) this.isoValue);
            exifData.setTagValue(ExifData.EXPOSURE_PROGRAM, ExifData.ExposureProgram.MANUAL_EXPOSURE.getValue());
            if (this.exposureTime > 0) {
                Logger.noOpLog(TAG, "ExposureTimeValueOverwritten - Original Value:" + exifData.getTagInt(ExifData.EXPOSURE_TIME) + " New value:" + this.exposureTime);
                exifData.setTagValue(ExifData.EXPOSURE_TIME, new Rational2((long) numerator, denominator));
                exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 1);
            } else {
                exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 3);
            }
        } else {
            if (this.exposureTime > 0) {
                Logger.noOpLog(TAG, "ExposureTimeValueOverwritten - Original Value:" + exifData.getTagInt(ExifData.EXPOSURE_TIME) + " New value:" + this.exposureTime);
                exifData.setTagValue(ExifData.EXPOSURE_TIME, new Rational2((long) numerator, denominator));
                exifData.setTagValue(ExifData.EXPOSURE_PROGRAM, ExifData.ExposureProgram.MANUAL_EXPOSURE.getValue());

                // When isoValue is 0 but savedIsoValue is set, savedIsoValue is
                // used as the ISO.
                if (this.isoValue > 0) {
                    exifData.setTagValue(ExifData.ISO_SPEED_RATINGS, (short) this.isoValue);
                    Logger.noOpLog(TAG, "IsoValueOverwritten - Original Value:" + exifData.getTagInt(ExifData.ISO_SPEED_RATINGS) + " New value:" + this.isoValue);
                    exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 1);
                } else if (this.isoValue == 0 && this.savedIsoValue != 0) {
                    exifData.setTagValue(ExifData.ISO_SPEED_RATINGS, (short) this.savedIsoValue);
                    Logger.noOpLog(TAG, "IsoValueOverwritten - Original Value:" + exifData.getTagInt(ExifData.ISO_SPEED_RATINGS) + " New value:" + this.savedIsoValue);
                    exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 4);
                } else {
                    exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 1);
                }
            } else {
                // With neither ISO nor exposure time set, the bias is written as the rational 0/0.
                exifData.setTagValue(ExifData.SENSITIVITY_TYPE, (short) 2);
                exifData.setTagValue(ExifData.EXPOSURE_BIAS_VALUE, new Rational2(0, 0));
            }
        }
    }

    void applyManualMode() {
        if (this.manualMode) {
            exifData.setTagValue(ExifData.EXPOSURE_MODE, ((short) ExifData.ExposureMode.MANUAL.getValue()));
        }
    }

    /**
     * Falls back to the JpegQuality default when setQuality was never called; every encoder path
     * reads its quality from here.
     */
    public int getQuality() {
        int hwEncoderQuality = JpegQuality.getDefault().getValue();
        if (this.quality != null) {
            hwEncoderQuality = this.quality.getValue();
        }
        return hwEncoderQuality;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Prepares the JPEG for saving and extracts the thumbnail
     * if required.
     *
     * @return always true
     */

    @Override
    protected boolean prepare() throws PrepareException {
        // With null data, nothing is prepared, but the encoder reference is still released below.
        if (data != null) {
            Logger.verbose(TAG, "preparedata");

            // With EXIF disabled, exifData stays null unless loaded earlier, so the thumbnail
            // steps below find nothing and writeData emits the bytes as they are.
            if (this.exifEnabled) {
                try {
                    loadExif(this.data);
                } catch (PrepareException e) {
                    // The encoder reference is released before rethrowing, because the release at
                    // the end of the method is skipped on this path.
                    if (this.hwEncoder != null) {
                        this.hwEncoder.removeReference(this);
                    }
                    throw e;
                }
            }

            // Only trigger the callback for the new thumbnail if effects are enabled.  Otherwise,
            // the normal handling will do the job.
            if (effect instanceof RenderScriptEffect) {
                boolean useExisting = false;

                Bitmap thumbnail = null;
                if (this.effectsEnabled) {
                    // The fast path filters the small EXIF thumbnail first and stores it back at
                    // quality 70. Its size is recorded so that a thumbnail rebuilt later keeps the
                    // same dimensions.
                    if (exifData != null && exifData.hasThumbnail()) {
                        thumbnail = exifData.getThumbnail();
                        if (thumbnail != null) {
                            thumbnailSize = new Size(
                                    thumbnail.getWidth(),
                                    thumbnail.getHeight());

                            thumbnail = effect.filter(thumbnail);
                            if (thumbnail != null) {
                                // Without metadata support, the filtered thumbnail is reported at
                                // once. With it, the report waits until the full image has been
                                // filtered, below.
                                if (!DeviceCapabilities.isMetadataSupported()) {
                                    notifyBitmapReady(thumbnail);
                                }
                                exifData.setThumbnail(thumbnail, 70);
                                useExisting = true;
                            }
                        }
                    }
                }

                // Filtering runs on the current JPEG bytes and returns a decoded bitmap, or null
                // when it can't.
                Bitmap original = effect.filterBytes(data);
                if(DeviceCapabilities.isMetadataSupported() && thumbnail != null) {
                    notifyBitmapReady(thumbnail);
                }

                if (original != null) {
                    if (this.effectsEnabled) {
                        // When no existing thumbnail could be filtered, one is cut from the
                        // filtered full image by ThumbnailUtils, which scales and centre-crops to
                        // thumbnailSize.
                        if (!useExisting && exifData != null) {
                            if (thumbnailSize == null && exifData.hasThumbnail()) {
                                Bitmap bitmap = exifData.getThumbnail();
                                thumbnailSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                            }
                            if (thumbnailSize != null) {
                                Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(original, thumbnailSize.getWidth(), thumbnailSize.getHeight());
                                if (scaledBitmap != null) {
                                    notifyBitmapReady(scaledBitmap);
                                }
                                exifData.setThumbnail(scaledBitmap, 70);
                            }
                        }
                    }

                    // An OutOfMemoryError while encoding is logged, and the unfiltered data is
                    // kept.
                    try {
                        //encode with the same encoder as configured.
                        byte[] encoded = encodeBitmap(original,this.encoderType);
                        if (encoded != null) {
                            this.data = encoded;
                        }
                        
                    } catch (OutOfMemoryError e) {
                        Logger.error(TAG, "Can't apply effect: " + e.getLocalizedMessage());
                    }
                } else if (this.effectsEnabled) {
                    useExifThumbnail();
                }
            } else if (this.effectsEnabled ) {
                useExifThumbnail();
            }

            Logger.verbose(TAG, "preparedata done");
        }

        if (this.hwEncoder != null) {
            this.hwEncoder.removeReference(this);
        }
        return true;
    }

    /**
     * Encode the supplied bitmap with the specified encoding
     *
     * @param original    bitmap to encode
     * @param encoderType encoder to use
     * @return the encoded JPEG, or the current data if the bitmap is null
     */
    protected byte[] encodeBitmap(Bitmap original,JpegEncoder encoderType) {

        // Defaults to the current data, so a null bitmap returns the bytes unchanged.
        byte[] encoded = this.data;
        PerfTracker.startCounter(PerfEvent.JPEG_ENCODING);
        if (original != null) {
            switch (encoderType) {
                case ANDROID_SW_JPEG_ENCODER:
                    encoded = encodeWithAndroid(original);
                    break;
                // Hardware returns null when no encoder was set, its library isn't loaded, or both
                // it and its own fallback fail; Morpho then encodes from the bitmap.
                case QC_HW_JPEG_ENCODER:
                    encoded = encodeWithHwEncoder(original);
                    if (encoded == null) {
                        encoded = encodeBitmapWithMorpho(original);
                    }
                    break;
                // Any encoder type other than the two above goes straight to Morpho.
                default:
                    encoded = encodeBitmapWithMorpho(original);
                    break;
            }
        }
        PerfTracker.logRuntime(PerfEvent.JPEG_ENCODING, "JPEG ENCODING");
        return encoded;
    }

    /**
     * Synchronous encode of single bitmap buffer
     * @param original bitmap to encode
     * @return the encoded JPEG, or null on failure
     */
    private byte[] encodeBitmapWithMorpho(Bitmap original)
    {
        Logger.verbose(TAG, "encodeWithMorpho");

        ByteBuffer pixelBuffer;
        byte[] encoded = null;

        try {
            // The direct buffer is sized exactly to the bitmap; flip() rewinds it so the engine
            // reads from the first pixel. An OutOfMemoryError here returns null.
            pixelBuffer = ByteBuffer.allocateDirect(original.getByteCount());
            original.copyPixelsToBuffer(pixelBuffer);
            pixelBuffer.flip();

        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "encodeWithMorpho oom: " + e.getLocalizedMessage());
            return encoded;
        }

        String bufferPixelFormat = getFormatName(original.getConfig());
        // Bitmap configs with no matching Morpho format give a null name, and the method then
        // returns null without encoding.
        if (bufferPixelFormat != null)
        {
            MorphoImageData inputData = new MorphoImageData(
                    original.getWidth(),
                    original.getHeight(),
                    bufferPixelFormat,
                    pixelBuffer, 0);

            encoded = encodeWithMorphoEngine(inputData);
            inputData.close();
        }
        return encoded;
    }


    private byte[] encodeWithHwEncoder(Bitmap original) {
        Logger.verbose(TAG, "encodeWithHwEncoder Bmp");
        byte[] encoded = null;

        if (this.hwEncoder != null) {
            if (HwJpegEncoder.isLibraryLoaded()) {
                int width = original.getWidth();
                int height = original.getHeight();

                // The bitmap is converted to a YUV buffer once. If the hardware encode fails, the
                // same buffer is handed to Morpho as a semi-planar image of the same size.
                ByteBuffer imageBuffer = this.hwEncoder.convertBitmapToYuv(original);
                encoded = this.hwEncoder.encodeJpeg(imageBuffer, width, height, getQuality());
                if (encoded == null) {
                    if (encoded == null && imageBuffer != null) {
                        //fallback to encode with Morpho
                        final MorphoImageData nv21Image =
                                new MorphoImageData(width, height,
                                        ImageDataFormat.YVU420_SEMIPLANAR.name(),
                                        imageBuffer, 0);
                        encoded = encodeWithMorphoEngine(nv21Image);
                        nv21Image.close();
                    } else {
                        Logger.error(TAG, "Failed to encode image!");
                    }
                }
            }

        }
        return encoded;
    }
    /**
     * Encodes an image that is already in Morpho form, using the hardware encoder only. It returns
     * null when no encoder is set or its library isn't loaded, and leaves any fallback to the
     * caller.
     */
    protected byte[] encodeDataWithHwEncoder(MorphoImageData nv21Image){
            Logger.verbose(TAG, "encodeWithHwEncoder");
            byte[] encoded = null;
            if(this.hwEncoder != null)
            {
                if(HwJpegEncoder.isLibraryLoaded()) {
                    int width = nv21Image.getWidth();
                    int height = nv21Image.getHeight();
                    encoded = this.hwEncoder.encodeJpeg(nv21Image, width, height, getQuality());

                }
            }
            return encoded;
    }

    /**
     * Maps only ARGB_8888 and RGB_565; every other config is logged and yields null.
     */
    private String getFormatName(Bitmap.Config config) {
        String bufferPixelFormat = null;    // unknown

        switch (config) {
            case ARGB_8888: {
                bufferPixelFormat = ImageDataFormat.RGBA8888.name();
                break;
            }
            case RGB_565: {
                bufferPixelFormat = ImageDataFormat.RGB565.name();
                break;
            }
            case ALPHA_8:
            case ARGB_4444:
            default: {
                Logger.warn(TAG, "unsupported bitmap format: " + config);
                break;
            }
        }
        return bufferPixelFormat;
    }

    private byte[] encodeWithAndroid(Bitmap original){
        Logger.verbose(TAG, "encodeWithAndroid");
        byte[] encoded = null;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Uses the platform encoder at the configured quality. Running out of memory yields
            // null rather than an exception.
            original.compress(android.graphics.Bitmap.CompressFormat.JPEG, getQuality(), stream);
            encoded = stream.toByteArray();
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "Can't apply effect: " + e.getLocalizedMessage());
        }
        return encoded;
    }
    /**
     * Loads the exif from the data. Note that this sets
     * exifData on the object.
     *
     * @param imageData JPEG data to read the exif from
     */
    void loadExif(byte[] imageData) {
        // Runs only once per capture: a second call, for example from prepare() after
        // prepareExifThumbnail(), keeps the tags already written.
        if (this.exifData == null) {

            this.exifData = new ExifData();

            if (imageData != null) {
                try {
                    this.exifData.readExif(imageData);
                } catch (IOException e) {
                    // Only IOException stops preparation. Any other read failure is logged, and
                    // the code continues with an empty ExifData that still receives the tags
                    // below.
                    throw new PrepareException(e.getMessage());
                } catch (Exception e) {
                    // Other EXIF read failures are logged and do not stop saving
                    Logger.error(TAG, "unexpected error reading exif: " +
                            e.getMessage());
                }
            }

            // Put the location in just so it is in the Exif currently
            this.exifData.setLocation(this.location);

            // Put the orientation in the jpeg.
            if (this.orientation != 0
                    && (getMediaType() != CaptureMode.HDR)
                    && (getMediaType() != CaptureMode.LOW_LIGHT)) {
                ExifTag tag = this.exifData.createTag(
                        com.garrobex.camera.util.exif.ExifData.ORIENTATION,
                        Short.valueOf(ExifData.ExifRotation.fromOrientation(this.orientation).getValue()));
                this.exifData.addTag(tag);
            }

            // In AUTO mode, the auto-mode bit is OR-ed into the existing flags, so any other bits
            // the camera set are kept.
            if (exposureMode == CameraCapabilities.FlashMode.AUTO) {
                int value = exifData.getTagInt(ExifData.AUTO_EXPOSURE_FLAGS);
                exifData.replaceTagValue(ExifData.AUTO_EXPOSURE_FLAGS, (short) (value | ExifData.AutoExposureFlags.MODE_AUTO_MODE.getValue()));
            }

            // These run last, so the user's settings overwrite values read from the camera's EXIF.
            applyExposure();
            applyManualMode();
            applyMediaMetadata();
        }
    }

    public void setFixedMediaType(boolean fixedMediaType) {
        this.fixedMediaType = fixedMediaType;
    }

    protected void applyMediaMetadata() {
        // The user comment is written only where metadata is supported, matching putMediaType in
        // buildUri.
        if (DeviceCapabilities.isMetadataSupported()) {
            exifData.setTagValue(ExifData.USER_COMMENT, buildMediaMetadata());
        }
    }
    /**
     * Builds the EXIF user-comment payload: a single "gapp_media_type" entry serialized by
     * CameraRollMetadata.
     */
    protected String buildMediaMetadata() {
        // Media type metadata stored in the EXIF user comment
        Map<String, Object> metadata = new HashMap<>();
        if(fixedMediaType) {
            metadata.put("gapp_media_type", 3);
        } else {
            metadata.put("gapp_media_type",
                    MediaTypeMapper.toMediaType(getMediaType()));
        }
        return CameraRollMetadata.serialize(metadata);
    }
    /**
     * Returns true only when the EXIF holds a decodable thumbnail, which is then reported to
     * listeners.
     */
    private boolean useExifThumbnail() {
        if (exifData != null && exifData.hasThumbnail()) {
            Bitmap existingBitmap = exifData.getThumbnail();
            if (existingBitmap != null) {
                notifyBitmapReady(existingBitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the exif and reports its thumbnail when no effect is applied.
     *
     * @return true if the exif thumbnail was reported
     **/

    public boolean prepareExifThumbnail() {
        boolean returnVal = false;

        // Loads the EXIF early so a preview thumbnail can be shown before prepare(). Because
        // loadExif runs only once, prepare() reuses these tags. No thumbnail is reported when a
        // RenderScriptEffect will replace it, and a failed EXIF read simply returns false.
        if (this.exifEnabled && this.effectsEnabled && this.data != null) {
            try {
                loadExif(this.data);
                if (!(effect instanceof RenderScriptEffect)) {
                    returnVal = useExifThumbnail();
                }
            } catch (PrepareException e) {
                // Nothing to do.
            }
        }
        return returnVal;
    }

    /**
     * Writes the capture directly to stream
     *
     * @param os open output stream to write to
     * @throws SaveException if data is null
     * @throws IOException   if there's a failure writing the jpeg
     */
    @Override
    protected void writeData(OutputStream os)
            throws SaveException, IOException {
        // buildUri calls reset(), which nulls the data, so writing has to happen before buildUri.
        if (this.data == null) {
            throw new SaveException("nothing to save, null data");
        }

        // With exif data loaded, it is written together with the image data
        if (this.exifData != null) {
            // ExifData writes the image bytes together with its own EXIF block, so the tags set in
            // loadExif reach the file.
            this.exifData.writeTo(this.data, os);
        } else {
            os.write(this.data);
        }
    }

    @Override
    protected boolean saveData(
            Uri imageUri,
            ContentResolver resolver) throws
            SaveException, IOException {
        Logger.verbose(TAG, "saveDataInternal");
        boolean finished = false;
        // The stream is closed by try-with-resources even when writing fails. Any failure is
        // logged and rethrown, so true is the only value returned.
        try {
            try (OutputStream os = resolver.openOutputStream(imageUri)) {
                writeData(os);
                finished = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, String.format("saveDataInternal failed: %s", e.getLocalizedMessage()));
            throw e;
        }

        Logger.verbose(TAG, "saveDataInternal done");
        return finished;
    }

    protected byte[] encodeWithMorphoEngine(MorphoImageData imageData)
    {
        Logger.verbose(TAG, "encodeWithMorpho");

        final int imageWidth = imageData.getWidth();
        final int imageHeight = imageData.getHeight();
        byte[] encoded = null;
        int errorCode = 0;
        MorphoJpegEngine morphoJpegEngine = null;
        // Starts at 15 MiB, the same as ENC_BUFF_SIZE_INC_FACTOR, so the retry below can grow it
        // once.
        int outputDataSize = 1024 * 1024 * 15;
        ByteBuffer outputBuffer = null;
        boolean success = false;
        // set when the output buffer was full and a bigger one can be tried
        boolean retry = false;
        // Each pass builds a new engine and releases it in finally, so a retry never reuses a
        // half-configured engine.
        do {
            try {
                String fmt = imageData.getFormat();
                // With a hardware encoder, the engine works in a buffer from that encoder, sized
                // by getBufferSize. Otherwise the engine is given the dimensions directly.
                if(hwEncoder!= null) {
                    int buffSize = MorphoJpegEngine.getBufferSize(fmt,imageWidth,imageHeight,128);
                    ByteBuffer buff = hwEncoder.allocateJpegBuffer(buffSize);
                    morphoJpegEngine = new MorphoJpegEngine(fmt ,128, buff);
                }else{
                    morphoJpegEngine = new MorphoJpegEngine(
                            fmt,
                            imageWidth, imageHeight, 128);

                }
                //Set mode to encode
                errorCode = morphoJpegEngine.setFunction(128);
                if (errorCode != 0) {
                    throw new MorphoException("setFunction", errorCode);
                }

                // Specify encode params
                errorCode = morphoJpegEngine.setEncodeParams(
                        8,
                        8,
                        3,
                        getQuality());


                if (errorCode != 0) {
                    throw new MorphoException("setEncodeParams", errorCode);
                }

                //set orientation
                morphoJpegEngine.setExifOrientation(getOrientation());

                //set time tags (36867: DateTimeOriginal, 306: DateTime)
                String dateTime = DateFormat.format("yyyy:MM:dd kk:mm:ss", getTimestamp()).toString();
                errorCode = morphoJpegEngine.setExifString(36867, dateTime);
                if (errorCode != 0) {
                    throw new MorphoException("set EXIF_TAG_DATE_TIME_ORIGINAL", errorCode);
                }
                errorCode = morphoJpegEngine.setExifString(306, dateTime);
                if (errorCode != 0) {
                    throw new MorphoException("set EXIF_TAG_DATE_TIME", errorCode);
                }

                // Set image data buffer
                errorCode = morphoJpegEngine.setInputImage(imageData);
                if (errorCode != 0) {
                    throw new MorphoException("setInputImage", errorCode);
                }

                // A failed allocation is turned into an error code, so it is logged and goes
                // through the same MorphoException path as engine errors.
                try {
                    // Create output buffer
                    outputBuffer = ByteBuffer.allocateDirect(outputDataSize);

                    // Set output buffer
                    errorCode = morphoJpegEngine.setOutputData(outputBuffer);
                } catch (OutOfMemoryError e) {
                    errorCode = -2147483644;
                    Logger.error(TAG, "encodeWithMorpho oom: " + e.getLocalizedMessage());
                }

                if (errorCode != 0) {
                    throw new MorphoException("setOutputData", errorCode);
                }
                // Start
                errorCode = morphoJpegEngine.start();
                if (errorCode != 0) {
                    throw new MorphoException("start", errorCode);
                }

                // Process
                errorCode = morphoJpegEngine.process();
                if (errorCode != 0) {
                    throw new MorphoException("process", errorCode);
                }
                // Read output
                outputBuffer.limit(morphoJpegEngine.getOutputSize());

                try {
                    encoded = new byte[outputBuffer.limit()];
                    outputBuffer.get(encoded);

                    success = true;
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "encodeWithMorpho oom:" + e.getLocalizedMessage());
                }


            } catch (MorphoException e) {
                retry = false;
                // Only this code triggers a retry. On the first failure, 15 MiB is less than 30
                // MiB, so retry becomes true and the size becomes 30 MiB. A second failure finds
                // 30 MiB not less than 30 MiB and stops, returning null.
                if (errorCode == -2147483640) {
                    // retry one more time with bigger buffer
                    retry = outputDataSize < (ENC_BUFF_SIZE_INC_FACTOR * 2);
                    outputDataSize = (ENC_BUFF_SIZE_INC_FACTOR * 2);
                }
                Logger.error(TAG, e.getMessage());
            } finally {
                // stop() and release() run after every attempt, successful or not. Their failures
                // are only logged.
                if (morphoJpegEngine != null) {
                    int stopCode = morphoJpegEngine.stop();
                    if (stopCode != 0) {
                        Logger.error(TAG, "stop failure=" + Integer.toHexString(stopCode));
                    }
                    int releaseCode = morphoJpegEngine.release();
                    if (releaseCode != 0) {
                        Logger.error(TAG, "release failure=" + Integer.toHexString(releaseCode));
                    }
                }
            }
        } while (!success && retry);
        return encoded;
    }


    /**
     * Frees the image and EXIF for collection; an explicit GC runs when captureIndex is 0, 10, 20
     * and so on.
     */
    public void reset() {
        data = null;
        exifData = null;

        // perform compulsory gc every 10th time
        if (captureIndex % 10 == 0) {
            Runtime.getRuntime().gc();
        }
    }

    @Override
    public long getEstimatedSize() {
        return this.estimatedSize;
    }

    @Override
    public long getPaddingSize() {
        return 0;
    }

    @Override
    public long getTotalSize() {

        // Returns 0 without an effect. With one, it adds the effect's duration and, if a hardware
        // encoder is set, that encoder's size estimate for the capture's width and height.
        long total = 0;
        if (effect != null) {
            total = effect.getDuration();
            if(hwEncoder!=null)
            {
                total += hwEncoder.getEstimatedSize(true, width, height);
            }
        }
        return total;
    }

    @Override
    public long getDataSize() {
        return data != null ? data.length : 0;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Failures while inserting are logged, not thrown, and give a null result. reset() runs in
     * every case, so data and EXIF are gone once this returns.
     */
    @Override
    public Uri buildUri(ContentResolver resolver) {
        Logger.noOpLog(TAG, "Start inserting the Image");
        Uri savedUri = null;
        Uri insertUri = getUri();

        if (insertUri != null) {
            ContentValues values = new ContentValues(6);

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, getTimestamp().getTime());
            values.put(MediaStore.Images.ImageColumns.DATA, getFilePath());
            putDimensions(values);
            if(DeviceCapabilities.isMetadataSupported()){
                putMediaType(values);
            }

            if (this.location != null) {
                values.put(MediaStore.Images.Media.LATITUDE, this.location.getLatitude());
                values.put(MediaStore.Images.Media.LONGITUDE, this.location.getLongitude());
            }

            try {
                savedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Logger.noOpLog(TAG, "Inserting image completed. uri:" + savedUri);
                // A null insert result is taken to mean a row already exists for the file path,
                // which is then looked up.
                if (savedUri == null) {
                    Logger.error(TAG, "insertUri is NULL. savedUri is " + insertUri);
                    savedUri = findExistingUri(resolver, insertUri.getPath());

                }
            } catch (Throwable ex) {
                Logger.error(TAG, "Failed to write MediaStore" + ex);
            }
        }
        this.reset();

        return savedUri;
    }

    protected void putDimensions(ContentValues values){
        // EXIF values take priority: the orientation tag is converted back to a rotation, and the
        // pixel dimensions are read from the EXIF.
        if (this.exifData != null) {

            values.put(MediaStore.Images.ImageColumns.ORIENTATION, ExifData.ExifRotation.fromExif(this.exifData.getTagInt(com.garrobex.camera.util.exif.ExifData.ORIENTATION)));
            values.put(MediaStore.Images.ImageColumns.HEIGHT, this.exifData.getDimension(com.garrobex.camera.util.exif.ExifData.PIXEL_Y_DIMENSION, 2));
            values.put(MediaStore.Images.ImageColumns.WIDTH, this.exifData.getDimension(com.garrobex.camera.util.exif.ExifData.PIXEL_X_DIMENSION, 2));

        } else {
            // any rotation of 90 or 270 degrees will cause the width / height
            // to be swapped
            if ((this.orientation % 180) == 0) {
                values.put(MediaStore.Images.ImageColumns.HEIGHT, this.height);
                values.put(MediaStore.Images.ImageColumns.WIDTH, this.width);
            } else {
                values.put(MediaStore.Images.ImageColumns.HEIGHT, this.width);
                values.put(MediaStore.Images.ImageColumns.WIDTH, this.height);
            }
        }
    }
    protected void putMediaType(ContentValues values){
        // With a fixed media type the image is stored as a plain JPEG
        if(fixedMediaType) {
            values.put("gapp_media_type",
                    Integer.valueOf(3));
        }else{
            values.put("gapp_media_type",
                    Integer.valueOf(MediaTypeMapper.toMediaType(
                            getMediaType())));
        }
    }

    /**
     * Looks up an existing MediaStore entry for the given file path.
     *
     * @param contentResolver used to get cursor
     * @param givenDataPath   used for DATA query
     **/

    private Uri findExistingUri(ContentResolver contentResolver, String givenDataPath) {
        Uri existingUri = null;
        // Queries only the _ID of rows whose DATA column equals the path, and uses the first
        // match. An empty result or a null cursor gives null, and the cursor is closed after
        // reading.
        Cursor getIdCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{givenDataPath}, null);

        if (getIdCursor != null) {
            if (getIdCursor.moveToFirst()) {
                int columnIndex = getIdCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int existingImageId = getIdCursor.getInt(columnIndex);
                existingUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + existingImageId);
                Logger.error(TAG, "Already exist in MediaStore:" + existingUri);
            }
            getIdCursor.close();
        }

        return existingUri;
    }

}
