package com.garrobex.camera.system.camera;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Camera2 device stand-in: the planes of an image that the camera delivered into an ImageReader hold a
 * real JPEG of one solid colour (JPEG readers) or that colour as Y and interleaved chroma planes
 * (YUV_420_888 readers), in the reader's size.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            int width = getWidth();
            int height = getHeight();
            if (getFormat() == ImageFormat.JPEG) {
                planes = new Image.Plane[] {plane(ByteBuffer.wrap(SolidFrames.jpeg(width, height)), 0, 0)};
            } else {
                byte[] luma = new byte[width * height];
                SolidFrames.fillNv21(luma, luma.length);
                byte[] chroma = new byte[width * height / 2];
                SolidFrames.fillNv21(chroma, 0);
                planes = new Image.Plane[] {
                        plane(ByteBuffer.wrap(luma), width, 1),
                        plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), width, 2),
                        plane(ByteBuffer.wrap(chroma).slice(), width, 2)};
            }
        }
        return planes.clone();
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
