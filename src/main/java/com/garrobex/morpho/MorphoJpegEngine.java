/*
 * Wraps a native JPEG library behind a Java object that holds a native handle and the direct
 * working buffer that handle was initialized with. A constructor either sizes and allocates that
 * buffer or takes one from the caller, creates the handle, and applies the function code and image
 * format. The setters then pass parameters, EXIF values, input and output targets to the handle,
 * and start, process, stop and release drive the work. Every instance method forwards the shared
 * handle in mNative to one native call and returns its int status unchanged, apart from small
 * conversions for quality, orientation, rectangles and sizes. The class itself never checks that
 * calls arrive in any particular order.
 */
package com.garrobex.morpho;

import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;

/**
 * Class used to perform JPEG processing
 */
public class MorphoJpegEngine {
    private static final String TAG = "MJE";

    /**
     * Function codes passed as the function argument to the constructors, setFunction and
     * getBufferSize. The values from FUNCTION_DECODE to FUNCTION_ENCODE_WMAP_EXIF are distinct
     * powers of two.
     */
    public static final int FUNCTION_DECODE = 1;
    public static final int FUNCTION_ENCODE = 2;
    public static final int FUNCTION_REENCODE = 16;
    public static final int FUNCTION_DECODE_WMAP = 4;
    public static final int FUNCTION_ENCODE_WMAP = 8;
    public static final int FUNCTION_REENCODE_WMAP = 32;
    public static final int FUNCTION_DECODE_EXIF = 64;
    public static final int FUNCTION_ENCODE_EXIF = 128;
    public static final int FUNCTION_DECODE_WMAP_EXIF = 256;
    public static final int FUNCTION_ENCODE_WMAP_EXIF = 512;
    public static final int FUNCTION_DECODE_THUMBNAIL = 0x80000001;
    public static final int FUNCTION_ENCODE_THUMBNAIL = 0x80000002;
    public static final int FUNCTION_LOSSLESS_REENCODE = 0x40000010;

    /**
     * Handle to the native engine, which every instance method passes on. It is 0 if construction
     * failed and after release, and isInitialized tests exactly that.
     */
    private long mNative;
    /**
     * The memory the native engine was initialized with. Holding this reference keeps the buffer
     * reachable for as long as the handle may use it, and getWorkingBufferSize reports its
     * capacity.
     */
    private ByteBuffer mWorkingBuffer;

    /**
     * The DECODE_* values go in the decodemode argument of setDecodeParams, the EXP_ALGO_* values
     * in expalgo, and the ROTATEMODE_* values (0..3, one step per quarter turn) in rotatemode.
     */
    public static final int DECODE_NORMAL = 0;
    public static final int DECODE_FIT = 1;
    public static final int DECODE_FIT2 = 2;
    public static final int EXP_ALGO_NEAREST = 0;
    public static final int EXP_ALGO_BILINEAR = 1;
    public static final int ROTATEMODE_0 = 0;
    public static final int ROTATEMODE_90 = 1;
    public static final int ROTATEMODE_180 = 2;
    public static final int ROTATEMODE_270 = 3;

    /**
     * The GPS tag IDs run from 0 to 26 and are the tag numbers used inside the Exif GPS IFD. The
     * IDs further down use the TIFF/Exif numbers of the main and Exif IFDs, for example 274 for
     * Orientation.
     */
    public static final int EXIF_TAG_GPS_VERSION_ID = 0;
    public static final int EXIF_TAG_GPS_LATITUDE_REF = 1;
    public static final int EXIF_TAG_GPS_LATITUDE = 2;
    public static final int EXIF_TAG_GPS_LONGITUDE_REF = 3;
    public static final int EXIF_TAG_GPS_LONGITUDE = 4;
    public static final int EXIF_TAG_GPS_ALTITUDE_REF = 5;
    public static final int EXIF_TAG_GPS_ALTITUDE = 6;
    public static final int EXIF_TAG_GPS_TIME_STAMP = 7;
    public static final int EXIF_TAG_GPS_SATELLITES = 8;
    public static final int EXIF_TAG_GPS_STATUS = 9;
    public static final int EXIF_TAG_GPS_MEASURE_MODE = 10;
    public static final int EXIF_TAG_GPS_DOP = 11;
    public static final int EXIF_TAG_GPS_SPEED_REF = 12;
    public static final int EXIF_TAG_GPS_SPEED = 13;
    public static final int EXIF_TAG_GPS_TRACK_REF = 14;
    public static final int EXIF_TAG_GPS_TRACK = 15;
    public static final int EXIF_TAG_GPS_IMG_DIRECTION_REF = 16;
    public static final int EXIF_TAG_GPS_IMG_DIRECTION = 17;
    public static final int EXIF_TAG_GPS_MAP_DATUM = 18;
    public static final int EXIF_TAG_GPS_DEST_LATITUDE_REF = 19;
    public static final int EXIF_TAG_GPS_DEST_LATITUDE = 20;
    public static final int EXIF_TAG_GPS_DEST_LONGTITUDE_REF = 21;
    public static final int EXIF_TAG_GPS_DEST_LONGTITUDE = 22;
    public static final int EXIF_TAG_GPS_DEST_BEARING_REF = 23;
    public static final int EXIF_TAG_GPS_DEST_BEARING = 24;
    public static final int EXIF_TAG_GPS_DEST_DISTANCE_REF = 25;
    public static final int EXIF_TAG_GPS_DEST_DISTANCE = 26;

    public static final int EXIF_TAG_GPS_INFO_IFD_POINTER = 0x8825;
    public static final int EXIF_TAG_IMAGE_WIDTH = 256;
    public static final int EXIF_TAG_IMAGE_HEIGHT = 257;
    public static final int EXIF_TAG_BITS_PER_SAMPLE = 258;
    public static final int EXIF_TAG_COMPRESSION = 259;
    public static final int EXIF_TAG_PHOTOMETRIC_INTERPRETATION = 262;
    public static final int EXIF_TAG_ORIENTATION = 274;
    public static final int EXIF_TAG_SAMPLES_PER_PIXEL = 277;
    public static final int EXIF_TAG_PLANAR_CONFIGURATION = 284;
    public static final int EXIF_TAG_YCBCR_SUBSAMPLING = 530;
    public static final int EXIF_TAG_YCBCR_POSITIONING = 531;
    public static final int EXIF_TAG_X_RESOLUTION = 282;
    public static final int EXIF_TAG_Y_RESOLUTION = 283;
    public static final int EXIF_TAG_RESOLUTION_UNIT = 296;
    public static final int EXIF_TAG_STRIP_OFFSETS = 273;
    public static final int EXIF_TAG_ROWS_PER_STRIP = 278;
    public static final int EXIF_TAG_STRIP_BYTE_COUNTS = 279;
    public static final int EXIF_TAG_JPEG_INTERCHANGE_FORMAT = 0x201;
    public static final int EXIF_TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x202;
    public static final int EXIF_TAG_TRANSFER_FUNCTION = 301;
    public static final int EXIF_TAG_WHITE_POINT = 318;
    public static final int EXIF_TAG_PRIMARY_CHROMATICITIES = 319;
    public static final int EXIF_TAG_YCBCR_COEFFICIENTS = 529;
    public static final int EXIF_TAG_REFERENCE_BLACK_WHITE = 532;
    public static final int EXIF_TAG_DATE_TIME = 306;
    public static final int EXIF_TAG_IMAGE_DESCRIPTION = 270;
    public static final int EXIF_TAG_MAKE = 271;
    public static final int EXIF_TAG_MODEL = 272;
    public static final int EXIF_TAG_SOFTWARE = 305;
    public static final int EXIF_TAG_ARTIST = 315;
    public static final int EXIF_TAG_COPYRIGHT = 33432;
    public static final int EXIF_TAG_EXIF_IFD_POINTER = 34665;

    public static final int EXIF_TAG_EXIF_VERSION = 36864;
    public static final int EXIF_TAG_FLASHPIX_VERSION = 40960;
    public static final int EXIF_TAG_COLOR_SPACE = 40961;
    public static final int EXIF_TAG_COMPONENTS_CONFIGURATION = 37121;
    public static final int EXIF_TAG_COMPRESSED_BITS_PER_PIXEL = 37122;
    public static final int EXIF_TAG_PIXEL_XDIMENSION = 40962;
    public static final int EXIF_TAG_PIXEL_YDIMENSION = 40963;
    public static final int EXIF_TAG_MAKER_NOTE = 37500;
    public static final int EXIF_TAG_USER_COMMENT = 37510;
    public static final int EXIF_TAG_RELATED_SOUND_FILE = 40964;
    public static final int EXIF_TAG_DATE_TIME_ORIGINAL = 36867;
    public static final int EXIF_TAG_DATE_TIME_DIGITIZED = 36868;
    public static final int EXIF_TAG_SUBSEC_TIME = 37520;
    public static final int EXIF_TAG_SUBSEC_TIME_ORIGINAL = 37521;
    public static final int EXIF_TAG_SUBSEC_TIME_DIGITIZED = 37522;
    public static final int EXIF_TAG_IMAGE_UNIQUE_ID = 42016;
    public static final int EXIF_TAG_EXPOSURE_TIME = 33434;
    public static final int EXIF_TAG_FNUMBER = 33437;
    public static final int EXIF_TAG_EXPOSURE_PROGRAM = 34850;
    public static final int EXIF_TAG_SPECTRAL_SENSITIVITY = 34852;
    public static final int EXIF_TAG_ISO_SPEED_RATINGS = 34855;
    public static final int EXIF_TAG_OECF = 34856;
    public static final int EXIF_TAG_SHUTTER_SPEED_VALUE = 37377;
    public static final int EXIF_TAG_APERTURE_VALUE = 37378;
    public static final int EXIF_TAG_BRIGHTNESS_VALUE = 37379;
    public static final int EXIF_TAG_EXPOSURE_BIAS_VALUE = 37380;
    public static final int EXIF_TAG_MAX_APERTURE_VALUE = 37381;
    public static final int EXIF_TAG_SUBJECT_DISTANCE = 37382;
    public static final int EXIF_TAG_METERING_MODE = 37383;
    public static final int EXIF_TAG_LIGHT_SOURCE = 37384;
    public static final int EXIF_TAG_FLASH = 37385;
    public static final int EXIF_TAG_FOCAL_LENGTH = 37386;
    public static final int EXIF_TAG_SUBJECT_AREA = 37396;
    public static final int EXIF_TAG_FLASH_ENERGY = 41483;
    public static final int EXIF_TAG_SPATIAL_FREQUENCY_RESPONSE = 41484;
    public static final int EXIF_TAG_FOCAL_PLANE_XRESOLUTION = 41486;
    public static final int EXIF_TAG_FOCAL_PLANE_YRESOLUTION = 41487;
    public static final int EXIF_TAG_FOCAL_PLANE_RESOLUTION_UNIT = 41488;
    public static final int EXIF_TAG_SUBJECT_LOCATION = 41492;
    public static final int EXIF_TAG_EXPOSURE_INDEX = 41493;
    public static final int EXIF_TAG_SENSING_METHOD = 41495;
    public static final int EXIF_TAG_FILE_SOURCE = 41728;
    public static final int EXIF_TAG_SCENE_TYPE = 41729;
    public static final int EXIF_TAG_CFA_PATTERN = 41730;
    public static final int EXIF_TAG_CUSTOM_RENDERED = 41985;
    public static final int EXIF_TAG_EXPOSURE_MODE = 41986;
    public static final int EXIF_TAG_WHITE_BALANCE = 41987;
    public static final int EXIF_TAG_DIGITAL_ZOOM_RATIO = 41988;
    public static final int EXIF_TAG_FOCAL_LENGTH_IN35MMFILM = 41989;
    public static final int EXIF_TAG_SCENE_CAPTURE_TYPE = 41990;
    public static final int EXIF_TAG_GAIN_CONTROL = 41991;
    public static final int EXIF_TAG_CONTRAST = 41992;
    public static final int EXIF_TAG_SATURATION = 41993;
    public static final int EXIF_TAG_SHARPNESS = 41994;
    public static final int EXIF_TAG_DEVICE_SETTING_DESCRIPTION = 41995;
    public static final int EXIF_TAG_SUBJECT_DISTANCE_RANGE = 41996;
    public static final int EXIF_TAG_INTEROPERABILITY_IFD_POINTER = 40965;

    static {
        // A failed load is only logged, so the class still loads. Every later native call then
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("morpho_jpeg");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "can't loadLibrary morpho_jpeg_engine\r\n" + e.getMessage());
        }
    }

    /**
     * Sizes the working buffer from the output dimensions, which are passed as both the input and
     * the output size. If the reported size is 0 or negative, nothing is allocated, mNative stays
     * 0 and isInitialized returns false.
     */
    public MorphoJpegEngine(String format, int outWidth, int outHeight, int function) {
        int bufferSize = nativeGetBufferSize(format, outWidth, outHeight, outWidth, outHeight, function);
        if (bufferSize > 0)
        {
            // allocateDirect places the memory outside the Java heap, where JNI code can address
            // it directly.
            mWorkingBuffer = ByteBuffer.allocateDirect(bufferSize);
            mNative = nativeInitialize(mWorkingBuffer, null);
            // A non-zero status here is only logged. The handle is kept and the constructor still
            // goes on to set the format.
            if (nativeSetFunction(mNative, function) != 0) {
                Log.e(TAG, "failed initialization");
            }
            // The status returned by the format call is discarded, so a rejected format is not
            // reported by the constructor.
            setImageFormat(format);
        } else {
            Log.e(TAG, "nativeGetBufferSize returned 0");
        }


    }

    /**
     * Uses a buffer that the caller allocated and sized, typically with getBufferSize. Its
     * capacity is not checked here. A null buffer leaves mNative at 0, so isInitialized returns
     * false.
     */
    public MorphoJpegEngine(String format, int function, ByteBuffer pWorkingBuffer) {
        if (pWorkingBuffer != null) {
            mWorkingBuffer = pWorkingBuffer;
            mNative = nativeInitialize(mWorkingBuffer, null);
            if (nativeSetFunction(mNative, function) != 0) {
                Log.e(TAG, "failed initialization");
            }
            setImageFormat(format);
        } else {
            Log.e(TAG, "MorphoJpegEngine null buffer");
        }
    }

    public int setImageFormat(String format) { return nativeSetImageFormat(mNative, format); }
    public String getImageFormat() {  return nativeGetImageFormat(mNative); }
    /**
     * The native call fills wh as {width, height}. Any non-zero status gives null instead of a
     * Size, so callers must check for null.
     */
    public Size getInputImageSize() {
        int[] wh = {0,0};
        if (nativeGetImageSize(mNative, wh) == 0)
        {
            return new Size(wh[0], wh[1]);
        }
        return null;
    }

    public int setFunction(int function) {
        return nativeSetFunction(mNative, function);
    }

    public static String getVersion() {
        return nativeGetVersion();
    }
    /**
     * Uses the same size as both input and output, for example 4000x3000 in and 4000x3000 out.
     */
    public static int getBufferSize(String format, int inWidth, int  inHeight, int function) {
        return nativeGetBufferSize(format, inWidth, inHeight, inWidth, inHeight, function);
    }

    public int getOutputSize() { return nativeGetOutputSize(mNative); }

    public boolean isInitialized() {
        return mNative != 0;
    }

    /**
     * Returns 0 after release or after a failed constructor, because mWorkingBuffer is null in
     * both cases.
     */
    public int getWorkingBufferSize() {
        return (mWorkingBuffer == null ? 0 : mWorkingBuffer.capacity());
    }

    public int getExpectedOutputSize() { return nativeGetExpectedOutputSize(mNative); }

    public int setDivisionNum(int divisionNum) {
        return nativeSetDivisionNum(mNative, divisionNum);
    }

    public int setDecodeParams(int decodemode, int expalgo, int dctmode, int cxr_output, int cyc_output, int rotatemode) {
        return nativeSetDecodeParams(mNative, decodemode, expalgo, dctmode, cxr_output, cyc_output, rotatemode);
    }

    /**
     * Quality is rescaled from a 0..100 scale to 0..256 using integer arithmetic. For example, 85
     * gives 85*256/100 = 21760/100 = 217, and 100 gives 256. The final native argument is always
     * 0.
     */
    public int setEncodeParams(int dctmode, int quant1, int restartPeriod, int quality) {
        return nativeSetEncodeParams(mNative, dctmode, quant1, restartPeriod, quality * 256 / 100, 0);
    }

    public int setDctThumbnail() {
        return nativeSetDcfThumbnail(mNative);
    }

    public int setExifThumbnail(int width, int height) {
        return nativeSetExifThumbnail(mNative, width, height);
    }

    public int setExifString(int tag, String value) {
        return nativeSetExifTagString(mNative, tag, value);
    }

    public String getExifString(int tag) {
        return nativeGetExifTagString(mNative, tag);
    }

    public int setInputData(ByteBuffer pBuffer) {
        return nativeSetInputData(mNative, pBuffer);
    }

    public int setInputImage(MorphoImageData pImg) {
        return nativeSetInputImage(mNative, pImg);
    }

    public int setOutputData(ByteBuffer pOut) {
        return nativeSetOutputData(mNative, pOut);
    }

    public int setOutputImage(MorphoImageData pImg) {
        return nativeSetOutputImage(mNative, pImg);
    }

    public int setOutputImageEx(MorphoImageDataEx pImg) {
        return nativeSetOutputImageEx(mNative, pImg);
    }

    public int setOutputFile(String path) {
        return nativeSetOutputFile(mNative, path);
    }

    public int setExifOrientation(int rotation) {
        // A full turn is removed first, so 450 becomes 90, and a negative angle is brought into
        // 0..359, so -90 becomes 270.
        rotation = ((rotation % 360) + 360) % 360;
        // Integer division maps the normalized angle to 0..3, so 270 gives 3. Angles that are not
        // multiples of 90 round down, so 135 gives 1. This value, not the angle, is what gets
        // written to the Orientation tag.
        int orientation = rotation / 90;
        return nativeSetExifTagUint16(mNative, EXIF_TAG_ORIENTATION, orientation);
    }

    public int getExifTagUint16(int tagId) {
        return nativeGetExifTagUint16(mNative, tagId);
    }

    public int setExifTagUint16(int tagId, int value) {
        return nativeSetExifTagUint16(mNative, tagId, value);
    }

    /**
     * The rectangle is flattened in the order left, top, right, bottom. A null rect throws
     * NullPointerException before any native call.
     */
    public int setOutputRect(Rect rect) {
        int[] r = {rect.left, rect.top, rect.right, rect.bottom};
        return nativeSetTargetRect(mNative, r);
    }

    public int start() {
        return nativeStart(mNative);
    }

    /**
     * progress is a one-element in/out array that nativeProcess updates on each call. It starts at
     * 0, and the result starts at 0 so that the loop runs at least once.
     */
    public int process() {
        int[] progress = {0};
        int result = 0;
        // run until progress reaches 0x7FFF or the native side reports an error
        while ((progress[0] < 0x7FFF) && (result == 0)) {
            // The first non-zero status ends the loop and is returned as is. If progress reaches
            // the limit while every call succeeds, the result is 0.
            result = nativeProcess(mNative, progress);
            // Logs at debug level once per native step, so the number of log lines equals the
            // number of nativeProcess calls.
            Log.d(TAG, "processing progress=" + progress[0]);
        }
        return result;
    }

    public int stop() {
        return nativeStop(mNative);
    }

    /**
     * The fields are cleared before the native call, so isInitialized is already false and
     * getWorkingBufferSize is 0 when release returns. The handle is saved in a local first so that
     * the native side still receives it. A second release passes 0 to nativeRelease.
     */
    public int release() {
        mWorkingBuffer = null;
        long mNativeSave = mNative;
        mNative = 0;
        return nativeRelease(mNativeSave);
    }

    /**
     * This and nativeGetVersion are static and take no handle, so they can be called before any
     * engine exists.
     */
    private static native int nativeGetBufferSize(String format, int inW, int inH, int outW, int outH, int iFunction);
    private static native String nativeGetVersion();

    /**
     * Both constructors pass null for the callback.
     */
    private native long nativeInitialize(ByteBuffer pWorkingBuffer, MorpoJpegEngineCallback cb);

    private native int nativeSetFunction(long morphoJpeg, int function);
    private native String nativeGetImageFormat(long morphoJpeg);
    private native int nativeSetImageFormat(long morphoJpeg, String format);
    private native int nativeGetImageSize(long morphoJpeg, int[] size);

    private native int nativeSetDecodeParams   (long iNativeId, int iDecodeMode,
              int iExpAlgo, int iDctMode, int cxrOutput, int cycOutput, int iRotateMode);
    /**
     * setEncodeParams supplies the quality argument already scaled to 0..256.
     */
    private native int nativeSetEncodeParams   (long iNativeId, int iSamplingMode,
              int iSamplingMode1, int iRestartInterval, int quality, int iQuant2);
    private native int nativeSetDcfThumbnail   (long iNativeId);
    private native int nativeSetExifThumbnail  (long iNativeId, int width, int height);

    private native int nativeSetExifTagString  (long iNativeId, int tagId, String value);
    private native String nativeGetExifTagString  (long iNativeId, int tagId);

    private native int nativeGetExifTagInt16 (long iNativeId, int tagId);
    private native int nativeSetExifTagInt16 (long iNativeId, int tagId, int value);
    private native int nativeGetExifTagUint16(long iNativeId, int tagId);
    private native int nativeSetExifTagUint16(long iNativeId, int tagId, int value);

    private native int nativeSetInputData(long iNativeId, ByteBuffer pInData);
    private native int nativeSetInputImage(long iNativeId, MorphoImageData pInput);
    private native int nativeSetInputImageEx(long iNativeId, MorphoImageDataEx pInput);
    private native int nativegetFitSize(long iNativeId,int iTargetWidth,int iTargetHeight, int[] iOutSize);
    /**
     * Receives the four-element array built by setOutputRect.
     */
    private native int nativeSetTargetRect     (long iNativeId, int[] iTargetRect);
    private native int nativeSetOutputData     (long iNativeId, ByteBuffer pOutData);
    private native int nativeSetOutputImage    (long iNativeId, MorphoImageData pOutput);
    private native int nativeSetOutputImageEx  (long iNativeId, MorphoImageDataEx pOutput);
    private native int nativeSetOutputFile     (long iNativeId, String iFileName);
    private native int nativeSetDivisionNum    (long iNativeId, int iDivisionNum);

    private native int nativeStart          (long iNativeId);
    /**
     * The ioProgress array is read and written across calls; process owns its only element.
     */
    private native int nativeProcess        (long iNativeId, int[] ioProgress);
    private native int nativeGetOutputSize  (long iNativeId);
    private native int nativeGetExpectedOutputSize (long iNativeId);
    private native int nativeStop           (long iNativeId);
    private native int nativeRelease        (long iNativeId);

}
