/*
 * Full-screen filmstrip screen for browsing the application's item store, where the user can edit,
 * share, inspect or delete the current item. onCreate wires the filmstrip controller to the
 * DataAdapter, the bottom panel to filmstripActions, the delete key to hardKeysListener and the
 * filmstrip container to filmstripListener. Each action then looks up the item at the controller's
 * current index. The resumePending flag pairs onPause with onResume, so listener registration and
 * controller pause/resume run once per cycle and metadata updates are ignored while paused.
 * Deletion goes through the undo bar presenter, and onStop finishes the activity unless
 * launchActivity cleared finishOnStop or the stop comes from a masked configuration change.
 */
package com.garrobex.camera.ui.cameraroll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Space;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.ImageData;
import com.garrobex.camera.system.datastore.adapter.ItemScrollListener;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.widget.FilmstripStateListener;
import com.garrobex.camera.ui.cameraroll.widget.FilmstripLayout;
import com.garrobex.camera.ui.cameraroll.widget.FilmstripView;
import com.garrobex.camera.ui.presenters.UndoBarPresenter;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.ShareHelper;

import java.util.List;

public class CameraRollActivity extends Activity implements DataAdapter.DataCallback {

    private static final String TAG = "CRA";
    private ShareHelper shareHelper = null;
    private Filmstrip filmstripContainer;
    private FilmstripController filmstripController;
    private FilmstripBottomPanel bottomPanel;
    private Space bottomSpacer;
    /**
     * Single-slot array that the NFC beam callback returns by reference, so setBeamUri changes
     * what the next beam sends without registering again; the slot holds null when no item is
     * shown.
     */
    private final Uri[] beamUris = new Uri[1];
    /**
     * Set once an edit has been launched; the next full resume asks the adapter to refresh the
     * current item's path and then clears it.
     */
    private boolean dataChanged = false;
    /**
     * Gate for deleteCurrent: each delete clears it, and it is set again by enableDeleteRunnable
     * 200 ms later or by onResume.
     */
    private boolean deleteAllowed = false;
    private Handler handler = new Handler();
    Runnable enableDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            deleteAllowed = true;
        }
    };
    /**
     * While true, onStop finishes this activity; launchActivity clears it so starting another
     * activity keeps the filmstrip alive, and the next full resume sets it back.
     */
    private boolean finishOnStop = true;
    /**
     * Set when the filmstrip is first shown; until then the filmstrip callbacks below do nothing.
     */
    private boolean filmstripActive;
    private UndoBarPresenter presenter;
    private HardKeysController hardKeys;
    private DataAdapter dataAdapter;
    private FrameLayout contentLayout;
    private Context appContext;
    private ItemScrollListener scrollListener;
    /**
     * True from onCreate and from each onPause until the next onResume, so setup and teardown each
     * run once per cycle and dataListener stays quiet while paused.
     */
    private boolean resumePending;
        
    /**
     * Hides the status bar in sticky immersive mode; setImmersiveMode runs it directly on the UI
     * thread.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {

        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Shows the undo bar for the item at the current filmstrip index, at most once per 200 ms
     * window; if no item is at that index, the window is still closed.
     */
    private void deleteCurrent() {
        if (deleteAllowed) {
            deleteAllowed = false;
            // Re-arms after 200 ms, so a burst of key or button presses deletes only one item.
            handler.postDelayed(enableDeleteRunnable, 200);

            final int index = filmstripController.getCurrentIndex();

            LocalData data = dataAdapter.getData(index);
            if (data != null) {
                Logger.info(TAG, "deleting: " + data.getTitle() + " " + data.getUri());

                deleteData(data);
            }
        }
    }

    private void hideDetails() {
        bottomPanel.hideDetails();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The spacer height and undo bar margins depend on orientation, so both are recomputed
        // whenever a configuration change is delivered here.
        updateBottomSpacer();
        presenter.updateMargins();
    }

    /**
     * Creates the ShareHelper on first use and reuses it for every later edit, share or info
     * action.
     */
    private ShareHelper shareHelper() {
        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
        }
        return shareHelper;
    }

    /**
     * Picks the portrait or landscape offset dimension, applies it to the spacer and gives the
     * bottom panel the same pixel height; does nothing while the spacer has no layout params.
     */
    private void updateBottomSpacer() {
        ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();
        if (params != null) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                params.height = (int)(getResources().getDimension(
                        R.dimen.filmstrip_bottom_control_bar_offset_portrait));
            } else {
                params.height = (int)(getResources().getDimension(
                        R.dimen.filmstrip_bottom_control_bar_offset_landscape));
            }
            bottomSpacer.setLayoutParams(params);
            bottomPanel.setBottomHeight(params.height);
        }
    }

    /**
     * Bottom panel callbacks. Each acts on the filmstrip's current item: edit, delete, share, and
     * info shows EXIF.
     */
    private final FilmstripStateListener.FilmstripEventListener filmstripActions = new FilmstripStateListener.FilmstripEventListener() {

        @Override
        public void onEditClicked() {
            int index = filmstripController.getCurrentIndex();
            LocalData data = dataAdapter.getData(index);
            if (data == null) {
                Logger.warn(TAG, "Cannot edit null data.");
            } else {
                // The panel stays disabled until the next full onResume, so the edit cannot be
                // launched twice; the item is invalidated and dataChanged is set so that resume
                // refreshes it.
                bottomPanel.setEnabled(false);
                shareHelper().editMedia(data.getUri(), data.getMimeType());
                data.invalidate();

                dataChanged = true;
            }
        }

        @Override
        public void onDeleteClicked() {
            FilmstripLayout filmstripLayout = (FilmstripLayout) findViewById(
                    R.id.filmstrip_layout);
            // A running zoom animation is cancelled before the current item is deleted, the same
            // sequence the delete key uses.
            if (filmstripLayout != null && filmstripLayout.isZoomAnimating()) {
                Logger.info(TAG, "FilmstipView is runing zoom animation");
                filmstripLayout.cancelZoomAnimation();
            }
            deleteCurrent();
        }

        @Override
        public void onShareClicked() {
            int index = filmstripController.getCurrentIndex();
            LocalData data = dataAdapter.getData(index);
            if (data == null) {
                Logger.warn(TAG, "Cannot share null data.");
            } else if (!data.supportsOperation(8)) {
                Logger.warn(TAG, "non-shareable");
            } else {
                shareHelper().shareMedia(data.getUri(), data.getMimeType());
            }
        }

        @Override
        public void onInfoClicked() {
            int index = filmstripController.getCurrentIndex();
            LocalData data = dataAdapter.getData(index);
            if (data == null) {
                Logger.warn(TAG, "Cannot display EXIF info.");
            } else {
                // The panel is marked as showing info before the helper displays the EXIF details
                // for the item's URI.
                bottomPanel.setInfoShown(true);
                shareHelper().showExifInfo(data.getUri(), data);
            }
        }
    };
    private final HardKeysController.HardKeysListener hardKeysListener = new HardKeysController.HardKeysListener() {

        @Override
        public void onDeleteKeyReleased() {
            // Uses the same order as the delete button: cancel any running zoom animation, then
            // delete the current item.
            FilmstripLayout filmstripLayout = (FilmstripLayout) findViewById(
                    R.id.filmstrip_layout);
            if (filmstripLayout != null && filmstripLayout.isZoomAnimating()) {
                Logger.info(TAG, "HardKeys. FilmstipView is runing zoom animation");
                filmstripLayout.cancelZoomAnimation();
            }
            deleteCurrent();
        }
    };
    /**
     * When updated metadata includes the item now in the filmstrip, the panel is rebuilt for it;
     * matching is by reference, and nothing happens while a resume is pending.
     */
    private final DataAdapter.DataListListener dataListener = new DataAdapter.DataListListener() {

        @Override
        public void onMetadataUpdated(List<LocalData> dataList) {
            if (!resumePending) {
                LocalData data = filmstripController.getCurrentData();
                for (LocalData entry : dataList) {
                    if (entry == data) {
                        showData(entry);
                        break;
                    }
                }
            }
        }
    };

    public void showFilmstrip() {
        ((FilmstripLayout) findViewById(R.id.filmstrip_layout)).showFilmstrip();
    }

    @Override
    public void onBackPressed() {
        ((FilmstripLayout) findViewById(R.id.filmstrip_layout)).stopFilmstrip();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        
        CameraApplication app = (CameraApplication) getApplication();
        appContext = app.getBaseContext();

        setContentView(R.layout.camera_filmstrip);

        // edit, share, exif, delete.
        bottomPanel = new FilmstripBottomPanel(
                (ViewGroup) findViewById(R.id.filmstrip_bottom_panel));

        bottomSpacer = (Space) findViewById(R.id.film_strip_bottom_spacer);
        // Sized right away, so the bottom panel knows its bottom height before the first layout.
        updateBottomSpacer();

        hardKeys = new HardKeysController(hardKeysListener);

        dataAdapter = app.getCameraSystem().getItemStore();
        // The adapter's loader receives visible-range updates from onVisibleRangeChanged and has
        // its state cleared on pause.
        scrollListener = dataAdapter.getLoader();

        contentLayout = (FrameLayout) findViewById(R.id.camera_filmstrip_content_layout);

        FilmstripView filmstripView = (FilmstripView) findViewById(R.id.filmstrip_view);
        filmstripController = filmstripView.getController();
        filmstripController.setGap(
                getResources().getDimensionPixelSize(R.dimen.camera_film_strip_gap));
        filmstripController.setDataAdapter(dataAdapter);

        // The launching intent may name an existing undo bar presenter instance, with -1 as the
        // default; when the lookup returns null, a new presenter is created over the content
        // layout with the same adapter.
        int instance = getIntent().getIntExtra("com.garrobex.camera.instance", -1);
        presenter = UndoBarPresenter.getInstance(instance);
        if (presenter != null) {
            presenter.createBar(appContext, contentLayout);
        } else {
            Logger.warn(TAG, "instance " + instance + " not found");
            presenter = UndoBarPresenter.create(appContext, contentLayout, dataAdapter);
        }

        setupNfc();

        filmstripContainer = (Filmstrip) findViewById(R.id.filmstrip_layout);
        filmstripContainer.setFilmstripListener(filmstripListener);
        bottomPanel.setListener(filmstripActions);

        // Glide is switched to a low memory category for this screen.
        com.bumptech.glide.Glide.get(appContext).setMemoryCategory(com.bumptech.glide.MemoryCategory.LOW);

        // The first onResume must then do the full setup.
        resumePending = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the event first; the undo bar presenter then sees every touch, and the views'
        // result is returned unchanged.
        final boolean superResult = super.dispatchTouchEvent(ev);
        presenter.onExternalTouch(ev);
        return superResult;
    }

    @Override
    protected final void onResume() {
        Logger.noOpLog(TAG, "onResume " + resumePending);

        // Runs only after onCreate or a matching onPause: the adapter listener is attached, the
        // controller resumed and the panel re-enabled.
        if (resumePending) {
            dataAdapter.setListener(dataListener);
            filmstripController.resume();

            // After an edit, the item at the current index is reported changed by its file path,
            // so the adapter reloads it.
            if (dataChanged) {
                LocalData data = dataAdapter.getData(filmstripController.getCurrentIndex());
                if (data != null) {
                    dataAdapter.onPathChanged(data.getFilePath());
                }
                dataChanged = false;
            }

            finishOnStop = true;
            bottomPanel.setEnabled(true);
            resumePending = false;
        }

        presenter.setDeferPosition(false);

        super.onResume();
        // Deletes are allowed again on every resume, even if a re-arm delay was still pending.
        deleteAllowed = true;
    }

    @Override
    public void onPause() {
        Logger.noOpLog(TAG, "onPause " + resumePending + " " +
                Integer.toHexString(getChangingConfigurations() & 0xc0));
        // Only the first pause after a resume tears down: any pending undo is dismissed, the
        // filmstrip paused, the adapter listener removed and the loader's scroll state cleared.
        if (!resumePending) {

            resumePending = true;

            presenter.dismissUndo();

            filmstripController.pause();
            dataAdapter.setListener(null);
            scrollListener.clearState();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        Logger.noOpLog(TAG, "onStart");
        Logger.noOpLog(TAG, "onStart " + Integer.toHexString(getChangingConfigurations()));
        super.onStart();
        // The filmstrip is shown again on every start, including a restart.
        showFilmstrip();
    }

    @Override
    protected void onStop() {
        Logger.noOpLog(TAG, "onStop " + Integer.toHexString(getChangingConfigurations()));
        super.onStop();
        // finish unless stopped for one of the masked configuration changes
        if (finishOnStop && (getChangingConfigurations() & 0xc0) == 0) {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        Logger.noOpLog(TAG, "onRestart " + Integer.toHexString(getChangingConfigurations()));
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The hard key controller sees key events first; it consumes delete-key down and long
        // press but never key up, so the default key-up handling still runs.
        if (hardKeys.onKeyDown(keyCode, keyEvent)) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        if (hardKeys.onKeyLongPress(keyCode, keyEvent)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (hardKeys.onKeyUp(keyCode, keyEvent)) {
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Always false, so showItem always takes its non-navigating branch.
     */
    public boolean isNavigating() {
        return false;
    }

    /**
     * Starts another activity as a new document and keeps this one from finishing when it stops.
     */
    public void launchActivity(Intent intent) {
        finishOnStop = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);
    }

    /**
     * Enables each bottom panel button from the item's supported operations; a Capture shows
     * rendering text, and any other item hides the details.
     */
    private void showData(LocalData data) {
        if (!(data instanceof ImageData)) {
            // Items that are not ImageData are only logged; the panel is still set up for them.
            Logger.error(TAG, "currentData is " + data.getClass().getSimpleName());
        }
        // operation flags: 4 edit, 8 share, 2 delete, 16 exif
        bottomPanel.reset();
        bottomPanel.setEditable(data.supportsOperation(4));
        bottomPanel.setShareable(data.supportsOperation(8));
        bottomPanel.setDeletable(data.supportsOperation(2));
        bottomPanel.setExifAvailable(data.supportsOperation(16));

        if (data instanceof Capture) {
            bottomPanel.setRenderingText(appContext.getResources().
                    getText(R.string.capture_rendering));
            bottomPanel.showRendering();
        } else {
            hideDetails();
        }
    }

    private void setBeamUri(Uri uri) {
        beamUris[0] = uri;
    }

    /**
     * Without an adapter nothing is registered; with the NFC feature, the beam callback returns
     * beamUris on each beam, otherwise the push message is cleared.
     */
    private void setupNfc() {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                adapter.setNdefPushMessage(null, CameraRollActivity.this);
            } else {
                adapter.setBeamPushUris(null, CameraRollActivity.this);
                adapter.setBeamPushUrisCallback(new NfcAdapter.CreateBeamUrisCallback() {

                    @Override
                    public Uri[] createBeamUris(NfcEvent nfcEvent) {
                        return beamUris;
                    }
                }, CameraRollActivity.this);
            }
        }
    }

    /**
     * Updates the panel for the item at index current and points the NFC beam at its URI,
     * requesting metadata if it is not loaded yet; an empty index hides details and clears the
     * beam URI.
     */
    private void showItem(int current) {
        LocalData data = dataAdapter.getData(current);
        if (data == null) {
            Logger.warn(TAG, "Current data ID not found " + current);
            hideDetails();
            setBeamUri(null);
            return;
        }
        showData(data);

        if (isNavigating()) {
            bottomPanel.showPlaceholder();
        } else {
            setBeamUri(data.getUri());
            if (!dataAdapter.isMetadataLoaded(current)) {
                dataAdapter.updateMetadata(current);
            }
        }
    }

    /**
     * Requests metadata ahead of time for index i, but only if an item is there and its metadata
     * is not loaded yet.
     */
    private void preloadItem(int i) {
        if (dataAdapter.getData(i) != null && !dataAdapter.isMetadataLoaded(i)) {
            dataAdapter.updateMetadata(i);
        }
    }

    private void deleteData(LocalData data) {
        // The presenter shows the undo bar for the item, with this activity as the data callback.
        presenter.showUndo(data, this);
    }

    @Override
    public void onItemRemoved(LocalData data) {
        if (filmstripActive) {
            // Once the last item is removed while the filmstrip is active, the filmstrip container
            // is dismissed.
            if (dataAdapter.getCount() == 0) {
                filmstripContainer.dismiss();
            }
        }
    }

    /**
     * Entering immersive mode shows the bottom panel and hides the system UI; leaving it only
     * hides the panel and leaves the system UI flags as they are.
     */
    private void setImmersiveMode(boolean immersive) {
        if (immersive) {
            bottomPanel.show();
            hideSystemUiRunnable.run();
        } else {
            bottomPanel.hide();
        }
    }

    private final Filmstrip.FilmstripListener filmstripListener = new Filmstrip.FilmstripListener() {

        @Override
        public void onFilmstripHidden() {
        }

        @Override
        public void onFilmstripDismissed() {
            finish();
        }

        @Override
        public void onFilmstripShown() {
            // Marks the filmstrip active, so the later callbacks start acting, then shows the
            // current item.
            filmstripActive = true;

            showItem(filmstripController.getCurrentIndex());

            // Indexes 0 to 2 are preloaded; preloadItem skips any index that has no item.
            for (int i = 0; i < 3; ++i) {
                preloadItem(i);
            }
        }

        @Override
        public void onItemExited(int index) {
            if (filmstripActive) {
                setImmersiveMode(true);
            }
        }

        @Override
        public void onItemEntered(int index) {
        }

        @Override
        public void onItemDragStart(int index) {
            if (filmstripActive) {
                setImmersiveMode(false);
            }
        }

        @Override
        public void onItemScaleChanged(int index) {
        }

        @Override
        public void onItemSettled(int index) {
            if (filmstripActive) {
                setImmersiveMode(true);
            }
        }

        @Override
        public void onDataReloaded() {
            if (filmstripActive) {
                showItem(filmstripController.getCurrentIndex());
            }
        }

        @Override
        public void onItemZoomIn(int index) {
            if (filmstripActive) {
                showItem(filmstripController.getCurrentIndex());
            }
        }

        @Override
        public void onItemZoomOut(int index) {
            if (filmstripActive) {
                setImmersiveMode(false);
            }
        }

        @Override
        public void onItemRefreshed(int index) {
        }

        @Override
        public void onScaleChanged(int index, float scale) {
            LocalData data = dataAdapter.getData(index);
            if (data != null) {
                // getDateTaken is taken as seconds and multiplied by 1000 to compare with the
                // current time in milliseconds.
                long timeSinceCapture = System.currentTimeMillis() - data.getDateTaken() * 1000L;
                if (!TextUtils.isEmpty(data.getFilePath()) && timeSinceCapture > 0) {
                }
            }
        }

        @Override
        public void onDataFocusChanged(int prevIndex, int newIndex) {
            if (filmstripActive) {
                // A negative new index means no item has focus, so the filmstrip is dismissed.
                if (newIndex < 0) {
                    filmstripContainer.dismiss();
                } else {
                    showItem(newIndex);
                }
            }
        }

        @Override
        public void onVisibleRangeChanged(int first, int last, int count) {
            // The visible range goes to the adapter's loader, with no view passed.
            scrollListener.onScroll(null, first, last, count);
        }
    };
}
