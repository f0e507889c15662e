package com.garrobex.morpho;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper class for MORPHO HDR Merge Component.
 *
 */
public class MorphoHDR
{
    /**
     * Error Code, mask for ghost
     */
    public static final int ERROR_MOSTLY_GHOST = (1 << 2);

    /**
     * Error Code, internal error
     */
    public static final int ERROR_INTERNAL = (1 << 31);

    /**
     * Success Code
     */
    public static final int OK = 0;

    /**
     * Error Code, mask for alignment
     */
    public static final int ERROR_IMAGE_ALIGNMENT_FAILURE = (1 << 0);

    /**
     * Error Code, mask for estimation
     */
    public static final int ERROR_EXP_ESTIMATION_FAILURE = (1 << 1);

    /**
     * Possible noisy Caution
     */
    public static final int ERROR_POSSIBLE_NOISY = (1 << 3);

    /**
     * Maximum image width supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MAX_IMAGE_WIDTH = 8192;

    /**
     * Minimum image width supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MIN_IMAGE_WIDTH = 100;

    /**
     * Maximum image height supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MAX_IMAGE_HEIGHT = 8192;

    /**
     * Minimum image height supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MIN_IMAGE_HEIGHT = 100;

    /**
     * Maximum number of images supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MAX_NIMAGES = 10;

    /**
     * Minimum number of images supported by MORPHO HDR / MORPHO Aligner.
     */
    public final static int MIN_NIMAGES = 1;

    /**
     * Tag for logging.
     */
    private static final String TAG = "MHDR";

    /**
     * Default value for Ghost removal strength level.
     */
    public final static int GHOST_REMOVAL_STRENGTH_LEVEL_DEFAULT = 6;

    /**
     * Maximum value for Ghost removal strength level.
     */
    public final static int GHOST_REMOVAL_STRENGTH_LEVEL_MAX = 10;

    /**
     * Minimum value for Ghost removal strength level.
     */
    public final static int GHOST_REMOVAL_STRENGTH_LEVEL_MIN = 0;


    /**
     * Default value for Ghost detection sensitivity level.
     */
    public final static int GHOST_DETECTION_SENSITIVITY_LEVEL_DEFAULT = 4;

    /**
     * Maximum value for Ghost detection sensitivity level.
     */
    public final static int GHOST_DETECTION_SENSITIVITY_LEVEL_MAX = 10;

    /**
     * Minimum value for Ghost detection sensitivity level.
     */
    public final static int GHOST_DETECTION_SENSITIVITY_LEVEL_MIN = 0;


    /**
     * Default value for reliable rect rate threshold.
     */
    public final static int RELIABLE_RECT_RATE_THRESHOLD_DEFAULT = 85;

    /**
     * Maximum value for reliable rect rate threshold.
     */
    public final static int RELIABLE_RECT_RATE_THRESHOLD_MAX = 100;

    /**
     * Minimum value for reliable rect rate threshold.
     */
    public final static int RELIABLE_RECT_RATE_THRESHOLD_MIN = 0;


    /**
     * Default value for Ghost rate threshold.
     */
    public final static int GHOST_RATE_THRESHOLD_DEFAULT = 50;

    /**
     * Maximum value for Ghost rate threshold.
     */
    public final static int GHOST_RATE_THRESHOLD_MAX = 100;

    /**
     * Minimum value for Ghost rate threshold.
     */
    public final static int GHOST_RATE_THRESHOLD_MIN = 0;


    /**
     * Default value for Contrast Level.
     */
    public final static int FM_CC_CONTRAST_LEVEL_DEFAULT = 8;

    /**
     * Default value for Saturation Level.
     */
    public final static int FM_CC_SATURATION_LEVEL_DEFAULT = 2;

    /**
     * Default zoom ratio.
     */
    public final static double ZOOM_DEFAULT = 1.0;

    /**
     * Maximum value for Contrast, Saturation Level.
     */
    public final static int FM_CC_LEVEL_MAX = 500;

    /**
     * Minimum value for Contrast, Saturation Level.
     */
    public final static int FM_CC_LEVEL_MIN = 0;


    /**
     * Default fail soft merging status.
     */
    public final static boolean FAIL_SOFT_MERGING_DEFAULT = false;


    /**
     * The native HDR instance handle
     */
    private long mNative = 0;

    /**
     * The merge buffer address in the native heap
     */
    private long mNativeBuffer = 0;

    /**
     * The merge buffer when allocated in the java heap
     */
    private ByteBuffer mByteBuffer;

    /**
     * Calculate necessary JNI buffer size for image format
     *
     * @param width,height,format Variables to be used as parameters for calculating buffer size
     * @return int Buffer size
     */
    public static int getBufferSize(int width, int height, String format)
    {
        // The size is computed by the native library for the given format, so the constructor must
        // be given the same width, height and format that the images will use.
        return nativeGetBufferSize(width, height, format);
    }

    /**
     * Release JNI buffer.
     *
     */
    public void finish()
    {
        // Releases both the native instance and its merge buffer. The fields are zeroed
        // afterwards, so a second call passes zeros to native code, and any later method passes
        // handle 0.
        nativeFinalize(this.mNative, this.mNativeBuffer);
        this.mNativeBuffer = 0;
        this.mByteBuffer = null;
        this.mNative = 0;
    }

    /**
     * Allocate the merge buffer and initialize HDR Merge
     *
     * @param width,height,format Variables used for calculating buffer size
     * @param align Alignment passed to the native initialization
     */
    public MorphoHDR(int width, int height, int align, String format)
    {
        // The merge buffer is tried in the native heap first; a direct ByteBuffer is only the
        // fallback.
        int buffsize = getBufferSize(width, height, format);
        CameraLog.debug(TAG, "new instance size: " + buffsize);

        // allocate in native heap
        this.mByteBuffer = null;
        // A result of 0 means the native allocation failed and selects the Java-heap path below.
        this.mNativeBuffer = nativeAllocate(buffsize);
        if (this.mNativeBuffer != 0)
        {
            // java heap is not allocated
            CameraLog.info(TAG, "hdr merge-buffer allocated in native heap");
            this.mNative = nativeInitializeWithNativeBuffer(this.mNativeBuffer, buffsize, align);
        } else
        {
            // allocate in java heap
            this.mByteBuffer = ByteBuffer.allocateDirect(buffsize);
            // Native byte order, so multi-byte values the native side writes are read back
            // correctly from Java.
            this.mByteBuffer.order(ByteOrder.nativeOrder());
            ((Buffer) this.mByteBuffer).position(0);
            CameraLog.warn(TAG, "hdr merge-buffer allocated in java heap");
            this.mNative = nativeInitializeWithDirectBuffer(this.mByteBuffer, buffsize, align);
        }
        // Failure is only logged and the constructor does not throw. The object exists with
        // mNative == 0, and every later method passes that zero handle straight to native code.
        if (this.mNative == 0)
        {
            CameraLog.error(TAG, "nativeInitialize failed");
        }
    }

    /**
     * Returns version information of MORPHO HDR native library.
     *
     * @return String describing MORPHO HDR versions.
     */
    public static String getVersion()
    {
        return nativeGetVersion();
    }

    /**
     * Returns whether the merge buffer is allocated in the native heap.
     *
     * @return boolean
     */
    public boolean isInNative()
    {
        // This is false in two cases: after finish(), and when the constructor fell back to the
        // direct ByteBuffer.
        return (this.mNativeBuffer != 0);
    }

    /**
     * Returns the native result code unchanged; no Java-side check of mNative, the image count or
     * the sizes is made. MIN_NIMAGES..MAX_NIMAGES (1..10) and the width and height limits above
     * are not enforced here.
     */
    public int merge(MorphoImageData out, MorphoImageData[] in, int flags)
    {
        return nativeMerge(mNative, out, in, flags);
    }

    public int mergeEx(MorphoImageDataEx out, MorphoImageDataEx[] in, int flags)
    {
        return nativeMergeEx(mNative, out, in, flags);
    }

    public int addWaterMask(MorphoImageDataEx in, int flags)
    {
        return nativeAddWaterMask(mNative, in, flags);
    }

    public int process()
    {
        return nativeProcess(mNative);
    }

    public int resume()
    {
        return nativeResume(mNative);
    }

    public int suspend()
    {
        return nativeSuspend(mNative);
    }

    /**
     * The ERROR_ constants are single bits: 1, 2, 4, 8, and 1<<31, which is -2147483648 as an int.
     * A status that combines them must be tested with &, and one carrying ERROR_INTERNAL compares
     * below zero. OK is 0, meaning no bit is set.
     */
    public int getMergeStatus()
    {
        return nativeGetMergeStatus(mNative);
    }

    public int setImageFormat(String format)
    {
        return nativeSetImageFormat(mNative, format);
    }

    public String getImageFormat()
    {
        return nativeGetImageFormat(mNative);
    }

    /**
     * Set fail soft merging status
     *
     * @param on Status of Fail Soft Merge Flag.
     * @return int 0 (no error)
     */
    public int setFailSoftMergingStatus(boolean on)
    {
        // Native code takes an int flag. The getter maps it back and treats any nonzero value as
        // true.
        return nativeSetFailSoftMergingStatus(mNative, on ? 1 : 0);
    }

    /**
     * Get fail soft merging status.
     *
     * @return boolean
     */
    public boolean getFailSoftMergingStatus()
    {
        return nativeGetFailSoftMergingStatus(mNative) != 0;
    }

    /**
     * Set ghost detection sensitivity.
     * This setting controls sensitivity of ghost detection.
     *
     * @param level Sensitivity of GHOST detection.
     * @return int 0 (no error)
     */
    public int setGhostDetectionSensitivityLevel(int level)
    {
        // The level is passed through unclamped. GHOST_DETECTION_SENSITIVITY_LEVEL_MIN..MAX
        // (0..10) is not checked in Java.
        return nativeSetGhostDetectionSensitivityLevel(mNative, level);
    }

    /**
     * Get ghost detection sensitivity.
     *
     * @return level Sensitivity of GHOST detection.
     */
    public int getGhostDetectionSensitivityLevel()
    {
        return nativeGetGhostDetectionSensitivityLevel(mNative);
    }

    /**
     * Set ghost removal strength.
     *
     * @param level Degree of Ghost breakthrough.
     * @return int 0 (no error)
     */
    public int setGhostRemovalStrengthLevel(int level)
    {
        // Not range-checked here; GHOST_REMOVAL_STRENGTH_LEVEL_MIN..MAX is 0..10, and the default
        // is 6.
        return nativeSetGhostRemovalStrengthLevel(mNative, level);
    }

    /**
     * Get ghost removal strength.
     *
     * @return level Degree of Ghost breakthrough.
     */
    public int getGhostRemovalStrengthLevel()
    {
        return nativeGetGhostRemovalStrengthLevel(mNative);
    }

    /**
     * Set reliable rect rate threshold.
     *
     * @param level Value indicating image is REJECTED or not.
     * @return int 0 (no error)
     */
    public int setReliableRectRateThreshold(int level)
    {
        // Not range-checked here; the expected range is 0..100, with a default of 85.
        return nativeSetReliableRectRateThreshold(mNative, level);
    }

    /**
     * Get reliable rect rate threshold.
     *
     * @return level Value indicating image is REJECTED or not.
     */
    public int getReliableRectRateThreshold()
    {
        return nativeGetReliableRectRateThreshold(mNative);
    }

    /**
     * Set ghost rate threshold.
     *
     * @param level Drop rate of Ghost breakthrough.
     * @return int 0 (no error)
     */
    public int setGhostRateThreshold(int level)
    {
        // Not range-checked here; the expected range is 0..100, with a default of 50.
        return nativeSetGhostRateThreshold(mNative, level);
    }

    /**
     * Get ghost rate threshold.
     *
     * @return int Drop rate of Ghost breakthrough.
	 */
	public int getGhostRateThreshold()
	{
		return nativeGetGhostRateThreshold(mNative);
	}

	/**
	 * Set correction level of contrast and saturation.
	 *
	 * @param contrast,saturation
	 *            Indicates Contrast or Saturation correction level.
	 * @return int 0 (no error)
	 */
	public int setFMColorCorrectionLevels(int contrast, int saturation)
	{
		// Both levels are always set together, so changing one means passing the current value of
		// the other. Neither is checked against FM_CC_LEVEL_MIN..MAX (0..500).
		return nativeSetFMColorCorrectionLevels(mNative, contrast, saturation);
	}

	/**
	 * Get contrast level correction.
	 *
	 * @return int
	 *            Contrast level correction.
	 */
	public int getFMColorContrastLevel()
	{
		// The native call fills index 0 with contrast and index 1 with saturation. Its return code
		// is ignored, so if it fails this returns the initial 0.
		int[] level =
		{ 0, 0 };
		nativeGetFMColorCorrectionLevels(mNative, level);
		return level[0];
	}

	/**
	 * Get saturation level correction.
	 *
	 * @return int
	 *            Saturation level correction.
	 */
	public int getFMColorSaturationLevel()
	{
		int[] level =
		{ 0, 0 };
		// Each getter makes its own native call, so reading both levels costs two round trips.
		nativeGetFMColorCorrectionLevels(mNative, level);
		return level[1];
	}

	/**
	 * Set zoom value.
	 *
	 * @param zoom_ratio
	 *            A factor with double value by which the frame should be
	 *            zoomed.
	 * @return int 0 (no error)
	 */
	public int setZoom(double zoom_ratio)
	{
		// No check on the ratio; ZOOM_DEFAULT is 1.0.
		return nativeSetZoom(mNative, zoom_ratio);
	}

	/**
	 * Get zoom value.
	 *
	 * @return double
	 */
	public double getZoom()
	{
		return nativeGetZoom(mNative);
	}

	private static native long nativeAllocate(int size);

	private native int nativeFinalize(long hdr, long buffer);

	private static native long nativeInitializeWithDirectBuffer(ByteBuffer buffer, int size, int align);

	private static native long nativeInitializeWithNativeBuffer(long buffer, int size, int align);

	private static native String nativeGetVersion();

	private static native int nativeGetBufferSize(int width, int height, String format);

	private native int nativeMerge(long hdr, MorphoImageData image, MorphoImageData[] in_images, int flags);

	private native int nativeMergeEx(long hdr, MorphoImageDataEx image, MorphoImageDataEx[] in_images, int flags);

	private native int nativeAddWaterMask(long hdr, MorphoImageDataEx in_image, int flags);

	private native int nativeProcess(long hdr);

	private native int nativeResume(long hdr);

	private native int nativeSuspend(long hdr);

	private native int nativeGetMergeStatus(long hdr);

	private native int nativeSetImageFormat(long hdr, String format);

	private native String nativeGetImageFormat(long hdr);

	private native int nativeSetFailSoftMergingStatus(long hdr, int mode);

	private native int nativeGetFailSoftMergingStatus(long hdr);

	private native int nativeSetGhostDetectionSensitivityLevel(long hdr, int level);

	private native int nativeGetGhostDetectionSensitivityLevel(long hdr);

	private native int nativeSetGhostRemovalStrengthLevel(long hdr, int level);

	private native int nativeGetGhostRemovalStrengthLevel(long hdr);

	private native int nativeSetReliableRectRateThreshold(long hdr, int level);

	private native int nativeGetReliableRectRateThreshold(long hdr);

	private native int nativeSetGhostRateThreshold(long hdr, int level);

	private native int nativeGetGhostRateThreshold(long hdr);

	private native int nativeSetFMColorCorrectionLevels(long hdr, int contrast_level, int saturation_level);

	private native int nativeGetFMColorCorrectionLevels(long hdr, int[] level);

	private native int nativeSetZoom(long hdr, double zoom_ratio);

	private native double nativeGetZoom(long hdr);

	/**
	 * A failed load is only logged, so the class still initializes. The first native method called
	 * then throws UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary("morpho_hdr");
		} catch (UnsatisfiedLinkError e)
		{
			CameraLog.error("MorphoHDR", "can't loadLibrary morpho_hdr\r\n" + e.getMessage());
		}
	}

}
