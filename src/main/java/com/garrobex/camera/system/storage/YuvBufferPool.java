/*
 * Hands out fixed-size YUV frame buffers, reusing returned ones and allocating new ones up to a
 * byte cap. getFrameBuffer takes one from the free queue or allocates it, and setStatusCallback
 * moves it back from the in-use set. Once all buffers are free, a timer task empties the pool
 * after a delay. setPreviewSize sets the buffer size, so it has to run before buffers are
 * requested, and it empties any existing pool first.
 */
package com.garrobex.camera.system.storage;

import android.graphics.ImageFormat;
import android.util.Size;

import com.garrobex.camera.system.camera.RecorderHolder;
import com.garrobex.camera.system.model.FrameBuffer;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reuses YUV byte buffers of a single size, capped by total bytes. getFrameBuffer and
 * setStatusCallback are synchronized, and clear may run on a timer thread.
 */
public class YuvBufferPool implements PreviewConfigurable {

    /**
     * mBuffers lists every allocated buffer, and each of them is in exactly one of mInUseBuffers
     * and mFreeBuffers.
     */
    private final ArrayList<FrameBuffer> mBuffers = new ArrayList<>(10);
    private final Collection<FrameBuffer> mInUseBuffers = new HashSet<>();
    private final Queue<FrameBuffer> mFreeBuffers = new LinkedList<>();

    /**
     * 150 MiB, or 157,286,400 bytes.
     */
    private int mMaxBytes = 150 * 1024 * 1024;
    private int mAllocatedBytes;

    // size in bytes of a single buffer
    private int mBufferSize;
    private Timer mFreeTimer = null;
    private ClearBuffersTask mClearTask = null;

    private RecorderHolder.RecorderListener mListener;

    public YuvBufferPool() {
    }

    @Override
    public void setPreviewSize(Size previewSize) {

        if(mBuffers.size() > 0) {
            clear();
        }

        mBufferSize = computeBufferSize(previewSize);
    }

    /**
     * With an alignment of 1 each modulo term is zero, giving w*h luma bytes plus two planes of
     * w*h/4 each. For example, 1920x1080 gives 2,073,600 + 518,400 + 518,400 = 3,110,400 bytes.
     */
    private int computeBufferSize(Size size){

        int w = size.getWidth(), h = size.getHeight();

        // Y_SIZE = w*h + (w*h % alignment) * h
        int ySize = w*h + ((w*h % 1) * h);

        // C_SIZE = w*h/4 + (w*h/4 % alignment) * h
        int cSize = (w*h/4) + ((w*h/4) % 1) * h;
        int cbcrSize = cSize;

        return cbcrSize + (ySize + cSize);
    }

    @Override
    public void setListener(RecorderHolder.RecorderListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized FrameBuffer getFrameBuffer()  {

        // Free buffers are reused first in, first out. Returns null when the cap is reached or
        // when allocation throws OutOfMemoryError.
        FrameBuffer buffer = mFreeBuffers.poll();

        if(buffer != null)  {
            mInUseBuffers.add(buffer);
        }
        else {
            if (canAllocate()) {
                try {
                    buffer = allocateBuffer();
                    mInUseBuffers.add(buffer);
                } catch (OutOfMemoryError ex) {
                    Logger.error("YUVIBP", "not enough memory to allocate yuv image buffer");
                }
            }
        }

        Logger.verbose("YUVIBP", "retrieving buffer: " + buffer);
        return buffer;
    }

    private FrameBuffer allocateBuffer() {
        // The third argument is the buffer count before adding, which numbers buffers 0, 1, 2 in
        // allocation order.
        FrameBuffer buffer = new FrameBuffer(new byte[mBufferSize], ImageFormat.YUV_420_888, mBuffers.size());
        mAllocatedBytes += mBufferSize;
        mBuffers.add(buffer);
        return buffer;
    }

    private boolean canAllocate() {
        // Strict comparison: with 3,110,400-byte buffers the pool stops at 50 buffers (155,520,000
        // bytes), since a 51st would make 158,630,400.
        return mAllocatedBytes + mBufferSize < mMaxBytes;
    }

    @Override
    public void setFrameBuffer(FrameBuffer buffer) {
        Logger.verbose("YUVIBP", "returning buffer: " + buffer);
        if (mListener != null) {
            mListener.onFrame(buffer);
        }
    }

    private class ClearBuffersTask extends TimerTask {
        @Override
        public void run() {
            synchronized (YuvBufferPool.this) {
                // Earlier tasks are not cancelled when a new one is scheduled, so only the latest
                // task clears, and only if no buffer was taken since.
                if (mClearTask == this && mFreeBuffers.size() == mBuffers.size()) {
                    clear();
                }
            }
        }
    }

    @Override
    public synchronized void setStatusCallback(FrameBuffer buffer) {
        Logger.verbose("YUVIBP", "releasing buffer: " + buffer);
        if (buffer != null) {
            buffer.clear();
            // Only buffers recorded as in use are queued, so a double return, or a buffer handed
            // out before clear, adds nothing.
            if (mInUseBuffers.remove(buffer)) {
                mFreeBuffers.add(buffer);
                Logger.verbose("YUVIBP", "outstanding buffers: " + (mBuffers.size() -  mFreeBuffers.size()));
                // When all buffers are free, the pool is cleared after 5000 ms unless clear
                // cancels the task first or a buffer is in use by then.
                if (mFreeBuffers.size() == mBuffers.size()) {
                    // free all mBuffers if not being used any more
                    mClearTask = new ClearBuffersTask();
                    if(mFreeTimer == null){
                        mFreeTimer = new Timer();
                    }
                    mFreeTimer.schedule(mClearTask, 5000);
                }
            }
        }
    }

    /**
     * Buffers still held by callers are no longer tracked; the timer is kept for reuse.
     */
    public synchronized void clear() {
        Logger.noOpLog("YUVIBP", "clear buffers!");
        mBuffers.clear();
        mFreeBuffers.clear();
        mInUseBuffers.clear();
        mAllocatedBytes = 0;
        System.gc();

        if(mClearTask != null){
            mClearTask.cancel();
            mClearTask = null;
        }
        Logger.noOpLog("YUVIBP", "clear buffers done!");
    }
}
