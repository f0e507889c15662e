package com.garrobex.morpho;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to represent image data for Morpho native components.
 *
 */
public class MorphoImageData
{

	/**
	 * 0 means no native image exists: creation failed or close() has run. isInitialized() reports
	 * exactly this.
	 */
	protected long mImageDataPtr = 0;
	private int mId = 0;
	protected int mWidth;
	protected int mHeight;
	protected String mFormat;
	/**
	 * Non-null means the pixels live in this Java buffer; null means they live in the native heap.
	 * close() relies on this to choose which native destroy to call.
	 */
	protected ByteBuffer mByteBuffer;
	private int mNativeBufferSize = 0;

	private static final String TAG = "MID";

	public ByteBuffer getByteBuffer()
	{
		return this.mByteBuffer;
	}

	public int getId()
	{
		return this.mId;
	}

	/**
	 * Allocates memory in the JNI heap for MorphoImageData.  This constructor is useful
	 * when you have already allocated the ByteBuffer (ordered in the nativeOrder()).
	 *
	 * @param width        The width (in pixels) of the image to create
	 * @param height       The height (in pixels) of the image to create
	 * @param format       One of the ImageDataFormat's enumerated values
	 * @param byteBuffer   A direct ByteBuffer (ByteBuffer.allocateDirect) already allocated with the correct size
	 * @param id           Unique identifier for this MorphoImageData
	 */
	public MorphoImageData( int width, int height, String format, ByteBuffer byteBuffer, int id )
	{
		this.mId = id;
		// Holding the reference keeps the buffer reachable for as long as the native image may use
		// it. The buffer should be direct and in native order.
		this.mByteBuffer = byteBuffer;
		// Unlike the native-heap constructors, a 0 result does not throw here; callers must check
		// isInitialized().
		this.mImageDataPtr = init( width, height, format,  this.mByteBuffer );
	}

	/**
	 * Allocates memory in the JNI heap for MorphoImageData.  The given bytes are copied
	 * into a newly allocated direct ByteBuffer.
	 *
	 * @param width        The width (in pixels) of the image to create
	 * @param height       The height (in pixels) of the image to create
	 * @param format       One of the ImageDataFormat's enumerated values
	 * @param byteBuffer   The image bytes to copy
	 * @param id           Unique identifier for this MorphoImageData
	 */
	public MorphoImageData( int width, int height, String format, byte[] byteBuffer, int id )
	{
		this.mId = id;
		this.mByteBuffer = createByteBuffer( byteBuffer );
		this.mImageDataPtr = init( width, height, format,  this.mByteBuffer );
	}

	/**
	 * Allocates memory in the JNI heap for MorphoImageData.  This constructor is useful if you do not
	 * have a ByteBuffer available and only need an "empty" MorphoImageData structure for later use.
	 *
	 * @param width        The width (in pixels) of the image to create
	 * @param height       The height (in pixels) of the image to create
	 * @param format       One of the ImageDataFormat's enumerated values
	 */
	public MorphoImageData( int width, int height, String format )
	{
		// The size is always width*height*3/2, whatever the format, which fits 4:2:0 layouts only;
		// for example, 1920x1080 gives 3110400 bytes. Byte order is left at the default and the id
		// stays 0.
		this.mByteBuffer = ByteBuffer.allocateDirect( width * height * 3 / 2 );
		this.mImageDataPtr = init( width, height, format,  this.mByteBuffer );
	}

	/**
	 * Allocates memory in the native heap for MorphoImageData, including the buffer
	 * holding the image data.
	 *
	 * @param width         The width (in pixels) of the underlying data.
	 * @param height        The height (in pixels) of the underlying data.
	 * @param format        One of the ImageDataFormat's enumerated values.
	 * @param bufferSize    The size of the buffer to hold the image data for MorphoImage interface.
	 * @param id            Identifier for the MorphoImage interface.
	 */
	public MorphoImageData( int width, int height, String format, int bufferSize, int id )
	{
		this.mId = id;
		this.mByteBuffer = null;
		this.mImageDataPtr = init( width, height, format, bufferSize );
		if ( this.mImageDataPtr == 0 )
		{
			// Native-heap creation treats 0 as out of memory and fails the constructor instead of
			// leaving a half-built object.
			throw new OutOfMemoryError( String.format( "no available memory(%d) in native heap", bufferSize ) );
		}
		// Recorded because there is no ByteBuffer whose capacity getBufferSize() could report.
		this.mNativeBufferSize = bufferSize;
	}

	/**
	 * This constructor allocates a native image and its buffer in the native heap,
	 * copying the given bytes into it.
	 *
	 * @param width             The width (in pixels) of the underlying data.
	 * @param height            The height (in pixels) of the underlying data.
	 * @param packedPixelStride Pixel stride passed to the native allocation.
	 * @param channelStride     Channel stride passed to the native allocation.
	 * @param format            One of the ImageDataFormat's enumerated values.
	 * @param buffer            The image bytes to copy.
	 * @param inPadBufferSize   The size of the buffer to hold the image data for MorphoImage interface.
	 * @param id                Identifier for the MorphoImage interface.
	 */
	public MorphoImageData( int width, int height, int packedPixelStride, int channelStride, String format, byte[] buffer, int inPadBufferSize, int id )
	{
		this.mId = id;
		this.mByteBuffer = null;
		this.mImageDataPtr = this.init( width, height, packedPixelStride, channelStride, format, inPadBufferSize, buffer );
		if ( this.mImageDataPtr == 0 )
		{
			throw new OutOfMemoryError( String.format( "no available memory(%d) in native heap", inPadBufferSize ) );
		}
		this.mNativeBufferSize = inPadBufferSize;
	}

	protected long init( int width, int height, String format, ByteBuffer mByteBuffer2 )
	{
		mWidth = width;
		mHeight = height;
		mFormat = format;
		return nativeCreateImageData( width, height, format, mByteBuffer2 );
	}

	protected long init( int width, int height, String format, int buffsize )
	{
		mWidth = width;
		mHeight = height;
		mFormat = format;
		return nativeCreateImageDataAndBuffer( width, height, format, buffsize );
	}

	protected long init( int width, int height, int packedPixelStride, int channelStride, String format, int inPadBufferSize, byte[] buffer )
	{
		this.mWidth = width;
		this.mHeight = height;
		this.mFormat = format;
		return this.nativeCreateImageDataAndBufferWithCopy( width, height, packedPixelStride, channelStride, format, inPadBufferSize, buffer );
	}

	/**
	 * Call close when done with the MorphoImageData.  You should do this to release the underlying
	 * ByteBuffer from the JVM heap, and deallocate the JNI memory used by this MorphoImageData.
	 */
	public void close()
	{
		// close() is idempotent: once the pointer is 0, only the buffer reference is cleared. With
		// a Java buffer, only the native structure is freed; otherwise the structure and its
		// native buffer go together.
		if ( this.mImageDataPtr != 0 )
		{
			if ( this.mByteBuffer != null )
			{
				this.nativeDestroyImageData( this.mImageDataPtr );
			}
			else
			{
				this.nativeDestroyImageDataAndBuffer( this.mImageDataPtr );
			}

			this.mImageDataPtr = 0;
			this.mNativeBufferSize = 0;
		}
		// Dropping the reference lets the garbage collector reclaim the direct buffer.
		this.mByteBuffer = null;
	}

	/**
	 * Creates a direct ByteBuffer allocation from the byte buffer passed in.
	 *
	 * @param buffer   The buffered data you want copied to the ByteBuffer allocation
	 * @return ByteBuffer allocated
	 */
	private static ByteBuffer createByteBuffer( byte[] buffer )
	{
		// A null array throws NullPointerException here. The capacity equals the array length
		// exactly.
		ByteBuffer newByteBuffer = ByteBuffer.allocateDirect( buffer.length );
		newByteBuffer.order( ByteOrder.nativeOrder() );
		((Buffer) newByteBuffer).position( 0 );
		// put() advances the position to the end, so it is reset to 0 and readers start at the
		// first byte.
		newByteBuffer.put( buffer );
		((Buffer) newByteBuffer).position( 0 );

		return newByteBuffer;
	}

	/**
	 * Determine if this instance contains an initialized MorphoImageData.
	 *
	 * @return boolean: true if MorphoImageData is available, false otherwise
	 */
	public boolean isInitialized()
	{
		return ( mImageDataPtr != 0 );
	}

	/**
	 * Determine if the image buffer of this instance lives in the native heap.
	 *
	 * @return boolean: true if MorphoImageData is in the native heap, false otherwise
	 */
	public boolean isInNativeHeap()
	{
		return ( mByteBuffer == null );
	}

	/**
	 * Returns size of buffer pointed by MorphoImageData's pointer.
	 *
	 * @return int Size of allocated buffer or 0.
	 */
	public int getBufferSize()
	{
		// This returns 0 after close(), for both kinds of storage.
		return ( mByteBuffer != null ) ? mByteBuffer.capacity() : mNativeBufferSize;
	}

	/**
	 * Get the native pointer of this MorphoImageData
	 *
	 * @return long of native pointer to MorphoImageData
	 */
	public long getNativeBufferPtr()
	{
		return this.mImageDataPtr;
	}

	/**
	 * Returns a downsampled copy of the image (Y plane followed by interleaved chroma).
	 *
	 * @param skip Sampling step in pixels
	 * @return the sampled bytes, or null if not initialized or sampling failed
	 */
	public byte[] getSampleBytes( int skip )
	{
		// Assumes 4:2:0 semi-planar data: a Y plane of mWidth*mHeight bytes, then interleaved
		// chroma rows mWidth bytes wide. A skip of 0 throws ArithmeticException.
		int w = mWidth;
		int h = mHeight;
		byte[] bytes = null;
		if ( this.mImageDataPtr == 0 )
		{
			bytes = null;
		}
		else
		{
			// Each dimension is divided by skip, then rounded down to even so chroma pairs stay
			// whole. For 1000x750 with skip 3, this gives 333 -> 332 and 250 -> 250, so the output
			// is 332*250*3/2 = 124500 bytes.
			w = w / skip;
			w = (w >> 1) << 1;
			h = h / skip;
			h = (h >> 1) << 1;
			bytes = new byte[w * h * 3 / 2];
			if ( this.mByteBuffer == null )
			{
				// A nonzero native result means failure, and the caller gets null.
				if ( nativeGetSampleBytes( mImageDataPtr, bytes, w, h, skip ) != 0 )
				{
					bytes = null;
				}
			}
			else
			{
				int i = 0, j = 0;
				int pibwidth = 0;
				int bibwidth = 0;

				// get Y
				pibwidth = mWidth * skip;
				bibwidth = w;
				ByteBuffer buf = mByteBuffer;
				for ( int y = 0; y < h; y++ )
				{
					for ( int x = 0; x < w; x++ )
					{
						// Takes every skip-th pixel of every skip-th source row; the source row
						// step is mWidth*skip.
						bytes[i + x] = buf.get( j + x * skip );
					}
					i += bibwidth;
					j += pibwidth;
				}

				// get UV
				i = w * h;
				// Chroma starts right after the full-resolution Y plane, not after the sampled
				// one.
				j = mWidth * mHeight;
				h = h / 2;
				bibwidth = w;
				pibwidth = mWidth * skip;
				for ( int y = 0; y < h; y++ )
				{
					for ( int x = 0; x < w; x += 2 )
					{
						// x steps by 2, so x*skip is always even. Each copied pair therefore
						// starts on a chroma pair boundary and keeps its order.
						bytes[i + x] = buf.get( j + x * skip );
						bytes[i + x + 1] = buf.get( j + x * skip + 1 );
					}
					i += bibwidth;
					j += pibwidth;
				}

				((Buffer) buf).rewind();
			}
		}

		return bytes;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public String getFormat()
	{
		return mFormat;
	}

	/**
	 * Copies MorphoImageData from input to output.
	 */
	public static int s_copyData( MorphoImageData input, MorphoImageData output, int inDefaultFlag )
	{
		// The native pointers are passed unchecked; a closed image contributes 0.
		return nativeCopyData( input.mImageDataPtr, output.mImageDataPtr, inDefaultFlag );
	}

	private final native long nativeCreateImageData( int width, int height, String format, ByteBuffer byteBuffer );

	private final native long nativeCreateImageDataAndBuffer( int width, int height, String format, int bufferSize );

	private final native long nativeCreateImageDataAndBufferWithCopy( int width, int height, int packPixelStride, int channelStride, String format, int bufferSize, byte[] buffer );

	private final native int nativeDestroyImageData( long imageDataPtrLong );

	private final native int nativeDestroyImageDataAndBuffer( long imageDataPtrLong );

	private final native int nativeGetSampleBytes( long idraw, byte[] data, int outw, int outh, int rate );

	private static native int nativeCopyData( long input, long output, int defaultFlag );

	// Initialize native library
	static
	{
		try
		{
			// A failed load is only logged; the first native call then throws
			// UnsatisfiedLinkError.
			System.loadLibrary("morpho_photosolid");
		} catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "can't loadLibrary morpho_photosolid\r\n" + e.getMessage());
		}
	}
}
