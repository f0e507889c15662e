/*
 * Fills Robolectric's media store with two JPEG photos and a video, or with captures made through
 * MainActivity, then opens CameraRollActivity with the intent the capture screen's thumbnail
 * builds and drives it by taps, swipes and keys. Because setUp pauses the choreographer, settle
 * does a screen's work: it advances the main looper 16 ms at a time and measures, lays out and
 * draws the window itself, so each interaction is followed by settle before its results are read.
 * Results are checked in the filmstrip's current item, the bottom panel's buttons, started
 * intents, dialogs, the item store's count and the media store's rows and files.
 */
package com.garrobex.camera.ui.cameraroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.CameraHost;
import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.CaptureController;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.system.camera.SolidFrames;
import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.cameraroll.widget.FilmstripView;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.ui.presenters.UndoBarPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The camera roll as the capture screen's thumbnail opens it, on the media store's items. */
@RunWith(RobolectricTestRunner.class)
public class CameraRollActivityTest {
    private CameraApplication app;
    private File folder;
    /**
     * Content URIs the media store returned for the items takeTwoPhotosAndAVideo inserts; tests
     * compare the filmstrip's current item and sent intents against them.
     */
    private Uri oldPhoto;
    private Uri video;
    private Uri newPhoto;
    /**
     * Set by openCameraRoll; every helper below reads its views from it.
     */
    private CameraRollActivity activity;

    @Before
    public void setUp() {
        TestMediaStore.install();
        // AsyncTasks then run inline on the thread that executes them, so background loading
        // completes within the call that starts it instead of on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames come at the screen's pace, 60 a second, as the test's clock moves on.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = (CameraApplication) RuntimeEnvironment.getApplication();
        // Item files are written under the app's files directory in DCIM/Camera; mkdirs creates it
        // for each test.
        folder = new File(app.getFilesDir(), "DCIM/Camera");
        folder.mkdirs();
    }

    /**
     * Writes content to a file of that name in folder, then inserts a row pointing at it into the
     * given collection and returns the row's URI; every row says 64 by 48 whatever the content,
     * matching the JPEGs takeTwoPhotosAndAVideo writes.
     */
    private Uri add(Uri collection, String name, String mimeType, long dateTaken, byte[] content) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 48);
        return app.getContentResolver().insert(collection, values);
    }

    /** Two photos and a video, the newest photo last, as a capture session leaves them. */
    private void takeTwoPhotosAndAVideo() throws IOException {
        // Dates taken of 1000, 2000 and 3000 order the items oldest to newest: photo, video,
        // photo.
        oldPhoto = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", 1000,
                SolidFrames.jpeg(64, 48));
        video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", "video/mp4", 2000, new byte[16]);
        newPhoto = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "image/jpeg", 3000,
                SolidFrames.jpeg(64, 48));
        // The EXIF tags are written into the newest photo's file after its row exists; the info
        // dialog's values in the EXIF tests come from these tags.
        ExifInterface exif = new ExifInterface(new File(folder, "c.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.2");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
        exif.saveAttributes();
    }

    /** Opens the camera roll as the capture screen's thumbnail does. */
    private void openCameraRoll() {
        DataAdapter store = app.getCameraSystem().getItemStore();
        // The bar is built on a detached FrameLayout and the item store; only its index travels in
        // the intent, under the extra the camera roll is opened with.
        UndoBarPresenter captureScreenBar = UndoBarPresenter.create(app, new FrameLayout(app), store);
        Intent intent = new Intent(app, CameraRollActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.garrobex.camera.instance", captureScreenBar.getIndex());
        // setup() takes the activity through create, start, resume and visible before settle lets
        // frames go.
        ActivityController<CameraRollActivity> controller =
                Robolectric.buildActivity(CameraRollActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /**
     * Lets the camera roll run for two seconds; on each frame its window is measured, laid out and
     * drawn as a screen does.
     */
    private void settle() {
        // 120 frames of 16 ms give 1920 ms of looper time. Each frame idles the main looper first
        // so posted work and animations advance, lays out only if a view asked for it, and always
        // draws into an offscreen bitmap the size of the display.
        View window = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        Canvas screen = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 120; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (window.isLayoutRequested()) {
                window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, width, height);
            }
            window.draw(screen);
        }
    }

    private FilmstripController filmstrip() {
        return ((FilmstripView) activity.findViewById(R.id.filmstrip_view)).getController();
    }

    private Uri current() {
        return filmstrip().getCurrentData().getUri();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void swipeLeft() {
        View view = activity.findViewById(R.id.filmstrip_view);
        // Down at 80% of the width, five moves of 40 px every 10 ms, up at 60 ms: a 200 px fling
        // toward the left, which the tests expect to move to the next older item.
        int y = view.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() * 0.8f;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            x -= 40;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Rows the media store holds under the URI: for a single item's URI, 1 while it exists and 0
     * once deleted.
     */
    private int rows(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void opensOnTheNewestItemAndSwipesToTheOthers() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        // The roll opens on the newest item by date taken, the photo dated 3000.
        assertEquals(newPhoto, current());
        assertTrue(shown(R.id.filmstrip_bottom_panel_edit));
        assertTrue(shown(R.id.filmstrip_bottom_panel_info));

        // On the video the edit and info buttons hide while share stays.
        swipeLeft();
        assertEquals(video, current());
        assertFalse(shown(R.id.filmstrip_bottom_panel_edit));
        assertFalse(shown(R.id.filmstrip_bottom_panel_info));
        assertTrue(shown(R.id.filmstrip_bottom_panel_share));

        swipeLeft();
        assertEquals(oldPhoto, current());
    }

    @Test
    public void deleteWaitsOnTheUndoBarThenRemovesTheItemFromTheMediaStore() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        DataAdapter store = app.getCameraSystem().getItemStore();

        // The store drops the item at once while the undo bar offers it back, and the filmstrip
        // moves on to the next item, the video.
        activity.findViewById(R.id.filmstrip_bottom_panel_delete).performClick();
        settle();
        assertEquals(2, store.getCount());
        assertEquals(video, current());
        assertTrue(shown(R.id.camera_undo_deletion_bar));
        // The bar stands in the lower half, above the bottom panel.
        View bar = activity.findViewById(R.id.camera_undo_deletion_bar);
        View panel = activity.findViewById(R.id.filmstrip_bottom_panel);
        // With the panel's top at 1600, the bar's top must exceed 800 and its bottom be at most
        // 1600.
        assertTrue(bar.getBottom() <= panel.getTop() && bar.getTop() > panel.getTop() / 2);
        activity.findViewById(R.id.camera_undo_deletion_button).performClick();
        settle();
        // Undo restores the item in the store, its media store row never having gone, and the
        // filmstrip returns to it.
        assertEquals(3, store.getCount());
        assertEquals(1, rows(newPhoto));
        assertEquals(newPhoto, current());

        activity.findViewById(R.id.filmstrip_bottom_panel_delete).performClick();
        settle();
        long now = SystemClock.uptimeMillis();
        // A touch at (1,1), away from the bar, confirms the pending delete: the row and the file
        // are then gone and the store keeps two items.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        assertEquals(0, rows(newPhoto));
        assertFalse(new File(folder, "c.jpg").exists());
        assertEquals(2, store.getCount());
    }

    @Test
    public void sharesTheCurrentItemsUri() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        activity.findViewById(R.id.filmstrip_bottom_panel_share).performClick();

        // The share button starts a chooser; the ACTION_SEND it wraps carries the photo's content
        // URI as its stream with a generic image type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(newPhoto, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showsThePhotosExifDetailsFromItsFile() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        activity.findViewById(R.id.filmstrip_bottom_panel_info).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("c.jpg", text(dialog, R.id.exif_filename));
        assertEquals("64 x 48", text(dialog, R.id.EXIF_IMAGE_RESOLUTION));
        assertEquals("200", text(dialog, R.id.EXIF_ISO));
        assertEquals("0.01", text(dialog, R.id.EXIF_EXPOSURE_TIME));
        assertEquals("f/2.2", text(dialog, R.id.EXIF_APERTURE));
        // Only the year is checked, so the date's display format is left free.
        assertTrue(text(dialog, R.id.EXIF_DATE_CREATED).contains("2024"));
    }

    @Test
    public void showsThePhotosExifDetailsWhenItsDateIsMalformed() throws IOException {
        takeTwoPhotosAndAVideo();
        ExifInterface exif = new ExifInterface(new File(folder, "c.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Garrobex");
        exif.setAttribute(ExifInterface.TAG_MODEL, "G1");
        // Dashes instead of EXIF's colon-separated date form; the other fields, and the make and
        // model added here, must still be filled in.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024-05-06 07:08:09");
        exif.saveAttributes();
        openCameraRoll();
        activity.findViewById(R.id.filmstrip_bottom_panel_info).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("200", text(dialog, R.id.EXIF_ISO));
        assertEquals("0.01", text(dialog, R.id.EXIF_EXPOSURE_TIME));
        assertEquals("f/2.2", text(dialog, R.id.EXIF_APERTURE));
        assertEquals("Garrobex", text(dialog, R.id.EXIF_MAKE));
        assertEquals("G1", text(dialog, R.id.EXIF_MODEL));
    }

    @Test
    public void showsTheDetailsOfAPhotoTakenWithTheShutter() throws Exception {
        CameraHost.install();
        // The capture screen lays itself out as frames come on their own.
        ShadowChoreographer.setPaused(false);
        MainActivity camera = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        CameraHost.showSurfaces(camera);
        View shutter = camera.findViewById(R.id.mainCaptureButton);
        TestCameras.await(shutter::isEnabled);
        long now = SystemClock.uptimeMillis();
        // The shutter is pressed only once enabled; its down and up 50 ms apart make a plain tap.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The press is done when the image collection holds one row; the choreographer is then
        // paused again, since openCameraRoll's settle drives frames itself.
        TestCameras.await(() -> rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        ShadowChoreographer.setPaused(true);
        openCameraRoll();
        // The roll shows the capture itself until its save is scanned, then the saved photo.
        TestCameras.await(() -> !(filmstrip().getCurrentData() instanceof Capture));
        activity.findViewById(R.id.filmstrip_bottom_panel_info).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        LocalData photo = filmstrip().getCurrentData();
        // The file name and the 320 by 240 resolution come from the saved photo the roll now
        // shows.
        assertEquals(new File(photo.getFilePath()).getName(), text(dialog, R.id.exif_filename));
        assertEquals("320 x 240", text(dialog, R.id.EXIF_IMAGE_RESOLUTION));
        // The media store row, which the roll's zoom reads, has the picture's size.
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteKeyDeletesTheCurrentItem() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        // A short press of the delete key, down then up, deletes like the panel button: the store
        // drops to two and the undo bar shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        settle();
        assertEquals(2, app.getCameraSystem().getItemStore().getCount());
        assertTrue(shown(R.id.camera_undo_deletion_bar));
    }

    @Test
    public void backClosesTheCameraRoll() throws IOException {
        takeTwoPhotosAndAVideo();
        openCameraRoll();
        activity.onBackPressed();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Up to 800 rounds of draining the main looper and sleeping 10 ms, about 8 s of real time; the
     * condition is asserted afterwards, so a timeout fails the test.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Records videos through the capture screen's video mode, as CaptureModesTest does. */
    private void recordVideos(int count) throws Exception {
        // The choreographer runs freely while MainActivity records and is paused again at the end,
        // before openCameraRoll takes frames over.
        ShadowChoreographer.setPaused(false);
        CameraHost.install();
        // The camera folder is created and its external storage marked mounted so recordings can
        // be saved there.
        File cameraFolder = new File(CaptureFileNamer.CAMERA_FOLDER);
        cameraFolder.mkdirs();
        ShadowEnvironment.setExternalStorageState(cameraFolder, Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraHost.showSurfaces(main);
        // Both fields are read by reflection by name, so renaming either field in MainActivity
        // breaks this helper only at run time.
        CaptureController capture = ReflectionHelpers.getField(main, "captureRequest");
        CameraSettingsCoordinator settings = ReflectionHelpers.getField(main, "settingsCoordinator");
        // the stand-in records 720p
        settings.getVideoFormatSpeedSetting().setCurrentValue(VideoFormat.FORMAT_720P_30FPS);
        // setCaptureMode must report true for video mode to be taken on.
        assertTrue(capture.setCaptureMode(ShootingMode.VIDEO_RECORD));
        for (int video = 1; video <= count; video++) {
            waitUntil(app.getCameraSystem().getCameraController()::isReady);
            capture.startCapture();
            Thread.sleep(500);
            // the clock, which names the file, moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            capture.stopCapture();
            // A final copy of the loop counter for the lambda, since video itself changes and
            // cannot be captured.
            final int saved = video;
            // done once the capture screen's recording mark goes
            waitUntil(() -> rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == saved
                    && main.findViewById(R.id.video_recording).getVisibility() == View.GONE);
        }
        ShadowChoreographer.setPaused(true);
    }

    /** Taps the middle of the filmstrip, where the current item's play button sits. */
    private void tapCurrentItem() {
        View view = activity.findViewById(R.id.filmstrip_view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the filmstrip in window coordinates, since the touch is dispatched to the
        // activity and hit-tested from the window.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void eachVideosPlayButtonOpensItInTheVideoPlayer() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, videos);
        recordVideos(2);
        openCameraRoll();

        Uri previous = null;
        for (int video = 0; video < 2; video++) {
            Uri shown = current();
            // Both items are recordings in the video collection, and each turn shows a different
            // one than the turn before.
            assertTrue(shown.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
            assertFalse(shown.equals(previous));
            tapCurrentItem();
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(shown, play.getData());
            assertEquals("video/mp4", play.getType());
            assertEquals(player, app.getPackageManager()
                    .resolveActivity(play, PackageManager.MATCH_DEFAULT_ONLY).getComponentInfo().getComponentName());
            previous = shown;
            // The swipe brings up the other recording for the second turn.
            swipeLeft();
        }
    }

    @Test
    public void anEmptyStoreShowsNoItemAndNoActions() {
        openCameraRoll();
        // -1 marks no current item; with nothing to act on, share and delete stay hidden, yet the
        // layout is still inflated.
        assertEquals(-1, filmstrip().getCurrentIndex());
        assertFalse(shown(R.id.filmstrip_bottom_panel_share));
        assertFalse(shown(R.id.filmstrip_bottom_panel_delete));
        assertNotNull(activity.findViewById(R.id.filmstrip_layout));
    }
}
