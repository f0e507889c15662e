/*
 * Moves preview frames from the caller's thread to a dedicated Looper thread. analyze or
 * analyzeWithMode stores the frame in frameSource and posts FRAME_READY; AnalysisThread then calls
 * analyzeFrame, which fills the shared histogram and passes it to the Analyzer objects and
 * AnalysisListener callbacks. resume starts that thread and clears paused, and pause sets paused
 * and posts THREAD_STOP, so frames are accepted only between the two. Only the newest frame is
 * held, so a frame posted before the previous one is analyzed replaces it. hasResult gates
 * getHdrResult, which reads HdrAnalyzer's last decision.
 */
package com.garrobex.camera.system.motion;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.garrobex.camera.application.capture.AutoFlashAnalyzer;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.system.model.ShotParameters;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives preview frame data and analyzes it on a background thread,
 * generating a histogram that is passed to the registered analyzers.
 */
public class FrameAnalyzer extends ListenerRegistry<FrameAnalyzer.AnalysisListener>
        implements Analyzer.StateListener {

    // Amount of histogram 'bins' each sample pixel can be added too
    private static final int BIN_COUNT = 256;

    // How often we should take a sample
    private static final int SAMPLING_STRIDE = 13;

    // Thread messages
    private static final int THREAD_STOP = 1;
    /**
     * Sent as Message.what; the handler of AnalysisThread dispatches on these values.
     */
    private static final int FRAME_READY = 2;

    // Tag
    private static final String TAG = "FACR";

    // Histogram and threshold related data
    private final int[] histogram = new int[BIN_COUNT];

    // Available analyzes
    private final List<Analyzer> listeners2 = new ArrayList<>(3);
    /**
     * Always constructed, but it receives histograms only after registerHdrAnalyzer; until then
     * getHdrResult reports HDR_NOT_NEEDED once a result exists.
     */
    private final HdrAnalyzer hdrAnalyzer = new HdrAnalyzer();

    // Weak reference used for Handler registry
    private final WeakReference<Handler> handlerRef;

    // Frame data received on handlerRef thread, analyzed on analysisThread
    private ImageFrame frameSource;
    /**
     * Created by startThread and set to null by stopThread.
     */
    private AnalysisThread analysisThread;

    /**
     * Receives the analysis handler from registerHandler and unregisterHandler; both do nothing
     * until setReceiver is called.
     */
    private AutoFlashAnalyzer receiver;

    // Determines whether we keep a copy of the last histogram and data used
    private boolean keepLastFrame = false;
    /**
     * Cleared by each new request and set by analyzeFrame, so getHdrResult reports NOT_READY while
     * a frame is pending.
     */
    private boolean hasResult = false;
    private boolean histogramEnabled = false;
    /**
     * Starts true, so nothing is analyzed until resume.
     */
    private boolean paused = true;
    private AnalysisMode mode = AnalysisMode.ALL;

    /**
     * Filled only when keepLastFrame is true.
     */
    private byte[] lastData;
    private Size lastSize;
    private int lastFormat;
    private final static int lastHistogram[] = new int[BIN_COUNT];

    /**
     * Fraction excluded from each edge. A 640x480 frame gives roiX 64 and roiY 48, leaving the
     * central 512x384.
     */
    private float widthFraction = 0.1f;
    private float heightFraction = 0.1f;

    /**
     * The weak reference does not keep the handler alive, so handlerRef.get() can return null.
     */
    public FrameAnalyzer(Handler analysisHandler) {
        handlerRef = new WeakReference<>(analysisHandler);
        histogramEnabled = false;
    }

    /**
     * Calling this twice adds hdrAnalyzer twice, and it would then analyze each frame twice.
     */
    public void registerHdrAnalyzer() {
        addListener(hdrAnalyzer);
    }

    /**
     * Also registers this object for the analyzer's state changes.
     */
    private void addListener(final Analyzer listener) {
        listeners2.add(listener);
        listener.setListener(this);
    }

    public void setHistogramEnabled(final boolean enabled) {
        histogramEnabled = enabled;
    }

    public boolean isHistogramEnabled() {
        return histogramEnabled;
    }

    /**
     * paused is set before stopping, so a FRAME_READY still queued on the thread is ignored by
     * analyzeFrame.
     */
    public void pause() {
        paused = true;
        stopThread();
    }

    private void stopThread() {
        if (analysisThread != null) {
            if (analysisThread.getThreadState() != AnalysisThread.ThreadState.STOPPED) {
                // The thread creates its handler inside run, so a stop requested right after start
                // must wait until the handler exists.
                if (analysisThread.getThreadState() == AnalysisThread.ThreadState.STARTING) {
                    analysisThread.awaitStarted();
                }
                // The stop goes through the message queue, so frames queued before it are handled
                // first and ignored because paused is set.
                analysisThread.handler.sendMessage(analysisThread.handler.obtainMessage(THREAD_STOP));
            }
            // The reference is dropped without joining, so a following resume can start a new
            // thread while the old one is still finishing.
            analysisThread = null;
        }
    }

    public void resume() {
        // The thread starts before paused is cleared. Its handler may still be null for a moment,
        // and postAnalysisRequest then drops frames with a warning.
        startThread();
        paused = false;
    }

    private void startThread() {
        if (analysisThread == null) {
            analysisThread = new AnalysisThread("frameAnalysis", this);
            analysisThread.start();
        } else {
            // A second resume without pause keeps the existing thread.
            Logger.warn(TAG, "startAnalysisThread thread already exists!");
        }
    }

    // Clears the current result and frame
    public void reset() {
        hasResult = false;
        frameSource = null;
    }

    /**
     * registerHandler hands the handler to requestAnalysisFrame and unregisterHandler hands it to
     * requestHistogramFrame; both pass null if the handler has been collected.
     */
    public void registerHandler() {
        if (receiver != null && handlerRef != null) {
            receiver.requestAnalysisFrame(handlerRef.get());
        }
    }

    public void unregisterHandler() {
        if (receiver != null && handlerRef != null) {
            receiver.requestHistogramFrame(handlerRef.get());
        }
    }

    public void analyze(final ImageFrame frame) {
        postAnalysisRequest(frame, AnalysisMode.ALL);
    }

    /**
     * HISTOGRAM mode skips the Analyzer objects and calls onHistogramReady instead of onAnalysed.
     */
    public void analyzeWithMode(final ImageFrame frame, final AnalysisMode modeToUse) {
        postAnalysisRequest(frame, modeToUse);
    }

    private void postAnalysisRequest(final ImageFrame frame, final AnalysisMode mode) {
        if (!paused) {
            // Clearing hasResult makes getHdrResult report NOT_READY until this frame is analyzed;
            // frames arriving while paused are dropped.
            reset(); // Restart analysis
            frameSource = frame;
            if (analysisThread != null && analysisThread.isAlive() && analysisThread.handler != null) {
                // The mode travels as arg1 because a Message carries ints; fromValue turns it back
                // into a mode on the analysis thread.
                analysisThread.handler.sendMessage(analysisThread.handler.obtainMessage(FRAME_READY, mode.getValue(), 0));
            } else {
                Logger.warn(TAG, "frame analysis thread not ready!");
            }
        }
    }

    /**
     * Invoked on analysisThread from AnalysisThread
     */
    public void analyzeFrame(final AnalysisMode mode) {
        // Read once into a local, so a reset or newer frame arriving meanwhile cannot change it
        // mid-analysis.
        final ImageFrame frame = frameSource;
        if (paused) {
            Logger.noOpLog(TAG, "frame not analysed, analysis paused");
        } else if (frame == null) {
            Logger.noOpLog(TAG, "frame not analysed, no frame available");
        } else {
            final Size size = frame.getSize();
            // Covers the whole frame, while the bins cover only the central region. For 640x480,
            // pixelCount is 307200 but the bins sum to about 196608.
            final long pixelCount = size.getWidth() * size.getHeight();
            final int roiX = (int) (widthFraction * size.getWidth());
            final int roiY = (int) (heightFraction * size.getHeight());

            buildHistogram(frame.getFormat(), size, frame.getData(), SAMPLING_STRIDE, roiX, roiY);

            if (keepLastFrame) {
                lastData = frame.getData();
                lastSize = size;
                lastFormat = frame.getFormat();
                Arrays.fill(lastHistogram, 0);
                System.arraycopy(histogram, 0, lastHistogram, 0, histogram.length);
            }

            // Analyzers run only in ALL mode; HISTOGRAM requests just rebuild the histogram.
            if (mode == AnalysisMode.ALL) {
                for (final Analyzer listener : listeners2) {
                    listener.analyze(histogram, pixelCount);
                }
            }

            // Set in HISTOGRAM mode too, in which case getHdrResult returns the decision from an
            // earlier ALL pass.
            hasResult = true;
            // listeners comes from ListenerRegistry; null entries are skipped, and the callbacks
            // run on the analysis thread.
            for (final FrameAnalyzer.AnalysisListener listener : listeners) {
                if (listener != null) {
                    if (mode == AnalysisMode.HISTOGRAM) {
                        listener.onHistogramReady();
                    } else {
                        listener.onAnalysed();
                    }
                }
            }
        }
    }

    private void buildHistogram(final int format, final Size size,
                                final byte[] data, final int stride,
                                final int roiX, final int roiY) {

        // Cleared first, so a rejected frame leaves every bin at zero and the analyzers then see
        // an all-zero histogram.
        Arrays.fill(histogram, 0);
        // Only NV21 is read; its first w*h bytes are the Y plane, one byte per pixel.
        if (format != ImageFormat.NV21) {
            Logger.warn(TAG, "generateHistogram: unexpected image format: " + format);
        } else {
            final int w = size.getWidth();
            final int h = size.getHeight();
            final int yuvSize = w * h;
            if (data == null) {
                Logger.warn(TAG, "generateHistogram: null data");
            } else if (data.length < yuvSize) {
                Logger.warn(TAG, "generateHistogram: data length less than expected: " + data.length + " < " + yuvSize);
            } else {
                // Walks linear indices from below the top margin to the start of the bottom
                // margin. For 640x480 with roiY 48, that runs from 30720 up to 276480.
                final int yOffset = roiY * w;
                final int yEnd = yuvSize - yOffset;

                final int xStart = roiX;
                final int xEnd = w - roiX;

                // Every 13th byte is taken across row boundaries, so the sampled columns shift
                // from row to row when w is not a multiple of the stride (640 leaves 3).
                for (int i = yOffset; i < yEnd; i += stride) {
                    final int x = i % w;
                    if (x >= xStart && x < xEnd) {
                        // Masking turns the signed byte into 0 to 255, a valid bin index.
                        final int val = ((int) data[i]) & 0xff;
                        // Each sample stands for stride pixels, which keeps bin totals on the
                        // scale of real pixel counts.
                        histogram[val] += stride;
                    }
                }
            }
        }
    }

    public HdrDecision getHdrResult() {
        return hasResult ? hdrAnalyzer.getDecision() : HdrDecision.NOT_READY;
    }


    @Override
    public void onStateChanged(Analyzer listener, boolean active) {

    }

    public interface AnalysisListener {
        void onAnalysed();

        void onHistogramReady();
    }

    /**
     * A Looper thread that owns handler. Its state moves from STARTING to RUNNING once the handler
     * exists, and to STOPPED after the loop quits.
     */
    private static class AnalysisThread extends Thread {

        public Handler handler;
        private ThreadState state = ThreadState.STARTING;
        private FrameAnalyzer analyzer;

        public AnalysisThread(String thread_name, FrameAnalyzer analyzer) {
            super(thread_name);
            this.analyzer = analyzer;
        }

        public ThreadState getThreadState() {
            return state;
        }

        /**
         * Blocks the caller until run has created the handler and called notifyAll, and returns at
         * once if the state is already past STARTING. An interrupt just ends the wait.
         */
        public void awaitStarted() {
            synchronized (this) {
                if (state == ThreadState.STARTING) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void run() {
            // prepare must come before new Handler() so the handler binds to this thread's looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case THREAD_STOP:
                            Looper.myLooper().quitSafely();
                            break;
                        case FRAME_READY:
                            analyzer.analyzeFrame(AnalysisMode.fromValue(message.arg1));
                            break;
                        default:
                            Logger.noOpLog(TAG, "unknown message: " + message);
                            break;
                    }
                }
            };
            Logger.verbose(TAG, "frame analysis thread ready");
            state = ThreadState.RUNNING;
            synchronized (this) {
                notifyAll();
            }
            // Handles messages until THREAD_STOP quits the looper.
            Looper.loop();
            Logger.verbose(TAG, "frame analysis thread done");
            state = ThreadState.STOPPED;
        }

        public enum ThreadState {STARTING, RUNNING, STOPPED}
    }

    public enum AnalysisMode {
        ALL(0),
        HISTOGRAM(1);

        private int value;

        AnalysisMode(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unknown int falls back to ALL.
         */
        public static AnalysisMode fromValue(int value) {
            return
                    (value == ALL.getValue()) ? ALL :
                            (value == HISTOGRAM.getValue()) ? HISTOGRAM :
                                    ALL;
        }
    }

    /**
     * Sanity check the input parameters.
     *
     * @param p - the incoming parameters to verify
     * @return true if all values are in their specified range
     */
    public boolean areParametersValid(final ShotParameters p) {
        // Each of the six values must lie within 0 to 100, or 0 to 255 for picture and video
        // height, and the first one out of range returns false. For example, a picture height of
        // 200 passes while a picture width of 200 fails.
        if ((p.getPreviewHeight() < 0) || (p.getPreviewHeight() > 100)) {
            return false;
        }
        if ((p.getPictureWidth() < 0) || (p.getPictureWidth() > 100)) {
            return false;
        }
        if ((p.getPictureHeight() < 0) || (p.getPictureHeight() > 255)) {
            return false;
        }
        if ((p.getVideoWidth() < 0) || (p.getVideoWidth() > 100)) {
            return false;
        }
        if ((p.getVideoHeight() < 0) || (p.getVideoHeight() > 255)) {
            return false;
        }
        if ((p.getThumbWidth() < 0) || (p.getThumbWidth() > 100)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live array, which the analysis thread rewrites on the next frame.
     */
    public int[] getHistogram() {
        return histogram;
    }

    /**
     * @param afA sets the Auto flash analyzer
     */
    public void setReceiver(final AutoFlashAnalyzer afA) {
        receiver = afA;
    }
}
