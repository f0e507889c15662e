package com.garrobex.camera.system.camera;

/**
 * Abstraction of an Image or a ByteBuffer, holding
 * the relevant information to retrieve either type from the underlying
 * camera implementation.
 *
 */
public interface FrameSource {
    /**
     * Save the composed image to the given path, where the source can write it itself
     * @param format  the file path
     * @return boolean - True if the image was saved, else false
     */
    boolean saveTo(String format);

    /**
     * Retrieve the composed frame from the FrameSource
     * @return ByteBuffer or Image, depending on the underlying camera implementation
     */
    Object getPrimaryImage();

    /**
     * Return the first captured frame, kept for the thumbnail
     * @return Handle to that frame
     */
    Object getThumbnailData();

    /**
     * Return a copy of the first captured frame
     * @return Handle to the copied frame
     */
    Object getSecondaryImage();

    /**
     * getPrimaryImage, getThumbnailData and getSecondaryImage all return Object, so callers must
     * test the type before casting.
     */
    void release();

    /**
     * Returns the JPEG rotation of the frames
     * @return Rotation in degrees
     */
    int getJpegRotation();

    /**
     * The estimated and padding sizes are byte counts.
     */
    long getEstimatedSize();

    long getPaddingSize();

    /**
     * The flash mode of the composed frames: a composed shot is taken without flash.
     * @return FlashMode.OFF
     */
    default CameraCapabilities.FlashMode getExposureMode() {
        return CameraCapabilities.FlashMode.OFF;
    }
}
