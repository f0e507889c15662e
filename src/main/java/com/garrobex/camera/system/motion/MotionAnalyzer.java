/*
 * Runs a MotionDetector on preview frames on its own looper thread and calls the coordinator's
 * resetCaptureState when motion, feature count or brightness change passes a threshold. The
 * constructor loads a FastCV or OpenCV detector in the background, then starts the thread if
 * resume was called. A non-empty focus area resets the detector, posts a delayed
 * reference-luminance update and requests a frame. The next frame given to onFrameAvailable goes
 * to the analysis thread, which calls analyseMotion and then notifies listeners.
 */
package com.garrobex.camera.system.motion;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;

import com.garrobex.camera.application.capture.AutoFlashAnalyzer;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.presenters.FocusPresenter;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MotionDetectionFastCV;
import com.garrobex.camera.util.MotionDetector;
import com.garrobex.camera.util.OpenCvMotionDetector;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.lang.ref.WeakReference;

/*
Class to control the Motion Analysis Thread and perform Motion Detection and determine camera focus reset
 */
public class MotionAnalyzer extends ListenerRegistry<MotionAnalyzer.MotionListener> {

    private static final String LOG_TAG = "MDCR";
    Point displaySize = new Point();
    private Rect focusArea;
    /**
     * Volatile because it is written on the thread that delivers frames and read on the analysis
     * thread; pause sets it to null.
     */
    private volatile ImageFrame frameData;
    /**
     * Starts true, so no thread runs and no frame is queued until resume is called.
     */
    private boolean paused = true;
    private MotionDetector detector;
    private AnalysisThread analysisThread;
    private CameraSettingsCoordinator coordinator;
    private double referenceLuminance;
    private double frameRate;
    private int bufferLength;
    private FocusPresenter focusPresenter;
    /**
     * Set by scheduleAnalysis and cleared by the first frame that arrives afterwards, so each
     * request lets exactly one frame through.
     */
    private Boolean analysisPending = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread. Here it carries only
     * the delayed luminanceUpdater, and analyseMotion clears all of its pending posts.
     */
    private Handler handler = new Handler();
    private Runnable luminanceUpdater = new Runnable() {
        @Override
        public void run() {
            // Trace: at frameRate 30 and bufferLength 2, eTime is 60 and the reference becomes
            // 1000 / 60, about 16.7. A zero product leaves the reference at 0, which switches the
            // luminance test off.
            double eTime = frameRate * bufferLength;
            if (eTime != 0) {
                referenceLuminance = 1000 / eTime;
            } else {
                referenceLuminance = 0;
            }
            Logger.warn(LOG_TAG, "Reference luminance:" + referenceLuminance);
        }
    };
    /**
     * Held weakly, so get may return null once that Handler is collected; it is passed to the
     * AutoFlashAnalyzer whenever a frame is requested.
     */
    private final WeakReference<Handler> handlerRef;
    private AutoFlashAnalyzer autoFrameAnalyzer;

    public MotionAnalyzer(Handler handler) {
        handlerRef = new WeakReference<>(handler);
        new LibraryLoader().execute();
    }

    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    public void onFocusAreaChanged(Rect focusArea) {
        // Without a detector nothing can be analysed, so a focus change only resets the capture
        // state.
        if (detector == null) {
            if (coordinator != null) {
                coordinator.resetCaptureState();
            }
            Logger.info(LOG_TAG, "focusAreaChanged received but motionDetection is null");
        } else {
            this.focusArea = focusArea;

            // reset Reference luminance
            resetDetection();

            if (focusArea.isEmpty()) {
                Logger.info(LOG_TAG, "Reset");
                if (autoFrameAnalyzer != null) {
                    autoFrameAnalyzer.setMotionAnalysisActive(false);
                }
            } else {
                Logger.info(LOG_TAG, "New focus area received. Triggering motion analysis");

                // The reference luminance is taken 2000 ms later; until then referenceLuminance is
                // 0 and analyseMotion ignores brightness changes. Each non-empty area posts
                // another update.
                handler.postDelayed(luminanceUpdater, 2000);
                scheduleAnalysis();
                if (autoFrameAnalyzer != null) {
                    autoFrameAnalyzer.setMotionAnalysisActive(true);
                }
            }
        }
    }

    public void updateDisplaySize(Display display) {
        display.getSize(displaySize);
    }

    public void setFocusPresenter(FocusPresenter focusPresenter) {
        this.focusPresenter = focusPresenter;
    }

    /**
     * Reached only when detector is non-null; zeroing the reference keeps the luminance test off
     * until luminanceUpdater runs again.
     */
    private void resetDetection() {
        detector.reset();
        referenceLuminance = 0;
    }

    public void pause() {
        // pause motion detection thread
        Logger.info(LOG_TAG, "Pausing Motion Detection Thread Analysis");
        // Order matters: paused is set first so queueFrame drops new frames, then the thread is
        // stopped, then the cached frame is cleared.
        paused = true;
        // stop the motion detection thread
        stopAnalysisThread();
        // clear any cached frame data
        frameData = null;
    }

    private void stopAnalysisThread() {
        if (analysisThread != null) {
            // A thread that has not yet built its handler is waited for, so the quit message can
            // be sent. Afterwards the reference is dropped without joining the thread.
            if (analysisThread.getAnalysisState() != AnalysisThread.ThreadState.STOPPED) {
                if (analysisThread.getAnalysisState() == AnalysisThread.ThreadState.STARTING) {
                    analysisThread.awaitStarted();
                }
                // Message 1 makes the analysis thread release the detector and quit its looper.
                analysisThread.handler.sendMessage(analysisThread.handler.obtainMessage(1));
            }
            analysisThread = null;
        }
    }

    public void resume() {
        paused = false;
        Logger.info(LOG_TAG, "Resuming Motion Detection Thread Analysis");
        startAnalysisThread();
    }

    public void setFrameParameters(double fps, int length) {
        this.frameRate = fps;
        this.bufferLength = length;
    }

    private void startAnalysisThread() {
        // Creates at most one thread and needs both a loaded detector and a prior resume, which is
        // why resume and the library loader both call this.
        if (analysisThread == null) {
            if ((detector != null) && !paused) {
                analysisThread = new AnalysisThread("frameMotionAnalysis", this, detector);
                analysisThread.start();
            } else {
                Logger.warn(LOG_TAG, "startMotionAnalysisThread not started as library not loaded or app is paused ");
            }
        } else {
            Logger.warn(LOG_TAG, "startMotionAnalysisThread thread already exists!");
        }
    }

    public void scheduleAnalysis() {
        // The frame request goes through the AutoFlashAnalyzer; without one, the flag is still set
        // and the next frame passed to onFrameAvailable is taken.
        if (autoFrameAnalyzer != null && handlerRef != null) {
            autoFrameAnalyzer.requestMotionFrame(handlerRef.get());
        }
        analysisPending = true;
    }

    public void onFrameAvailable(ImageFrame frame) {
        // The flag is cleared even when queueFrame drops the frame because analysis is paused.
        if (analysisPending) {
            queueFrame(frame);
            analysisPending = false;
        }
    }

    private void queueFrame(ImageFrame frame) {
        if (paused) {
            Logger.warn(LOG_TAG, "in pause mode");
        } else {
            // Send the frame to the analysis thread to perform motion detection
            this.frameData = frame;
            // Message 2 makes the analysis thread call analyseMotion. If the thread is missing,
            // finished or has no handler yet, the frame stays stored but no analysis runs.
            if ((analysisThread != null) && analysisThread.isAlive() && analysisThread.handler != null) {
                analysisThread.handler.sendMessage(analysisThread.handler.obtainMessage(2));
            } else {
                Logger.warn(LOG_TAG, "frame motion analysis thread not ready!");
            }
        }
    }

    /**
     * Runs on the analysis thread. eTime uses the current frameRate and bufferLength, so deltaLum
     * compares 1000 / eTime now against the reference taken 2000 ms after the focus change.
     */
    public void analyseMotion() {
        double eTime = frameRate * bufferLength;
        ImageFrame frame = frameData;
        if (frame == null) {
            Logger.warn(LOG_TAG, "analyseMotion mPreviewFrameData is null");
        } else if (detector == null) {
            Logger.warn(LOG_TAG, "analyseMotion mMotionDetection is null");
        } else {
            Logger.warn(LOG_TAG, "analyse motion ");
            // Determine change in luminance and motion level between frames
            int distance = 0;
            int rotation = 0;
            // check if focus area has been set

            if (!focusArea.isEmpty() && focusArea.centerX() != 0 && focusArea.centerY() != 0) {
                // Motion is measured only for a non-empty focus area whose centre has no zero
                // coordinate; otherwise distance and rotation stay 0.
                MotionDetector.MotionResult motion = detector.analyze(frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), focusArea.centerX(), focusArea.centerY());
                distance = motion.getDistance();
                rotation = motion.getZRotation();
            }

            double deltaLum = 0;

            if (eTime != 0 && referenceLuminance != 0) {
                // Trace: a reference of 16.7 from eTime 60 and a current eTime of 30 give 1000 /
                // 30 = 33.3, so deltaLum = |100 × (16.7 − 33.3) / 16.7|, about 100, well above the
                // 25 threshold.
                deltaLum = Math.abs(100 * (referenceLuminance - 1000 / (eTime)) / referenceLuminance);
            }

            // Motion Thresholds
            if (distance > 150 || rotation < 3 || deltaLum > 25) {
                // Without a coordinator nothing is reset, but listeners are still notified below.
                if (coordinator != null) {
                    coordinator.resetCaptureState();
                    Logger.warn(LOG_TAG, "Resetting Focus. motion distance:" + distance + " deltaLuminance: " + deltaLum + "Feature#: " + rotation);
                    if (autoFrameAnalyzer != null) {
                        autoFrameAnalyzer.setMotionAnalysisActive(false);
                    } else {
                        Logger.error(LOG_TAG, "AutoFrameAnalyzer is null");
                    }
                    // Drops any pending luminanceUpdater so the reference is not refreshed after
                    // the reset.
                    handler.removeCallbacksAndMessages(null);
                }
            }
            // notify listeners that motion analysis has run
            for (MotionListener listener : listeners) {
                // Listeners hear about every analysis that got this far, whether or not a reset
                // happened.
                if (listener != null) {
                    listener.onMotionDetected();
                }
            }
        }
    }

    public void setAutoFrameAnalyzer(AutoFlashAnalyzer autoFrameAnalyzer) {
        this.autoFrameAnalyzer = autoFrameAnalyzer;
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it, so the detector field is
     * assigned and the thread started from the main thread.
     */
    private class LibraryLoader extends AsyncTask<Void, Void, MotionDetector> {
        @Override
        protected MotionDetector doInBackground(Void... params) {
            return loadLibrary(params);
        }

        @Override
        protected void onPostExecute(MotionDetector result) {
            onLibraryLoaded(result);
        }

        protected MotionDetector loadLibrary(Void... params) {
            MotionDetector detector = null;
            // FastCV is tried first and OpenCV only if FastCV fails to load; if neither loads,
            // null is returned.
            if (MotionDetectionFastCV.loadNativeLibrary()) {
                detector = new MotionDetectionFastCV();
                Logger.info(LOG_TAG, "FastCV library loaded");
            } else if (OpenCvMotionDetector.loadOpenCv()) {
                detector = new OpenCvMotionDetector();
                Logger.info(LOG_TAG, "OpenCV library loaded");
            }
            return detector;
        }

        protected void onLibraryLoaded(MotionDetector result) {
            detector = result;
            if (detector == null) {
                Logger.info(LOG_TAG, "No Motion Detection library found");
            }
            // If resume ran before loading finished, the thread starts here; with a null detector
            // this only logs.
            startAnalysisThread();
        }
    }

    /**
     * Static, so its only tie to the analyzer is the explicit owner reference. It prepares a
     * Looper and serves messages 1 (release and quit) and 2 (analyse) until quit.
     */
    private static class AnalysisThread extends Thread {
        public Handler handler;
        private MotionDetector detector;
        /**
         * STARTING until run has built the handler, RUNNING while the looper runs, STOPPED after
         * it returns.
         */
        private ThreadState state = ThreadState.STARTING;
        private MotionAnalyzer owner;

        public AnalysisThread(String name, MotionAnalyzer owner, MotionDetector detector) {
            super(name);
            this.owner = owner;
            this.detector = detector;
        }

        public ThreadState getAnalysisState() {
            return state;
        }

        /**
         * Returns at once once the state has left STARTING; otherwise blocks until run calls
         * notifyAll. An interrupt is printed and ends the wait early.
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
            Looper.prepare();
            // Created after Looper.prepare, so it is bound to this thread's looper and
            // handleMessage runs on this thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Logger.noOpLog(LOG_TAG, "message(motion): " + message);
                    switch (message.what) {
                        case 1:
                            // clean up and terminate
                            if (detector != null) {
                                detector.release();
                            } else {
                                Logger.warn(LOG_TAG, "Cannot release Motion Detection Buffers. Null pointer");
                            }
                            // quitSafely lets messages that are already due be handled before the
                            // loop ends.
                            Looper.myLooper().quitSafely();
                            break;

                        case 2:
                            // Determine motion

                            owner.analyseMotion();

                            break;

                        default:
                            Logger.noOpLog(LOG_TAG, "unknown message: " + message);
                            break;
                    }
                }
            };
            // tell waiting threads that the handler is ready
            Logger.verbose(LOG_TAG, "frame motion analysis thread ready");
            // The state is changed and waiters woken only after the handler exists, so
            // awaitStarted callers can use it.
            state = ThreadState.RUNNING;
            synchronized (this) {
                this.notifyAll();
            }
            Looper.loop();
            Logger.verbose(LOG_TAG, "frame motion analysis thread done");
            state = ThreadState.STOPPED;
        }

        public enum ThreadState {STARTING, RUNNING, STOPPED}

    }

    public interface MotionListener {
        void onMotionDetected();
    }
}
