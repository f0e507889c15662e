/*
 * Declares two native static methods that allocate and release ByteBuffers, backed by a native
 * library loaded once during class initialization.
 */
package com.jalravik.utils;

import android.util.Log;

import java.nio.ByteBuffer;

public class NativeMemoryAllocator {


    public native static ByteBuffer allocateBuffer(int size);
    public native static int freeBuffer(ByteBuffer byteBuffer);

    static {
        // A failed load is only logged, so the class still initializes, and later calls to either
        // native method will throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("morpho_memory_allocator");
            Log.d("MorphoMemoryAllocator", "load libmorpho_memory_allocator.so");
        } catch (UnsatisfiedLinkError e) {
            Log.d("MorphoMemoryAllocator", e.getMessage());
            Log.d("MorphoMemoryAllocator", "can't loadLibrary");
        }
    }

}
