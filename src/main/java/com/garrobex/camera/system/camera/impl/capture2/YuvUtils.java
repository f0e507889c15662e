/*
 * Sizes and copies YUV 4:2:0 semi-planar frames whose dimensions are rounded up to multiples of
 * 64, moving each row between a padded stride and a packed layout.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

public final class YuvUtils {
	public static int getYuv420BufferSize(int width, int height) {
		width = alignWidth(width);
		// Example: 100x100 rounds to 128x128, giving 16,384 Y bytes, 8,192 VU bytes and 10,240
		// padding bytes, 34,816 in all.
		height = alignTo64(height);

		int ySize = width * height;
		int uvSize = ySize / 2;

		/* jpeg segment padding data */
		int padding = 10*1024;  //10k

		int yuvBufSize = ySize + uvSize + padding;
		CameraLog.logDebug("C1U", "getYuv420CaptureBufferSize buffer size = " + yuvBufSize);
		return yuvBufSize;
	}

	public static int alignWidth(int width) {
		// Rounds up to the next multiple of 64, so 1000 becomes 1024 while 1024 stays 1024.
		int align = width % 64;
		return width + (align != 0 ? 64 - align : 0);
	}

	public static int alignHeight(int height) {
		return alignTo64(height);
	}

	public static int alignTo64(int val) {
		int align = val % 64;
		return val + (align != 0 ? 64 - align : 0);
	}

	/**
	 * width and height are the packed output size; oldWidth and oldHeight are the padded stride
	 * and Y plane height of src. The first width bytes of each Y and VU row are copied, and a
	 * source too short returns false.
	 */
	public static boolean removePadding(byte[] src, int width, int height,
										int oldWidth, int oldHeight, byte[] dst,
										int dstSize) {
		ByteBuffer buffer = ByteBuffer.wrap(src);
		try {
			// copy Y
			for (int row = 0; row < height; ++row) {
				buffer.position(row * oldWidth);
				buffer.get(dst, row * width, width);
			}

			// copy VU
			int size = width * height;
			int offset = oldWidth * oldHeight;
			int uvheight = height / 2;
			for (int row = 0; row < uvheight; ++row) {
				buffer.position(offset + row * oldWidth);
				buffer.get(dst, size + row * width, width);
			}
			return true;
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			CameraLog.logError("C1U", "removePaddingFromYuv420 BufferUnderflowException : " + dstSize);
			return false;
		}
	}

	/**
	 * Reads rows of width bytes from src at a stride of newWidth, with VU starting at newWidth *
	 * newHeight, writes them packed into buffer and rewinds it to 0; a buffer too small returns
	 * false.
	 */
	public static boolean addPadding(byte[] src, int width, int height,
									 int newWidth, int newHeight, ByteBuffer buffer) {
		try {
			buffer.position(0);
			// copy Y
			for (int row = 0; row < height; ++row) {
				buffer.put(src, row * newWidth, width);
			}

			// copy VU
			int offset = newWidth * newHeight;
			int uvheight = height / 2;
			for (int row = 0; row < uvheight; ++row) {
				buffer.put(src, offset + row * newWidth, width);
			}
			buffer.position(0);
			return true;
		} catch (BufferOverflowException e) {
			CameraLog.logError("C1U", "removePaddingFromYuv420 BufferOverflowException");
			return false;
		}
	}
}
