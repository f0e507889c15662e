/*
 * Collects a fixed-size burst of frames and merges them with MorphoPhotoSolid. The add methods
 * wrap each frame in a MorphoImageDataEx kept in inputImages. composeImage, which getPrimaryImage
 * also reaches, runs the merge only when the held count equals imageCount: it then builds and
 * tunes the engine, allocates the result image, feeds every input, reads the result and resets the
 * engine. If the merge reports an error, the first input is copied into the result instead. On
 * every path composeImage closes all inputs and finishes the engine through cleanup, then hands
 * the result image to the caller.
 */
package com.garrobex.camera.system.camera.impl.lowlight;

import android.util.Log;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.LoggerHolder;
import com.garrobex.camera.system.camera.impl.CameraConfig;
import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.morpho.MorphoImageData;
import com.garrobex.morpho.MorphoImageDataEx;
import com.garrobex.morpho.MorphoPhotoSolid;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Merges a burst of frames into a single low-light image using {@code MorphoPhotoSolid}.
 */
public class LowLightComposer implements FrameSource {

    ////////////////////////////////////////////////////////
    //  Declarations
    ////////////////////////////////////////////////////////

    public static final String TAG = "LCM";
    /**
     * Format string shared by every wrapped frame, the result image and the engine.
     */
    private final String imageFormat;
    /**
     * Both the upper bound for frame ids and the exact frame count composeImage needs. Ids up to
     * and including it are accepted, and any other held count makes composeImage return null.
     */
    private final int imageCount;
    /**
     * Dimensions for every frame and for the result image, and the base of the width*height*3/2
     * byte counts.
     */
    private final Size photoSize;
    private final int jpegRotation;

    // configurable params
    private final int numberOfCores;
    /**
     * Tuning levels handed to the engine in initializePhotoSolid; a negative value skips that
     * level's setter.
     */
    private final int blurCorrectionLevel;
    private final int lumaNoiseReductionLevel;
    private final int chromaNoiseReductionLevel;
    private final int sharpnessEnhanceLevel;
    private final int saturationLevel;
    private final int gainLevel;
    private final int gammaLevel;
    private final int contrastLevel;
    private final boolean saveInputImage;
    private final boolean addWaterMark;

    /**
     * Sum of array lengths and buffer capacities from addImage and addImageBuffer. addImageRaw
     * does not add to it, and nothing resets it.
     */
    private long totalBytes;
    private ArrayList<MorphoImageDataEx> inputImages =
            new ArrayList<MorphoImageDataEx>();

    /**
     * Created by initializePhotoSolid on each composeImage, and finished and nulled by
     * releasePhotoSolid.
     */
    private MorphoPhotoSolid photoSolid;
    /**
     * Allocated by startPhotoSolid and returned by composeImage. cleanup does not close it, and
     * composeImage clears this field on return, so the returned image passes to the caller.
     */
    private MorphoImageDataEx resultImage;

    ////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////

    public LowLightComposer(
            String format,
            int imageCount,
            Size photoSize,
            int jpegRotation,
            int numberOfCores,
            int blur,
            int luma,
            int chroma,
            int sharp,
            int saturation,
            int gain,
            int gamma,
            int contrast,
            boolean mSaveInputImage,
            boolean addWaterMark) {
        this.imageFormat = format;
        this.imageCount = imageCount;
        this.photoSize = new Size(photoSize.getWidth(), photoSize.getHeight());
        this.jpegRotation = jpegRotation;
        this.numberOfCores = numberOfCores;
        this.saveInputImage = mSaveInputImage;
        this.addWaterMark = addWaterMark;

        // Both branches store the arguments unchanged, so the flag only shows up in the log line
        // below.
        if (CameraConfig.enabled) {
            this.blurCorrectionLevel = blur;
            this.lumaNoiseReductionLevel = luma;
            this.chromaNoiseReductionLevel = chroma;
            this.sharpnessEnhanceLevel = sharp;
            this.saturationLevel = saturation;
            this.gainLevel = gain;
            this.gammaLevel = gamma;
            this.contrastLevel = contrast;
        } else {
            this.blurCorrectionLevel = blur;
            this.lumaNoiseReductionLevel = luma;
            this.chromaNoiseReductionLevel = chroma;
            this.sharpnessEnhanceLevel = sharp;
            this.saturationLevel = saturation;
            this.gainLevel = gain;
            this.gammaLevel = gamma;
            this.contrastLevel = contrast;
        }

        // Logs the chosen settings once per composer through the platform logger.
        Log.d(TAG, "-------------------LOW LIGHT TUNING-----------------");
        Log.d(TAG, "TUNING ENABLE: " + CameraConfig.enabled);
        Log.d(TAG, "mImageDataFormat: " + imageFormat);
        Log.d(TAG, "mTotalImageCount: " + imageCount);
        Log.d(TAG, "mPhotoSize: " + photoSize);
        Log.d(TAG, "mJpegRotation: " + jpegRotation);
        Log.d(TAG, "mNumberOfCores: " + numberOfCores);
        Log.d(TAG, "mBlurCorrectionLevel: " + blurCorrectionLevel);
        Log.d(TAG, "mLumaNoiseReductionLevel: " + lumaNoiseReductionLevel);
        Log.d(TAG, "mChromaNoiseReductionLevel: " + chromaNoiseReductionLevel);
        Log.d(TAG, "mSharpnessEnhanceLevel: " + sharpnessEnhanceLevel);
        Log.d(TAG, "mSaturationLevel: " + saturationLevel);
        Log.d(TAG, "mGainLevel: " + gainLevel);
        Log.d(TAG, "mGammaLevel: " + gammaLevel);
        Log.d(TAG, "mContrastLevel: " + contrastLevel);
        Log.d(TAG, "mSaveInputImage: " + saveInputImage);
        Log.d(TAG, "-------------------LOW LIGHT END-----------------");
    }

    ////////////////////////////////////////////////////////
    //  FrameSource interface implementation
    ////////////////////////////////////////////////////////

    @Override
    public int getJpegRotation() {
        return jpegRotation;
    }

    /**
     * Wraps the array with the photo size and format under the given id. Arrival order is the
     * order in which frames are fed to the engine.
     */
    public void addImage(byte[] imageData, int id) {

        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        totalBytes += imageData.length;
        MorphoImageDataEx input_morphoImageDataEx =
                new MorphoImageDataEx(
                        photoSize.getWidth(),
                        photoSize.getHeight(),
                        imageFormat,
                        imageData,
                        id);
        inputImages.add(input_morphoImageDataEx);
    }

    /**
     * Counts the buffer's capacity, not its remaining bytes.
     */
    public void addImageBuffer(ByteBuffer buffer, int id) {
        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        totalBytes += buffer.capacity();
        MorphoImageDataEx input_morphoImageDataEx =
                new MorphoImageDataEx(
                        photoSize.getWidth(),
                        photoSize.getHeight(),
                        imageFormat,
                        buffer,
                        id);
        inputImages.add(input_morphoImageDataEx);
    }

    /**
     * Raw frames keep their own width, height and numeric format next to the photo size, and their
     * bytes are not added to totalBytes.
     */
    public void addImageRaw(byte[] rawImageData, int width, int height, int format, int id) {
        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        MorphoImageDataEx input_morphoImageDataEx =
                new MorphoImageDataEx(
                        photoSize.getWidth(),
                        photoSize.getHeight(),
                        width,
                        height,
                        imageFormat,
                        rawImageData,
                        format,
                        id);
        inputImages.add(input_morphoImageDataEx);
    }

    @Override
    public boolean saveTo(String imageFormat) {
        return false;
    }

    @Override
    public Object getPrimaryImage() {
        return composeImage();
    }

    /**
     * Closes every held input and finishes the engine, so after release no frame data is left for
     * the getters.
     */
    public void cleanup() {
        releasePhotoSolid();
    }

    public MorphoImageDataEx getFirstImage() {
        if (inputImages.isEmpty()) {
            return null;
        }
        return inputImages.get(0);
    }

    @Override
    public Object getThumbnailData() {
        return getFirstImage();
    }

    /**
     * Returns the first held input. If it lives in the native heap, a new image is allocated and
     * width*height*3/2 bytes are copied into it, e.g. 3,110,400 bytes for 1920x1080. A failed copy
     * closes the new image and returns null; an image outside the native heap is returned itself.
     */
    @Override
    public Object getSecondaryImage() {
        if (inputImages.isEmpty()) {
            return null;
        }
        MorphoImageDataEx image = inputImages.get(0);
        if (image != null && image.isInNativeHeap())
        {
            final int width = photoSize.getWidth();
            final int height = photoSize.getHeight();
            int size = width * height * 3 / 2;
            MorphoImageDataEx copyImage = new MorphoImageDataEx(
                    width,
                    height,
                    imageFormat);
            if (MorphoImageDataEx.s_copyData(image, copyImage, size) != 0) {
                copyImage.close();
                image = null;
            } else {
                image = copyImage;
            }
        }
        return image;
    }

    @Override
    public void release() {
        cleanup();
    }

    /**
     * Result image size at 3/2 bytes per pixel plus the input bytes counted so far. For 4000x3000
     * with nothing added this is 18,000,000.
     */
    @Override
    public long getPaddingSize() {
        return photoSize.getWidth() * photoSize.getHeight() * 3 / 2
                + totalBytes;
    }

    /**
     * Asks MorphoPhotoSolid for its working buffer size for imageCount frames at the photo size
     * and format; initializePhotoSolid requests the same size.
     */
    @Override
    public long getEstimatedSize() {
        return MorphoPhotoSolid.getBufferSize(
                photoSize.getWidth(),
                photoSize.getHeight(),
                imageCount,
                imageFormat);
    }

    ////////////////////////////////////////////////////////
    //  methods
    ////////////////////////////////////////////////////////

    public MorphoImageData composeImage() {
        CameraLog.logDebug(TAG, "composeImage start");
        // The engine is told to merge exactly imageCount frames, so a short or long burst is
        // refused before any engine is built.
        if (imageCount != inputImages.size()) {
            CameraLog.logError(
                    TAG,
                    "composeImage invalid image count:" + inputImages.size());
            // composeImage clears this field on return, so a result handed to a caller is not
            // referenced here.
            if (resultImage != null) {
                resultImage.close();
            }
            resultImage = null;
        } else {
            final int width = photoSize.getWidth();
            final int height = photoSize.getHeight();
            // The engine has to exist before startPhotoSolid calls startEx on it, and startEx is
            // issued before any frame is added. Neither return value is checked here.
            initializePhotoSolid(width, height, imageCount);
            startPhotoSolid(width, height);

            for (MorphoImageDataEx morphoImageDataEx : inputImages) {
                // Null entries are skipped, so they are neither saved nor merged.
                if (morphoImageDataEx != null) {
                    if (saveInputImage) {
                        LoggerHolder.getLogger().saveBuffer(
                                morphoImageDataEx.getByteBuffer(),
                                imageFormat,
                                morphoImageDataEx.getId(),
                                photoSize,
                                jpegRotation,
                                "lowlight");
                    }
                    addImageToPhotoSolid(morphoImageDataEx);
                }
            }

            if (photoSolid != null) {
                CameraLog.logDebug(TAG, "composeImage PhotoSolid.getResult");
                int mergeResult;
                // A nonzero result is logged and triggers the fallback below.
                mergeResult = photoSolid.getResult();
                if (mergeResult != 0) {
                    CameraLog.logError(TAG, "composeImage PhotoSolid.getResult error:" + mergeResult);
                    // error, return first image
                    MorphoImageDataEx image = inputImages.remove(0);
                    // The other inputs are closed at once. The first frame survives only as its
                    // copy in resultImage and is closed once the copy is done.
                    clearInputs();
                    final int size = photoSize.getWidth() * photoSize.getHeight() * 3 / 2;
                    // Copies width*height*3/2 bytes, e.g. 18,000,000 for 4000x3000. If the copy
                    // fails, no result is left and the caller gets null.
                    if (MorphoImageDataEx.s_copyData(image, resultImage, size) != 0) {
                       resultImage.close();
                       resultImage = null;
                    }
                    image.close();
                }

                CameraLog.logInfo(TAG, "composeImage PhotoSolid.merged addWaterMask " + addWaterMark);
                // resultImage is null here only when the fallback copy failed, so the watermark is
                // skipped just in that case.
                if (addWaterMark && resultImage != null) {
                    photoSolid.addWaterMask(resultImage, 0);
                }

                CameraLog.logDebug(TAG, "composeImage PhotoSolid.reset");
                // The reset result is only logged; cleanup finishes the engine right after.
                if ((mergeResult = photoSolid.reset()) != 0) {
                    CameraLog.logError(TAG, "composeImage PhotoSolid.reset error:" + mergeResult);
                }
            }
        }
        // Inputs are closed here on every path, then cleanup finishes the engine; neither step
        // touches the result image.
        clearInputs();
        cleanup();
        CameraLog.logDebug(TAG, "composeImage end");
        MorphoImageDataEx composed = resultImage;
        resultImage = null;
        return composed;
    }

    /**
     * Sizes and creates the engine from getBufferSize, then sets the format, the frame count and
     * each non-negative tuning level. A setter failure is only logged and the remaining setters
     * still run. The value returned is that of the last setter that ran, and composeImage does not
     * use it.
     */
    private int initializePhotoSolid(int width, int height, int imageCount) {
        int bufferSize =
                MorphoPhotoSolid.getBufferSize(width,
                        height,
                        imageCount,
                        imageFormat);
        CameraLog.logDebug(TAG,
                String.format("initializePhotoSolid buffer size = %d, " +
                                "imageCount = %d, " +
                                "blurCorrection = %d, " +
                                "lumaNr = %d, " +
                                "chromaNr = %d, " +
                                "sharpEnhance = %d, " +
                                "saturation = %d, " +
                                "gain = %d, " +
                                "gamma = %d, " +
                                "contrast = %d",
                        bufferSize,
                        imageCount,
                        blurCorrectionLevel,
                        lumaNoiseReductionLevel,
                        chromaNoiseReductionLevel,
                        sharpnessEnhanceLevel,
                        saturationLevel,
                        gainLevel,
                        gammaLevel,
                        contrastLevel
                )
        );
        photoSolid = new MorphoPhotoSolid(bufferSize, width, height);


        int result;
        if ((result = photoSolid.setImageFormat(imageFormat)) != 0) {
            CameraLog.logError(TAG, "initializePhotoSolid setImageFormat error:" + result);
        }

        if ((result = photoSolid.setNumberOfMergeImages(imageCount)) != 0) {
            CameraLog.logError(TAG, "initializePhotoSolid setNumberOfMergeImages error:" + result);
        }
        // negative levels keep the library defaults
        if (blurCorrectionLevel >= 0) {
            if ((result =
                    photoSolid.setObjBlurCorrectionLevel(blurCorrectionLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setObjBlurCorrectionLevel error:" + result);
            }
        }

        if (lumaNoiseReductionLevel >= 0) {
            if ((result =
                    photoSolid.setLumaNoiseReductionLevel(lumaNoiseReductionLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setLumaNoiseReductionLevel error:" + result);
            }
        }

        if (chromaNoiseReductionLevel >= 0) {
            if ((result =
                    photoSolid.setChromaNoiseReductionLevel(chromaNoiseReductionLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setChromaNoiseReductionLevel error:" + result);
            }
        }

        if (sharpnessEnhanceLevel >= 0) {
            if ((result =
                    photoSolid.setSharpnessEnhanceLevel(sharpnessEnhanceLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setSharpnessEnhanceLevel error:" + result);
            }
        }

        if (saturationLevel >= 0) {
            if ((result =
                    photoSolid.setSaturationLevel(saturationLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setSaturationLevel error:" + result);
            }
        }

        if (gainLevel >= 0) {
            if ((result = photoSolid.setGainLevel(gainLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setGainLevel error:" + result);
            }
        }

        if (gammaLevel >= 0) {
            if ((result = photoSolid.setGammaLevel(gammaLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setGammaLevel error:" + result);
            }
        }

        if (contrastLevel >= 0) {
            if ((result = photoSolid.setContrastLevel(
                    contrastLevel))
                    != 0) {
                CameraLog.logError(TAG, "initializePhotoSolid setContrastLevel error:" + result);
            }
        }
        return result;
    }

    /**
     * Closes the inputs before finishing the engine. A second call finds nothing to release.
     */
    private void releasePhotoSolid() {
        CameraLog.logDebug(TAG, "cleanupPhotoSolid");
        clearInputs();
        if (photoSolid != null) {
            photoSolid.finish();
            photoSolid = null;
        }
    }

    /**
     * Allocates a new resultImage at the photo size and starts the engine on it with the frame and
     * core counts. Returns false only when startEx reports an error, which is logged.
     */
    private boolean startPhotoSolid(int width, int height) {
        CameraLog.logDebug(TAG, "startPhotoSolid");
        resultImage =
                new MorphoImageDataEx(
                        width,
                        height,
                        imageFormat);

        int result = photoSolid.startEx(resultImage, imageCount, numberOfCores);
        CameraLog.logDebug(TAG, "startPhotoSolid done");
        if (result != 0) {
            CameraLog.logError(TAG, "startPhotoSolid startEx error:" + result);
            return false;
        }
        return true;
    }

    /**
     * Feeds one frame. A failure is logged and the next frame is still added; with no engine the
     * frame is skipped with a warning.
     */
    private void addImageToPhotoSolid(MorphoImageDataEx morphoImageDataEx) {

        final int id = morphoImageDataEx.getId();
        if (photoSolid != null) {
            CameraLog.logDebug(TAG, "addImageDataToPhotoSolid addImageEx start :" + id);

            int result = photoSolid.addImageEx(morphoImageDataEx);
            CameraLog.logDebug(TAG, "addImageToPhotoSolid addImageEx done");

            if (result != 0) {
                CameraLog.logError(TAG, "addImageDataToPhotoSolid addImageEx error:" + result);
            }
        } else {
            CameraLog.logWarning(TAG, "addImageDataToPhotoSolid null photo solid : " + id);
        }
    }

    /**
     * Called both by composeImage and by releasePhotoSolid, so a normal compose empties the inputs
     * twice, and the second call finds nothing.
     */
    private void clearInputs() {
        releaseInputImages();
    }

    /**
     * Empties inputImages from the front, closing each non-null image; getFirstImage and
     * getSecondaryImage return null afterwards.
     */
    private void releaseInputImages() {
        while (inputImages.size() > 0) {
            MorphoImageDataEx image = inputImages.remove(0);
            if (image != null) {
                image.close();
                CameraLog.logDebug(TAG, "releaseInputImageData input image:" + image.getId());
            }
        }
    }

}
