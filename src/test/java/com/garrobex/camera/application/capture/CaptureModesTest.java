/*
 * Runs each shooting mode through the CaptureController that the activity holds in its
 * captureRequest field. startCamera prepares the host and storage, starts the activity and its
 * surfaces, waits for the camera controller to report ready, and registers a Recorder whose
 * callbacks append to a shared event list. Tests switch modes with select, start and stop
 * captures, and then poll with waitUntil, which idles the main looper between sleeps. They then
 * check the saved rows in the media store, the recorded event order, or the pixels and EXIF data
 * of the saved file.
 */
package com.garrobex.camera.application.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.camera.CameraHost;
import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.camera.SolidFrames;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each capture mode through the capture screen's CaptureController, on the camera stand-in: the
 * mode's controller takes the capture and the saved item reaches the media store. Native graphics,
 * so that saved photos decode to their real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureModesTest {
    private MainActivity activity;
    private CaptureController capture;
    private CameraSettingsCoordinator settings;
    /**
     * Callbacks append while polling lambdas read; the countdown runs on its own thread, so a
     * copy-on-write list lets the test iterate it while items are added.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** Held here: the controllers keep their listeners weakly. */
    private final Recorder listener = new Recorder();

    /** Records what the timer and panorama controllers tell the screen. */
    private class Recorder implements TimerCaptureController.CountdownListener, PanoramaCaptureController.CaptureListener {
        public void onCountdownTick(int remainingSeconds) {
            events.add("tick " + remainingSeconds);
        }
        public void onCountdownStart() {
            events.add("countdown");
        }
        public void onCountdownCancelled(Capture capture) {
            events.add("cancelled");
        }
        public void onCaptureStarted(Capture capture) {
            events.add("started");
        }
        public void onCaptureCompleted(Capture capture) {
            events.add("completed");
        }
        public void onCaptureFinished(Capture capture) {
            events.add("finished");
        }
        public void onCaptureRestart() {
            events.add("restart");
        }
        /**
         * Records nothing, so selfie-mode changes never appear in the asserted event strings.
         */
        public void onSelfieMode(boolean selfieMode) {
        }
        public void onPanoramaFrameCaptured(PanoramaCapture capture) {
            // A panorama frame captured is logged as "stitching", which the panorama test expects
            // once, after its stills.
            events.add("stitching");
        }
        public void onCaptureProgress() {
            // Logged as "still"; the panorama test sweeps until three of these arrive.
            events.add("still");
        }
        /**
         * Records nothing, so per-frame notices never appear in the asserted event strings.
         */
        public void onFrameDone() {
        }
    }

    @Before
    public void startCamera() throws Exception {
        // Must come before the activity is built, so that the camera, permissions and service
        // binding exist when it starts.
        CameraHost.install();
        File folder = new File(CaptureFileNamer.CAMERA_FOLDER);
        folder.mkdirs();
        // The camera folder is created and reported as mounted so that saving finds writable
        // storage.
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Surface callbacks fire only once the activity's views are laid out by setup, so this
        // follows it.
        CameraHost.showSurfaces(activity);
        capture = ReflectionHelpers.getField(activity, "captureRequest");
        settings = ReflectionHelpers.getField(activity, "settingsCoordinator");
        waitForCamera();
        // The listener is added only after the camera is ready, so no events from startup reach
        // the list.
        capture.addCountdownListener(listener);
    }

    /** The camera stays ready once its preview runs; a mode switch restarts the preview. */
    private void waitForCamera() throws Exception {
        // Polls the application's camera controller, which the mode switch in select also waits on
        // again.
        waitUntil(((CameraApplication) activity.getApplication()).getCameraSystem().getCameraController()::isReady);
    }

    private void select(ShootingMode mode) throws Exception {
        // setCaptureMode must report success; the looper is then idled so that work posted by the
        // switch runs before the camera is polled.
        assertTrue(capture.setCaptureMode(mode));
        shadowOf(Looper.getMainLooper()).idle();
        waitForCamera();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 800 rounds of 10 ms sleep give roughly 8 s plus idle time; the condition is
        // checked once more after the loop, so a late success still passes and a timeout fails the
        // assertion.
        for (int i = 0; i < 800 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static int count(Uri collection) {
        // Counts every row of the collection; tests compare it with the number of captures taken
        // so far.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String savedPhoto() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Takes the first row, which is the photo itself in tests that have saved exactly one
            // image.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
    }

    @Test
    public void photoIsTakenByThePhotoController() throws Exception {
        select(ShootingMode.PHOTO);
        capture.startCapture();
        waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        // the end reaches the screen's listeners through the controller
        waitUntil(() -> events.contains("finished"));
        // The start must be the very first event, ahead of any completion.
        assertEquals("started", events.get(0));
    }

    @Test
    public void timedPhotoIsTakenAfterItsCountdownUnlessStopped() throws Exception {
        select(ShootingMode.PHOTO);
        settings.getCaptureTimerSetting().setCurrentValue(TimerMode.TIMEOUT_3);
        // a second press during the countdown cancels it
        capture.startCapture();
        // With a 3 s timer, 1.5 s in ticks 3 and 2 have passed; stopping then cancels, and the
        // further 2.5 s brings the total past 3 s to show that no photo follows.
        Thread.sleep(1500);
        capture.stopCapture();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals("[countdown, tick 3, tick 2, cancelled]", events.toString());

        // Cleared so that the second countdown's events start at index 0.
        events.clear();
        capture.startCapture();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Halfway through the second countdown nothing is saved yet; the photo only comes once the
        // ticks reach 0.
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        assertEquals("[countdown, tick 3, tick 2, tick 1, tick 0]", events.subList(0, 5).toString());
    }

    private static long countdownThreads() {
        // Counts live threads named CaptureCountDownTimer.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("CaptureCountDownTimer")).count();
    }

    @Test
    public void timedPhotoLeavesNoCountdownThreadBehind() throws Exception {
        // A baseline taken first, so threads left by earlier tests do not count against this one.
        long before = countdownThreads();
        select(ShootingMode.PHOTO);
        settings.getCaptureTimerSetting().setCurrentValue(TimerMode.TIMEOUT_3);
        capture.startCapture();
        waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        waitUntil(() -> events.contains("finished"));
        // the countdown's timer thread ends with it
        waitUntil(() -> countdownThreads() == before);
    }

    private void record(ShootingMode mode) throws Exception {
        // the stand-in records 720p
        settings.getVideoFormatSpeedSetting().setCurrentValue(VideoFormat.FORMAT_720P_30FPS);
        // The format is set before select so that the mode's preview restart uses it.
        select(mode);
        capture.startCapture();
        // About half a second of recording; the looper is idled before stopping so that the
        // start's posted work has run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        capture.stopCapture();
        waitUntil(() -> count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 1);
    }

    @Test
    public void videoIsRecordedByTheVideoController() throws Exception {
        record(ShootingMode.VIDEO_RECORD);
    }

    @Test
    public void slowMotionVideoIsRecordedByItsController() throws Exception {
        record(ShootingMode.SLOW_MOTION_RECORDING);
    }

    @Test
    public void effectChosenInTheSettingsIsAppliedToTheSavedPhoto() throws Exception {
        select(ShootingMode.PHOTO);
        // MEMORIES, black and white
        settings.getViewfinderEffectSetting().setCurrentValue(
                ((CameraApplication) activity.getApplication()).getFilterChain().getFilter(10));
        capture.startCapture();
        waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);

        Bitmap photo = BitmapFactory.decodeFile(savedPhoto());
        // The centre pixel is sampled; each channel is allowed a delta of 4.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // the stand-in shoots rgb (60, 120, 216); the effect's formula gives gray 103
        for (int channel : new int[] {Color.red(pixel), Color.green(pixel), Color.blue(pixel)}) {
            assertEquals(103, channel, 4);
        }
    }

    @Test
    public void effectsPickedOnTheFilterBarShowInTheSavedPhotos() throws Exception {
        activity.findViewById(R.id.filterButton).findViewById(R.id.main_button).performClick();
        ViewGroup bar = activity.findViewById(R.id.live_filters_quick_bar);
        waitUntil(() -> bar.getVisibility() == View.VISIBLE);
        // the bar's row of buttons, one per effect in the chain's order
        ViewGroup effects = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
        View shutter = activity.findViewById(R.id.mainCaptureButton);
        // the stand-in shoots rgb (60, 120, 216): MEMORIES, NEGATIVE and SEPIA by their formulas, NORMAL keeps it
        int[][] picks = {{10, 103, 103, 103}, {18, 195, 135, 39}, {9, 157, 140, 109}, {0, 60, 120, 216}};
        for (int i = 0; i < picks.length; i++) {
            // the last capture is done, then the pick's preview restart
            waitUntil(shutter::isEnabled);
            // Waiting for the shutter both before and after the click keeps each capture from
            // starting during a preview restart.
            effects.getChildAt(picks[i][0]).performClick();
            waitUntil(shutter::isEnabled);
            long down = SystemClock.uptimeMillis();
            // The shutter gets a real down and up touch at (1, 1) with the same down time, as a
            // tap would deliver.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, action, 1, 1, 0));
            }
            // A fresh local copy, because the lambda cannot capture the changing loop index; the
            // count rises by one photo per pick.
            int photos = i + 1;
            waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == photos);
            try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                // The newest row is last, so it holds the photo just taken.
                c.moveToLast();
                Bitmap photo = BitmapFactory.decodeFile(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
                assertEquals(picks[i][1], Color.red(pixel), 4);
                assertEquals(picks[i][2], Color.green(pixel), 4);
                assertEquals(picks[i][3], Color.blue(pixel), 4);
            }
        }
    }

    @Test
    public void panoramaSweepIsStitchedAndSaved() throws Exception {
        // Registered before the mode switch so that the first panorama events are recorded.
        capture.addPanoramaCaptureListener(listener);
        select(ShootingMode.PANORAMA);
        try {
            SolidFrames.pan = 0;
            capture.startCapture();
            // the camera turns right, a frame width each 2 s, until the third still is asked for
            waitUntil(() -> {
                // Each poll sleeps about 10 ms, so 200 polls take roughly 2 s and add 200 × 0.005
                // = 1.0 to the pan.
                SolidFrames.pan += 0.005;
                return events.stream().filter("still"::equals).count() >= 3;
            });
        } finally {
            // Reset in the finally block so that the value set here does not outlive this test,
            // even when the wait fails.
            SolidFrames.pan = Double.NaN;
        }
        capture.stopCapture();
        waitUntil(() -> events.contains("finished"));
        assertEquals("[started, completed, still, still, still, stitching, finished]", events.toString());
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // After the finish, the panorama controller held in the capture's panoramaController field
        // must be idle again.
        assertTrue(((PanoramaCaptureController) ReflectionHelpers.getField(capture, "panoramaController")).isIdle());
        // wider than one 320x240 still, and each column where the scene has it
        Bitmap panorama = BitmapFactory.decodeFile(savedPhoto());
        // More than 400 pixels wide means the stitch joined more than one 320-pixel still.
        assertTrue(panorama.getWidth() > 400);
        assertEquals(240, panorama.getHeight());
        assertTrue(sceneMatch(panorama) > 0.95);
        // its media store row gives the file's width and height
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(panorama.getWidth(), c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)));
            assertEquals(panorama.getHeight(), c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
        }
    }

    /** The panorama's middle row against the scene, best over where the sweep began: correlation, 1 at best. */
    private static double sceneMatch(Bitmap panorama) {
        int width = panorama.getWidth();
        double[] seen = new double[width];
        for (int x = 0; x < width; x++) {
            seen[x] = Color.green(panorama.getPixel(x, panorama.getHeight() / 2));
        }
        double best = -1;
        for (int start = 0; start < 320; start++) {
            double[] scene = new double[width];
            for (int x = 0; x < width; x++) {
                scene[x] = SolidFrames.scene((start + x) / 320.0);
            }
            best = Math.max(best, correlation(seen, scene));
        }
        return best;
    }

    /**
     * Pearson correlation: 1 when b follows a's shape, whatever the offset or scale. A constant
     * array makes the result 0/0 = NaN, and Math.max then keeps NaN, which fails the > 0.95 check.
     */
    private static double correlation(double[] a, double[] b) {
        double ma = Arrays.stream(a).average().getAsDouble();
        double mb = Arrays.stream(b).average().getAsDouble();
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return ab / Math.sqrt(aa * bb);
    }

    @Test
    public void locationTaggedPhotoCarriesTheFix() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and a current fix at 48.2, 16.37 is fed in before tagging is
        // switched on and the mode is selected.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        settings.getGeolocationSetting().setCurrentValue(ToggleMode.ON);
        select(ShootingMode.PHOTO);

        capture.startCapture();
        waitUntil(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);

        float[] latLong = new float[2];
        // getLatLong returns false when the file has no position, which fails here; each
        // coordinate is then allowed 1e-4 degrees of error.
        assertTrue(new ExifInterface(savedPhoto()).getLatLong(latLong));
        assertEquals(48.2, latLong[0], 1e-4);
        assertEquals(16.37, latLong[1], 1e-4);
    }
}
