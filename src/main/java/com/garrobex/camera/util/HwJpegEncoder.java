/*
 * Wraps a native hardware JPEG encoder and a native bitmap-to-YUV converter, which load only for
 * certain device types and OS levels. Until loadLibraries succeeds, encodeJpeg and
 * convertBitmapToYuv return null. Each instance caches direct ByteBuffers for output and YUV data
 * and reuses them while they are large enough. One static ReentrantLock serialises encoder use
 * across all instances: encodeJpeg waits for it briefly, and lockEncoder and unlockEncoder let a
 * thread hold it across several steps. A reference count delays releaseBuffers until the last
 * reference is removed.
 */
package com.garrobex.camera.util;

import android.graphics.Bitmap;

import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.morpho.MorphoImageData;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class HwJpegEncoder {
    private static final String TAG = "HWJE";

    private ByteBuffer yuvBuffer;
    private ByteBuffer jpegBuffer;
    private int refCount;
    private boolean releasePending;

    private static boolean isLibraryLoaded = false;
    private static ReentrantLock encoderLock = new ReentrantLock();

    public static void loadLibraries() {
        // Cleared first, so a reload that fails or does not match the device leaves the encoder
        // marked unavailable.
        isLibraryLoaded = false;
        DeviceInfo.DeviceType deviceType = DeviceInfo.getDeviceType();
        try {
            // The OS level picks which set of device types is supported. Any other combination
            // loads nothing and only logs a warning.
            if (DeviceUtils.isAboveMarshmallow()) {
                if (deviceType == DeviceInfo.DeviceType.ARGON
                        || deviceType == DeviceInfo.DeviceType.MERCURY) {
                    // These are loaded in a fixed order before the two encoder libraries, so they
                    // are already in the process when those libraries load.
                    loadDependencyLibraries();
                    System.loadLibrary("fastcvopt_8953");
                    System.loadLibrary("jni_hw_jpeg_encoder_8953");
                    // Set only after every load in this branch returns. An UnsatisfiedLinkError
                    // from any load jumps to the catch with the flag still false.
                    isLibraryLoaded = true;
                } else {
                    Logger.warn(TAG, "don't load jni_hw_jpeg_encoder library for unknown device in Android-N or higher");
                }
            } else {
                if (DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.HAMBURG) {
                    System.loadLibrary("jni_hw_jpeg_encoder_8952");
                    isLibraryLoaded = true;
                } else if (DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.PRIV) {
                    System.loadLibrary("jni_hw_jpeg_encoder");
                    isLibraryLoaded = true;
                } else if (DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.ARGON) {
                    System.loadLibrary("jni_hw_jpeg_encoder_8996");
                    isLibraryLoaded = true;
                } else {
                    Logger.warn(TAG, "don't load jni_hw_jpeg_encoder library for unknown device");
                }
            }

        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "cannot load jni_hw_jpeg_encoder library => " + e);
        }
    }

    private static void loadDependencyLibraries() {
        System.loadLibrary("c++_8953");
        System.loadLibrary("base_8953");
        System.loadLibrary("lzma_8953");
        System.loadLibrary("unwind_8953");
        System.loadLibrary("backtrace_8953");
        System.loadLibrary("cutils_8953");
        System.loadLibrary("utils_8953");
        System.loadLibrary("crypto_8953");
    }

    public static boolean isLibraryLoaded() {
        return isLibraryLoaded;
    }

    public byte[] encodeJpeg(Object source, int width, int height, int quality) {
        Logger.passThrough(TAG, "encodeJpeg start");
        if (!isLibraryLoaded) {
            Logger.warn(TAG, "library not loaded");
            return null;
        }

        // The buffer is sized at two bytes per pixel, for example 4000x3000 gives 24,000,000
        // bytes. A cached buffer is reused and cleared if its capacity is already large enough.
        ByteBuffer jpegBuffer = allocateJpegBuffer(width * height * 2);

        int jpegSize = 0;
        byte[] jpegBytes = null;
        // A null source, or a failed allocation, skips encoding and returns null.
        if (source != null && jpegBuffer != null) {
            try {
                // Waits at most 250 ms. Because the lock is reentrant, a thread that already holds
                // it through lockEncoder gets it at once.
                if (encoderLock.tryLock(250, TimeUnit.MILLISECONDS)) {
                    try {
                        if (source instanceof MorphoImageData) {
                            MorphoImageData sourceImageData = (MorphoImageData) source;
                            // Image data in native memory is passed as a raw pointer plus its
                            // size. A zero pointer skips encoding and leaves jpegSize at 0.
                            if (sourceImageData.isInNativeHeap()) {
                                long nativeBufferPtr = sourceImageData.getNativeBufferPtr();
                                if (nativeBufferPtr != 0) {
                                    jpegSize = nativeEncodeJpegWithNativeBuffer(nativeBufferPtr, sourceImageData.getBufferSize(), jpegBuffer, width, height, quality);
                                }
                            } else {
                                ByteBuffer buffer = sourceImageData.getByteBuffer();
                                if (buffer != null) {
                                    jpegSize = nativeEncodeJpeg(buffer, jpegBuffer, width, height, quality);
                                }
                            }
                        } else if (source instanceof ByteBuffer) {
                            // Sources that are neither MorphoImageData nor ByteBuffer are not
                            // encoded, so jpegSize stays 0.
                            jpegSize = nativeEncodeJpeg((ByteBuffer) source, jpegBuffer, width, height, quality);
                        }
                    } finally {
                        encoderLock.unlock();
                    }
                } else {
                    Logger.warn(TAG, "Hardware encoder in use");
                }
            } catch (InterruptedException ex) {
                Logger.warn(TAG, "interrupted when trying to acquire lock for hardware encoder");
            }
            Logger.passThrough(TAG, "encodeJpeg end");

            // A size of zero or less, a lock timeout or an interrupt all end in a null result.
            // Otherwise the limit caps the copy at the encoded bytes, read from position 0 after
            // the clear in allocateJpegBuffer.
            if (jpegSize > 0) {
                jpegBuffer.limit(jpegSize);
                jpegBytes = new byte[jpegSize];
                jpegBuffer.get(jpegBytes);
                Logger.passThrough(TAG, "encodeJpeg copied jpeg");
            }
        }

        return jpegBytes;
    }

    public ByteBuffer convertBitmapToYuv(Bitmap bitmap) {
        if (!isLibraryLoaded) {
            Logger.warn(TAG, "library not loaded");
            return null;
        }

        // The bitmap must not be null. The returned buffer is the cached instance field, so a
        // later call may overwrite it.
        ByteBuffer yuvBuffer = allocateYuvBuffer(bitmap.getWidth(), bitmap.getHeight());
        if (yuvBuffer != null) {
            nativeConvertBitmapToYuv(bitmap, yuvBuffer);
        }

        return yuvBuffer;
    }

    private ByteBuffer allocateYuvBuffer(int width, int height) {
        // Uses 1.5 bytes per pixel, for example 1920x1080 gives 3,110,400 bytes.
        int requiredSize = width * height * 3 / 2;
        if (yuvBuffer == null || yuvBuffer.capacity() < requiredSize) {
            try {
                // If allocation runs out of memory, the cached buffer is dropped and null is
                // returned.
                yuvBuffer = ByteBuffer.allocateDirect(requiredSize);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, " failed to allocate yuv buffer: " + requiredSize);
                yuvBuffer = null;
            }
        }
        return yuvBuffer;
    }

    public ByteBuffer allocateJpegBuffer(int requiredSize) {
        if (jpegBuffer == null || jpegBuffer.capacity() < requiredSize) {
            try {
                // The old buffer is unreferenced before the new allocation, so it can be collected
                // if memory runs short.
                jpegBuffer = null;
                jpegBuffer = ByteBuffer.allocateDirect(requiredSize);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, " failed to allocate jpg buffer: " + requiredSize);
                jpegBuffer = null;
            }
        }

        if (jpegBuffer != null) {
            // Resets position to 0 and limit to capacity, so a limit left by an earlier encode
            // does not cut short the next one.
            jpegBuffer.clear();
        }

        return jpegBuffer;
    }

    public void releaseBuffers() {
        // While references are outstanding, the buffers are kept and the release waits for
        // removeReference to bring the count back to 0.
        if (refCount == 0) {
            yuvBuffer = null;
            jpegBuffer = null;
            releasePending = false;
        } else {
            releasePending = true;
        }
    }

    public static void lockEncoder() {
        if (isLibraryLoaded) {
            Logger.passThrough(TAG, "lock encoder");
            // This only warns. The lock is still acquired again, so the thread must call
            // unlockEncoder once for each lock.
            if (encoderLock.isHeldByCurrentThread()) {
                Logger.warn(TAG, "HwEncoder already locked!");
            }
            encoderLock.lock();
            Logger.passThrough(TAG, "encoder locked");
        }
    }

    public static void unlockEncoder() {
        if (isLibraryLoaded) {
            Logger.passThrough(TAG, "unlock encoder");
            try {
                // The unlock throws IllegalMonitorStateException when the calling thread does not
                // hold the lock. That case is logged and ignored.
                encoderLock.unlock();
            } catch (IllegalMonitorStateException ex) {
                Logger.warn(TAG, "HwEncoder locked by another thread! current: " + Thread.currentThread());
            }
        }
    }

    /**
     * The argument is not used. Only the count changes.
     */
    public void addReference(Object object) {
        refCount += 1;
    }

    public void removeReference(Object object) {
        refCount -= 1;
        // Carries out a release that was requested while references were held.
        if (refCount == 0 && releasePending) {
            releaseBuffers();
        }
    }

    /**
     * Counts only the cached YUV buffer. When no buffer is cached and inMemOnly is set, it counts
     * the size one would need. The JPEG buffer is never included.
     */
    public long getEstimatedSize(boolean inMemOnly, int width, int height) {
        long bytes = 0;
        if (yuvBuffer != null) {
            bytes += yuvBuffer.capacity();
        } else if (inMemOnly) {
            bytes += width * height * 3 / 2;
        }
        return bytes;
    }

    private native int nativeEncodeJpeg(ByteBuffer source, ByteBuffer dest, int width, int height, int quality);

    private native int nativeEncodeJpegWithNativeBuffer(long nativePtr, long bufferSize, ByteBuffer dest, int width, int height, int quality);

    private native int nativeConvertBitmapToYuv(Bitmap bitmap, ByteBuffer destBuffer);
}
