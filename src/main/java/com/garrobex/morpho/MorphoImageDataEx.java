/*
 * Wraps the same image data as its parent but builds and frees the native structures through
 * separate Ex native calls, and adds get and set access to planar strides. The parent constructors
 * call init, so the init overrides here run during construction and pick the Ex allocation for
 * every constructor. close mirrors how the image was built: ByteBuffer-backed or native-buffer.
 */
package com.garrobex.morpho;

import java.nio.ByteBuffer;

public class MorphoImageDataEx extends MorphoImageData
{

	public MorphoImageDataEx( int width, int height, int packedPixelStride, int channelStride, String format, byte[] buffer, int inPadBufferSize, int id )
	{
		// The parent throws OutOfMemoryError when the overridden init returns 0 for this native
		// copy.
		super( width, height, packedPixelStride, channelStride, format, buffer, inPadBufferSize, id );
	}

	public MorphoImageDataEx( int width, int height, String format )
	{
		// The parent allocates a direct buffer of width*height*3/2 bytes, e.g. 640x480 gives
		// 460800 bytes.
		super( width, height, format );
	}

	public MorphoImageDataEx( int width, int height, String format, byte[] byteBuffer, int id )
	{
		super( width, height, format, byteBuffer, id );
	}

	public MorphoImageDataEx( int width, int height, String format, ByteBuffer byteBuffer, int id )
	{
		super( width, height, format, byteBuffer, id );
	}

	public MorphoImageDataEx( int width, int height, String format, int bufferSize, int id )
	{
		super( width, height, format, bufferSize, id );
	}

	public void setPlanarStride( int format, int[] stride )
	{
		// Reads stride[0] to stride[2], so an array shorter than three throws before the native
		// call.
		nativeSetPlanarStride( this.mImageDataPtr, format, stride[0], stride[1], stride[2] );
		return;
	}

	public void getPlanarStride( int[] stride )
	{
		// The native code fills the caller's array in place.
		nativeGetPlanarStride( this.mImageDataPtr, stride );
		return;
	}

	/**
	 * Runs from the parent constructor, so it must not depend on any state set in this subclass's
	 * constructors.
	 */
	@Override
	protected long init( int width, int height, String format, ByteBuffer mByteBuffer2 )
	{
		this.mWidth = width;
		this.mHeight = height;
		this.mFormat = format;
		return nativeCreateImageDataEx( width, height, format, mByteBuffer2 );
	}

	@Override
	protected long init( int width, int height, String format, int buffsize )
	{
		this.mWidth = width;
		this.mHeight = height;
		this.mFormat = format;
		return nativeCreateImageDataExAndBuffer( width, height, format, buffsize );
	}

	@Override
	protected long init( int width, int height, int packedPixelStride, int channelStride, String format, int inPadBufferSize, byte[] buffer )
	{
		this.mWidth = width;
		this.mHeight = height;
		this.mFormat = format;
		return this.nativeCreateImageDataExAndBufferWithCopy( width, height, packedPixelStride, channelStride, format, inPadBufferSize, buffer );
	}

	@Override
	public void close()
	{
		if ( this.mImageDataPtr != 0 )
		{
            // A ByteBuffer-backed image frees only the native structure, while a native-heap image
            // frees the structure and its buffer together.
            if ( this.mByteBuffer != null )
            {
                this.nativeDestroyImageDataEx( this.mImageDataPtr );
            }
            else
            {
                this.nativeDestroyImageDataExAndBuffer( this.mImageDataPtr );
            }

			// Zeroing the pointer makes a second close skip the native release.
			this.mImageDataPtr = 0;
		}
        this.mByteBuffer = null;
	}

	/**
	 * Determine if this instance contains an initialized MorphoImageData.
	 *
	 * @return boolean: true if MorphoImageData is available, false otherwise
	 */
	@Override
	public boolean isInitialized()
	{
		return ( mImageDataPtr != 0 );
	}

	private final native long nativeCreateImageDataEx( int width, int height, String format, ByteBuffer byteBuffer );

	private final native long nativeCreateImageDataExAndBuffer( int width, int height, String format, int bufferSize );

	private final native long nativeCreateImageDataExAndBufferWithCopy( int width, int height, int packPixelStride, int channelStride, String format, int bufferSize, byte[] buffer );

	private final native void nativeGetPlanarStride( long imageDataPtrLong, int[] stride );

	private final native void nativeSetPlanarStride( long imageDataPtrLong, int format, int strideA, int strideB, int strideC );

	private final native int nativeDestroyImageDataEx( long imageDataPtrLong );

	private final native int nativeDestroyImageDataExAndBuffer( long imageDataPtrLong );
}
