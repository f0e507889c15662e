package com.garrobex.camera.system.camera;

/**
 * Abstraction of an Image or a ByteBuffer, holding
 * the relevant information to retrieve either type from the underlying
 * camera implementation.
 *
 */
public interface FrameSource {
    /**
     * Check whether the given format is supported by this FrameSource
     * @param format  the format name
     * @return boolean - True if the format is supported, else false
     */
    boolean isFormatSupported(String format);

    /**
     * Retrieve the underlying frame from the FrameSource
     * @return ByteBuffer or Image, depending on the underlying camera implementation
     */
    Object getFrame();

    /**
     * Return the metadata for the current frame source
     * @return Handle to metadata in the current frame
     */
    Object getMetadata();

    /**
     * Return the original buffer from the framesource
     * @return Handle to the original ByteBuffer
     */
    Object getBuffer();

    /**
     * getFrame, getMetadata and getBuffer all return Object, so callers must test for ByteBuffer
     * or Image before casting.
     */
    void release();

    /**
     * Returns the current frame count
     * @return Frame count
     */
    int getCount();

    /**
     * The timestamp and duration are long values in nanoseconds.
     */
    long getTimestampNanos();

    long getDurationNanos();
}
