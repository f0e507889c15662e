package com.garrobex.morpho;

import android.util.Log;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Java wrapper around one native instance whose handle is kept in mNative. Every instance method
 * forwards that handle, so after finish() or a failed constructor the native side receives 0.
 */
public class	MorphoPhotoSolid
{
	private static final String	TAG = "MPS";

	/*
	 * Loads the native library when the class is loaded.
	 */
	static
	{
		// A load failure is only logged, so the class still loads. The first native call will then
		// throw UnsatisfiedLinkError.
		try
		{
			System.loadLibrary("morpho_photosolid");
		}
		catch (UnsatisfiedLinkError	error)
		{
			CameraLog.logError(TAG, "can't loadLibrary morpho_photosolid\r\n" + error.getMessage());
		}
	}

	/*
	 * Member variables.
	 */
	private long		mNative = 0;
	/**
	 * Non-zero only when the merge buffer came from nativeAllocate. isInNative() reports this, and
	 * finish() hands it back to nativeFinalize.
	 */
	private long		mNativeBuffer = 0;
	/**
	 * Set only on the fallback path. Holding the reference keeps the direct buffer reachable for
	 * as long as the native instance built on it exists.
	 */
	private ByteBuffer	mByteBuffer;




	
	public int	addImage(MorphoImageData imageData)
	{
		Log.d(TAG, "addImage");
		return nativeAddImage(mNative, imageData);
	}
	
	public int	addImageEx(MorphoImageDataEx imageDataEx)
	{
		Log.d(TAG, "addImageEx");
		return nativeAddImageEx(mNative, imageDataEx);
	}

	/**
	 * Native library method to reset the native instance.
	 **/
	public int	reset()
	{
		Log.d(TAG, "reset");
		return nativeReset(mNative);
	}
	
	/**
	 * Native library method
	 **/
	public int	start(MorphoImageData imageData, int previewWidth, int previewHeight)
	{
		Log.d(TAG, "start");
		// The preview size is passed into the native parameters named maxWidth and maxHeight.
		return nativeStart(mNative, imageData, previewWidth, previewHeight);
	}

	/**
	 * Native library method
	 **/
	public int	addWaterMask(MorphoImageDataEx imageDataEx, int maskIndex)
	{
		return nativeAddWaterMask(mNative, imageDataEx, maskIndex);
	}
	
	/**
	 * Native library method
	 **/
	public int	startEx(MorphoImageDataEx imageDataEx, int previewWidth, int previewHeight)
	{
		Log.d(TAG, "startEx");
		return nativeStartEx(mNative, imageDataEx, previewWidth, previewHeight);
	}
	
	/**
	 * Set the format for the resulting jpeg 
	 * @param format the jpeg format
	 */
	public int	setImageFormat(String format)
	{
		return nativeSetImageFormat(mNative, format);
	}

	/**
	 * Get the format for the resulting jpeg 
	 * @return the jpeg format
	 */
	public String	getImageFormat()
	{
		return nativeGetImageFormat(mNative);
	}

	/**
	 * Set the number of images to be merged.
	 */
	public	int	setNumberOfMergeImages(int numberOfMergeImages)
	{
		// Each setter and getter below forwards its value without any range check and returns the
		// native result unchanged.
		return nativeSetNumberOfMergeImages(mNative, numberOfMergeImages);
	}

	/**
	 * Get the number of images set to be merged.
	 * @return the number of images
	 */
	public	int	getNumberOfMergeImages()
	{
		return nativeGetNumberOfMergeImages(mNative);
	}
	
	/**
	 * Sets the object blur correction level.
	 */
	public	int	setObjBlurCorrectionLevel(int level)
	{
		return nativeSetObjBlurCorrectionLevel(mNative, level);
	}

	/**
	 * Gets the object blur correction level.
	 */
	public	int	getObjBlurCorrectionLevel()
	{
		return nativeGetObjBlurCorrectionLevel(mNative);
	}
	
	/**
	 * Sets luma noise reduction level.
	 */
	public	int	setLumaNoiseReductionLevel(int level)
	{
		return nativeSetLumaNoiseReductionLevel(mNative, level);
	}

	/**
	 * Gets luma noise reduction level.
	 */
	public	int	getLumaNoiseReductionLevel()
	{
		return nativeGetLumaNoiseReductionLevel(mNative);
	}
	
	/**
	 * Sets chroma noise reduction level.
	 */
	public	int	setChromaNoiseReductionLevel(int level)
	{
		return nativeSetChromaNoiseReductionLevel(mNative, level);
	}

	/**
	 *  Gets chroma noise reduction level.
	 */
	public	int	getChromaNoiseReductionLevel()
	{
		return nativeGetChromaNoiseReductionLevel(mNative);
	}
	
	/**
	 * Sets Sharpness enhance level.
	 */
	public	int	setSharpnessEnhanceLevel(int level)
	{
		return nativeSetSharpnessEnhanceLevel(mNative, level);
	}

	/**
	 * Gets Sharpness enhance level.
	 */
	public	int	getSharpnessEnhanceLevel()
	{
		return nativeGetSharpnessEnhanceLevel(mNative);
	}
	
	/**
	 * Sets saturation level.
	 */
	public	int	setSaturationLevel(int level)
	{
		return nativeSetSaturationLevel(mNative, level);
	}

	/**
	 * Gets saturation level.
	 */
	public	int	getSaturationLevel()
	{
		return nativeGetSaturationLevel(mNative);
	}
	
	/**
	 * Sets gain level
	 */
	public	int	setGainLevel(int level)
	{
		return nativeSetGainLevel(mNative, level);
	}

	/**
	 * Gets gain level
	 */
	public	int	getGainLevel()
	{
		return nativeGetGainLevel(mNative);
	}

	/**
	 * Sets gamma level
	 */
	public	int	setGammaLevel(int level)
	{
		return nativeSetGammaLevel(mNative, level);
	}

	/**
	 * Gets gamma level
	 */
	public	int	getGammaLevel()
	{
		return nativeGetGammaLevel(mNative);
	}
	
	/**
	 * Sets contrast level
	 */
	public	int	setContrastLevel(int level)
	{
		return nativeSetContrastLevel(mNative, level);
	}

	/**
	 * Gets contrast level
	 */
	public	int	getContrastLevel()
	{
		return nativeGetContrastLevel(mNative);
	}

	/**
	 * Native library method
	 **/
	public	int	getResult()
	{
		Log.d(TAG, "getResult");
		return nativeGetResult(mNative);
	}








	
	/********************************************************************/
	/* JPEG utility */
	/********************************************************************/
	 
	/**
	 * Get the size of a JPEG file.
	 * @param fileName input file's name
	 * @return Size The returned w/h is the resolution of the JPEG, or null on failure.
	 */
	public static Size getJpegSize(String	fileName)
	{
		// Native code fills index 0 with the width and index 1 with the height. They are read only
		// when the call returns 0.
		int	[]	wh = new int[2];
		
		if (nativeGetJpegSize(fileName, wh) == 0)
		{
			return new Size(wh[0], wh[1]);
		}
		else
		{
			return null;
		}
	}






	
	/**
	 * Read a JPEG file and its info file into a buffer.
	 *
	 * @param imageData Buffer to which jpeg is read.
	 * @param inputFileName input file's name
	 * @param inputInfoName info file's name
	 * @return 0: success, 0<: error code
	 */
	public static int	readJpeg(MorphoImageData imageData, String	inputFileName, String	inputInfoName)
	{
		return nativeMorphoReadJpeg(imageData, inputFileName, inputInfoName);
	}

	/**
	 * Write a buffer into a JPEG file and a separate information file.
	 *
	 * @param imageData buffer of the jpeg image.
	 * @param outputFileName output file's name
	 * @param outputInfoName info file's name
	 * @return 0: success, 0<: error code
	 */
	public static int	writeJpeg(MorphoImageData imageData, String	outputFileName, String	outputInfoName)
	{
		return nativeMorphoWriteJpeg(imageData, outputFileName, outputInfoName);
	}
	
	/** Native methods ****************************************************/
	private static native int 		nativeGetJpegSize(String inputFileName, int[] wh);
		
	private static native int 		nativeMorphoReadJpeg(MorphoImageData imageData, String inputFileName, String inputInfoName);
	
	private static native int 		nativeMorphoWriteJpeg(MorphoImageData imageData, String outputFileName, String outputInfoName);
	
	private static native long 		nativeAllocate(int size);
	
	private static native int 		nativeGetBufferSize(int maxWidth, int maxHeight, int picSaveFormat, String layout);
	
	private static native long 		createNativeInstanceWithNativeBuffer(long nativeBuffer,
			int size, int maxWidth, int maxHeight);
	
	private static native long 		createNativeInstanceWithDirectBuffer(ByteBuffer byteBuffer,
			int size, int maxWidth, int maxHeight);
	
	private final native int 		nativeFinalize(long nativeData, long nativeBuffer);
	
	private final native int 		nativeAddImage(long nativeData, MorphoImageData imageData);
	
	private final native int 		nativeAddImageEx(long nativeData, MorphoImageDataEx imageDataEx);
	
	private final native int 		nativeGetResult(long nativeData);
	
	private final native int 		nativeReset(long nativeData);
	
	private final native int 		nativeAddWaterMask(long nativeData, MorphoImageDataEx imageDataEx, int maskID);
	
	private final native int 		nativeStart(long nativeData, MorphoImageData imageData, int maxWidth, int maxHeight);
	
	private final native int 		nativeStartEx(long nativeData, MorphoImageDataEx imageDataEx, int maxWidth, int maxHeight);
	
	private static native String 	nativeGetVersion();
	
	private final native int 		nativeSetImageFormat(long nativeData, String imageFormat);
	
	private final native String 	nativeGetImageFormat(long nativeData);
	
	private final native int 		nativeSetNumberOfMergeImages(long nativeData, int numberOfMergeImages);
	
	private final native int 		nativeGetNumberOfMergeImages(long nativeData);
	
	private final native int 		nativeSetObjBlurCorrectionLevel(long nativeData, int objblurCorrectionLevel);
	
	private final native int 		nativeGetObjBlurCorrectionLevel(long nativeData);
	
	private final native int 		nativeSetLumaNoiseReductionLevel(long nativeData, int LumaNoiseReductionLevel);
	
	private final native int 		nativeGetLumaNoiseReductionLevel(long nativeData);
	
	private final native int 		nativeSetChromaNoiseReductionLevel(long nativeData, int ChromaNoiseReductionLevel);
	
	private final native int 		nativeGetChromaNoiseReductionLevel(long nativeData);
	
	private final native int 		nativeSetSharpnessEnhanceLevel(long nativeData, int SharpnessEnhanceLevel);
	
	private final native int 		nativeGetSharpnessEnhanceLevel(long nativeData);
	
	private final native int 		nativeSetSaturationLevel(long nativeData, int SaturationLevel);
	
	private final native int 		nativeGetSaturationLevel(long nativeData);
	
	private final native int 		nativeSetGainLevel(long nativeData, int GainLevel);
	
	private final native int 		nativeGetGainLevel(long nativeData);

	private final native int 		nativeSetGammaLevel(long nativeData, int GammaLevel);
	
	private final native int 		nativeGetGammaLevel(long nativeData);
	
	private final native int 		nativeSetContrastLevel(long nativeData, int ContrastLevel);
	
	private final native int 		nativeGetContrastLevel(long nativeData);

	/** Java methods ******************************************************/
	public	static	String	getVersion()
	{
		return nativeGetVersion();
	}

	/**
	 * Static, so the buffer size can be queried before any instance is built.
	 */
	public	static	int	getBufferSize(int	maxWidth, int	maxHeight, int	picSaveFormat, String	layout)
	{
		return nativeGetBufferSize(maxWidth, maxHeight, picSaveFormat, layout);
	}
	
	/**
	 * False after finish() and also when native instance creation failed in the constructor.
	 */
	public boolean	isInitialized()
	{
		return mNative != 0;
	}

	/**
	 * Releases the native instance and its native buffer in one call, then clears all three
	 * fields. The fields are cleared only after the call because nativeFinalize needs the handles.
	 * A second call passes 0 for both.
	 */
	public void	finish()
	{
		Log.d(TAG, "finish");
		nativeFinalize(mNative, mNativeBuffer);

		mNativeBuffer = 0;
		mByteBuffer = null;
		mNative = 0;
	}

	/**
	 * True only when the merge buffer lives in native memory. False on the direct-buffer path and
	 * after finish().
	 */
	public boolean	isInNative()
	{
		return mNativeBuffer != 0;
	}


	/** Initializer *******************************************************/
	public MorphoPhotoSolid(int size, int maxWidth, int maxHeight)
	{
		// Native allocation of size bytes is tried first, and the direct ByteBuffer is used only
		// when it returns 0. A failed instance creation is only logged, so callers must check
		// isInitialized().
		Log.d(TAG, "new instance size: " + size);
		mByteBuffer = null;
		mNativeBuffer = nativeAllocate(size);
		if (mNativeBuffer != 0)
		{
			CameraLog.logInfo(TAG, "photosolid merge-buffer allocated in native heap");
			mNative = createNativeInstanceWithNativeBuffer(mNativeBuffer, size, maxWidth, maxHeight);
		}
		else
		{
			// The buffer must be direct so native code can address its memory. Native byte order
			// matches the platform the native code runs on.
			mByteBuffer = ByteBuffer.allocateDirect(size);
			mByteBuffer.order(ByteOrder.nativeOrder());
			mByteBuffer.position(0);
			CameraLog.logWarning(TAG, "photosolid merge-buffer allocated in java heap");
			mNative = createNativeInstanceWithDirectBuffer(mByteBuffer, size, maxWidth, maxHeight);
		}
		if (mNative == 0)
		{
			CameraLog.logError(TAG, "createNativeInstance failed");
		}
	}
}
