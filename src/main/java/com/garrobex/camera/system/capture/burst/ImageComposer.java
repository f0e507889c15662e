/*
 * Turns a MorphoImageData frame from a FrameSource into JPEG bytes plus EXIF. prepare picks the
 * primary or secondary image and loads EXIF through the overridable loadExif. It can run a
 * RenderScript effect on an RGBA conversion of the frame. It then encodes either the filtered
 * bitmap or the raw YUV data with the selected encoder, and makes sure the EXIF has a thumbnail.
 * Thumbnails come from a downsampled NV21 copy of the frame. Subclasses supply the media type and
 * extra EXIF tags, and useSecondarySource must run before prepare. Whatever the outcome, prepare
 * closes the frame data and releases the source.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ThumbnailUtils;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;

import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.effect.RenderScriptEffect;
import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.util.Logger;
import com.garrobex.morpho.MorphoImageData;

import java.io.ByteArrayOutputStream;

/**
 * Base class for captures composed from Morpho image data.
 * The composed frame is encoded as JPEG, optionally after applying a RenderScript effect.
 * <p>
 * This class manages the Morpho image data lifecycle and cleans up after itself.
 */
public abstract class ImageComposer extends JpegCapture {

    private static final String TAG = "CPCT";

    /**
     * Provides the Morpho image data.
     */
    protected FrameSource camera;

    /**
     * Morpho image data used for JPEG.
     */
    private MorphoImageData morphoData;
    /**
     * JPEG data the EXIF is loaded from.
     */
    protected byte[] jpegData;

    /**
     * Chooses which FrameSource image prepare reads. The HDR and low-light subclasses also test it
     * in their overrides to decide which tags to write. Only useSecondarySource clears it.
     */
    protected boolean usePrimarySource = true;

    /**
     * @param camera   provides the image data.
     * @param jpegData JPEG data the EXIF is loaded from.
     */
    public ImageComposer(FrameSource camera, byte[] jpegData) {
        // A null source is rejected here because prepare, the size getters and putDimensions all
        // call it without a check.
        if (camera == null) {
            throw new IllegalArgumentException();
        }

        this.camera = camera;
        this.jpegData = jpegData;
    }

    @Override
    protected boolean prepare() {
        try {
            Logger.verbose(TAG, "Compose start");
            Object source;
            if (usePrimarySource) {
                source = camera.getPrimaryImage();
            } else {
                source = camera.getSecondaryImage();
            }
            // Anything other than a MorphoImageData, null included, fails the instanceof test and
            // ends prepare with a PrepareException.
            if (source instanceof MorphoImageData) {
                morphoData = (MorphoImageData) source;
            } else {
                Logger.error(TAG, "null mMorphoImageData");
                throw new ImageCapture.PrepareException("null MorphoImageData");
            }

            setExposureMode(camera.getExposureMode());

            Logger.verbose(TAG, "Prepare Exif");
            // EXIF is loaded before encoding because the effect path below writes its thumbnail
            // into exifData. Subclass overrides add their tags at this point.
            loadExif(jpegData);

            // Apply possible effect
            Bitmap effectBitmap = null;
            if (effect instanceof RenderScriptEffect) {
                Logger.verbose(TAG, "create filtered bitmap");
                // array() needs a ByteBuffer backed by an accessible array. Otherwise it throws a
                // runtime exception, and the generic catch below makes prepare return false.
                byte[] yuv = morphoData.getByteBuffer().array();
                int yuvSize = yuv.length;
                int width = morphoData.getWidth();
                int height = morphoData.getHeight();

                RenderScript rs = RenderScriptEffect.getName();
                ScriptIntrinsicYuvToRGB script = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
                Allocation ain = null;
                Allocation arbg = null;
                Allocation aout = null;
                try {
                    // The input allocation is a flat byte array the size of the whole YUV buffer,
                    // while both RGBA allocations are width by height. The intrinsic converts into
                    // arbg, and the effect reads arbg and writes aout.
                    Type.Builder tbIn = new Type.Builder(rs, Element.U8(rs)).setX(yuvSize);
                    Type.Builder tbRgb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

                    ain = Allocation.createTyped(rs, tbIn.create());
                    arbg = Allocation.createTyped(rs, tbRgb.create());
                    aout = Allocation.createTyped(rs, tbRgb.create());

                    ain.copyFrom(yuv);

                    script.setInput(ain);
                    script.forEach(arbg);

                    // When the effect reports failure, effectBitmap stays null and the unfiltered
                    // frame is encoded instead.
                    boolean result = effect.filterAllocation(arbg, aout, rs, width, height);
                    if (result) {
                        effectBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        aout.copyTo(effectBitmap);
                    }
                } finally {
                    // The allocations and the script are destroyed even if conversion or filtering
                    // throws. Each allocation is null-checked because an earlier create may have
                    // failed.
                    if (ain != null) {
                        ain.destroy();
                    }

                    if (arbg != null) {
                        arbg.destroy();
                    }

                    if (aout != null) {
                        aout.destroy();
                    }

                    script.destroy();
                }
            }

            // Encode to JPEG bytes
            Logger.verbose(TAG, "Encode Jpeg");
            // data is cleared first, so a result from an earlier prepare cannot get through the
            // null checks below.
            data = null;
            if (effectBitmap != null) {
                try {
                    data = encodeBitmap(effectBitmap, encoderType);
                } catch (OutOfMemoryError err) {
                    // If we run out of memory, just discard the effect
                    Logger.error(TAG, "Can't apply effect: " + err.getLocalizedMessage());
                }
                if ((data != null) && (exifData != null)) {
                    // When unset, thumbnailSize is taken from the existing EXIF thumbnail or from
                    // an eighth of the frame, rounded down to even. For example, a 4000x3000 frame
                    // gives 500 and 375, which becomes 500x374.
                    if (thumbnailSize == null) {
                        // Without a thumbnail size, use the size of the EXIF thumbnail
                        // or an eighth of the frame
                        if (exifData.hasThumbnail()) {
                            Bitmap b = exifData.getThumbnailBitmap();
                            thumbnailSize = new Size(b.getWidth(), b.getHeight());
                        } else {
                            int w = morphoData.getWidth();
                            int h = morphoData.getHeight();
                            int tw = ((w / 8) >> 1) << 1;
                            int th = ((h / 8) >> 1) << 1;
                            thumbnailSize = new Size(tw, th);
                        }
                    }
                    // extractThumbnail scales and center-crops the filtered bitmap to the target
                    // size, so the EXIF thumbnail shows the effect too.
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(effectBitmap,
                            thumbnailSize.getWidth(), thumbnailSize.getHeight());
                    exifData.setThumbnail(thumb, 70);
                }
                // The filtered bitmap is recycled once the JPEG and thumbnail are taken from it,
                // including when encoding it ran out of memory.
                effectBitmap.recycle();
            }
            // data is still null here when there was no effect, the effect failed, or encoding the
            // filtered bitmap ran out of memory. The raw frame is then encoded with the chosen
            // encoder.
            if (data == null) {
                data = encodeData(morphoData, encoderType);
            }

            // Throws PrepareException
            if (data == null) {
                throw new ImageCapture.PrepareException("encoding failed");
            }

            // Generate the EXIF thumbnail if there is none
            useExifThumbnail();

            Logger.verbose(TAG, "Compose end");

            // Catch runtime exceptions but not application prepare exceptions
        } catch (ImageCapture.PrepareException e) {
            // prepare declares no checked exceptions, so PrepareException is unchecked. It is
            // rethrown before the generic Exception catch can turn it into a false result.
            throw e;
        } catch (Exception e) {
            Logger.error(TAG, "Exception: " + e.getLocalizedMessage());
            return false;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to also
            // yield false.
            Logger.error(TAG, "prepareDataInternal: " + e.getLocalizedMessage());
            return false;
        } finally {
            // This block runs on success, on a false return and on a rethrown PrepareException
            // alike. It drops the encoder reference, closes the frame data and releases the
            // source, so nothing may read morphoData after prepare returns.
            if (hwEncoder != null) {
                hwEncoder.removeReference(this);
            }
            // The data is closed here on every encoder path.
            if (morphoData != null) {
                morphoData.close();
            }

            camera.release();
        }

        return true;
    }

    /**
     * Adds a thumbnail only when EXIF exists and has none yet, for example after the path without
     * an effect. It samples the frame by a factor of 8 and compresses at quality 70. A failed
     * generation passes null to setThumbnailData.
     */
    void useExifThumbnail() {
        if (exifData == null || exifData.hasThumbnail()) {
            return;
        }

        byte[] thumbnail = generateThumbnail(morphoData, 8, 70);
        exifData.setThumbnailData(thumbnail);
    }

    /**
     * Only the hardware path has a fallback, switching to the Morpho engine when it returns null.
     * A null from the Android path is passed up unchanged and makes prepare throw.
     */
    private byte[] encodeData(MorphoImageData image, JpegEncoder encoder) {
        byte[] encoded = null;

        switch (encoder) {
            case ANDROID_SW_JPEG_ENCODER:
                encoded = encodeWithAndroid(image);
                break;
            case QC_HW_JPEG_ENCODER:
                encoded = encodeDataWithHwEncoder(image);
                // if hw failed (encoded == null), try software morpho
                if (encoded == null) {
                    encoded = encodeWithMorphoEngine(image);
                }
                break;
            default:
                encoded = encodeWithMorphoEngine(image);
                break;
        }

        return encoded;
    }

    /**
     * Encode JPEG data using the default Android methods.
     */
    private byte[] encodeWithAndroid(MorphoImageData image) {
        Logger.verbose(TAG, "encodeWithAndroid");
        int width = image.getWidth();
        int height = image.getHeight();

        // Quality 100. The image stays open, since the thumbnail is read from it afterwards.
        byte[] encodedJpeg = CameraUtils.compressYuvToJpeg(
                image.getByteBuffer(),
                width,
                height,
                100
        );

        return encodedJpeg;
    }


    /**
     * Create one bitmap to be used as a thumbnail.
     *
     * @param data        MorphoImageData source.
     * @param orientation of the bitmap.
     * @return bitmap.
     */
    public Bitmap createThumbnailBitmap(Object data, int orientation) {
        // Any argument that is not a MorphoImageData, null included, yields null.
        Bitmap thumbnail = null;

        if (data instanceof MorphoImageData) {
            thumbnail = thumbnailBitmapFromYuv((MorphoImageData) data, orientation, 8, 70, effect);
        }

        return thumbnail;
    }

    /**
     * Builds a rotated preview from a downsampled copy of the frame. The YUV data is compressed to
     * JPEG, then either decoded or handed to the RenderScript effect's filterBytes, which returns
     * a bitmap directly. Exceptions, including a null YuvImage, end in a logged warning and null.
     * A compressToJpeg that returns false also gives null, but without a log.
     */
    private Bitmap thumbnailBitmapFromYuv(MorphoImageData data, int orientation, int factor, int quality, ShaderFilter effect) {
        Logger.verbose(TAG, "generateThumbnailBitmapFromYUV");
        Bitmap thumbnail = null;

        try {

            YuvImage imageYUV = createYuvImage(data, factor);
            if (imageYUV == null) {
                throw new Exception("null YuvImage");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(63535);
            boolean complete = imageYUV.compressToJpeg(new Rect(0, 0, imageYUV.getWidth(), imageYUV.getHeight()), quality, baos);
            if (complete) {
                baos.close();
                byte[] jpegData = baos.toByteArray();

                Bitmap thumb;
                boolean filtered = false;
                if (effect instanceof RenderScriptEffect) {
                    thumb = effect.filterBytes(jpegData);
                    filtered = true;
                } else {
                    thumb = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                }

                if (thumb != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    // With filtering on, createBitmap sizes the result to the rotated bounds, so
                    // 90 or 270 degrees swap width and height.
                    thumbnail = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);

                    // With no effective rotation, createBitmap may return the source itself, hence
                    // the comparison. A bitmap from the effect is never recycled here, only one
                    // decoded in this method.
                    if (!thumb.equals(thumbnail) && !filtered) {
                        thumb.recycle();
                    }
                    Logger.verbose(TAG, "generateThumbnailBitmapFromYUV done");
                }
            }
        } catch (Exception ex) {
            thumbnail = null;
            Logger.warn(TAG, "error creating thumbnail: " + ex.getMessage());
        }

        return thumbnail;
    }

    /**
     * Same downsample and compression as the bitmap path, but it returns the JPEG bytes
     * themselves, or null on any failure.
     */
    private byte[] generateThumbnail(MorphoImageData imageData, int factor, int quality) {
        Logger.verbose(TAG, "Generate thumbnail");
        byte[] thumbData = null;
        try {
            YuvImage imageYUV = createYuvImage(imageData, factor);
            if (imageYUV == null) {
                throw new Exception("null YuvImage");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(63535);
            boolean complete = imageYUV.compressToJpeg(new Rect(0, 0, imageYUV.getWidth(), imageYUV.getHeight()), quality, baos);
            if (complete) {
                baos.close();
                thumbData = baos.toByteArray();
            }
        } catch (Exception error) {
            Logger.warn(TAG, "error creating thumbnail: " + error.getMessage());
        }
        return thumbData;
    }

    private YuvImage createYuvImage(MorphoImageData imageData, int factor) {
        YuvImage imageYUV = null;
        // A null sample from getSampleBytes yields a null image, which both callers turn into an
        // exception.
        byte[] imageBytes = imageData.getSampleBytes(factor);
        if (imageBytes != null) {
            // Dimensions are divided by factor, then rounded down to even, because NV21 stores
            // chroma per 2x2 pixel block. For example, 1001 / 8 = 125 becomes 124.
            int width = ((imageData.getWidth() / factor) >> 1) << 1;
            int height = ((imageData.getHeight() / factor) >> 1) << 1;
            imageYUV = new YuvImage(imageBytes, ImageFormat.NV21, width, height, null);
        }
        return imageYUV;
    }

    @Override
    public void reset() {
        super.reset();
        // Only the reference is dropped here; prepare's finally block is what closes the frame
        // data.
        morphoData = null;
    }

    /**
     * Call this before prepare, since prepare and the subclass overrides read usePrimarySource.
     */
    public void useSecondarySource() {
        usePrimarySource = false;
    }

    @Override
    public long getEstimatedSize() {
        // The estimate is the frame source's own figure plus 65535.
        return camera.getEstimatedSize() + 65535L;
    }

    @Override
    public long getPaddingSize() {
        return camera.getPaddingSize();
    }

    @Override
    public long getTotalSize() {
        return super.getTotalSize();
    }

    @Override
    protected void putDimensions(ContentValues values) {
        // width and height are the picture size before the frame source's jpeg rotation
        if (camera.getJpegRotation() % 180 == 0) {
            values.put("height", this.height);
            values.put("width", this.width);
        } else {
            values.put("height", this.width);
            values.put("width", this.height);
        }
    }
}
