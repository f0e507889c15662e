/*
 * Tracks which extra controls bar is open (none, the filter bar or the capture-mode bar) and
 * whether the controls are visible. It tells two listener groups: ControlsListeners when focus
 * events show or hide the controls, and ExtraBarListeners when the open bar changes. The user
 * button handlers toggle bars through setCurrentMode, which notifies only on a real change. A lock
 * blocks closing and toggling by the user but not forceCloseExtraBar. The peek preview manager is
 * consulted only to decide whether bars may open.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * MainUiManager tracks which extra controls bar is open and whether the controls are visible,
 * and notifies the registered listeners when these states change.
 */
public class MainUiManager extends ListenerRegistry<MainUiManager.ControlsListener> implements CameraController.FocusListener {

    public interface ControlsListener {
        void onControlsShown();
        void onControlsHidden();
    }

    public static final int CONTROLS_NONE = 0;
    public static final int CONTROLS_FILTER_BAR = 1;
    public static final int CONTROLS_CAPTURE_BAR = 2;

    /**
     * Holds one of the CONTROLS_ constants; only setCurrentMode and forceCloseExtraBar change it.
     */
    private int currentMode = CONTROLS_NONE;

    /**
     * Checked by closeExtraBar and the two button handlers; openFilterBar and openCaptureModeBar
     * do not check it.
     */
    private boolean locked = false;

    private boolean extraBarEnabled;

    /**
     * Set by pause and resume and read only through getPaused; it does not stop bars from opening
     * here.
     */
    private boolean paused = false;

    private boolean animating = false;

    /**
     * Updated from focus events; canOpen refuses while it is false.
     */
    private boolean controlsVisible = false;

    private static final String TAG = "MUIM:";

    private final PeekPreviewManager peekManager;

    private final ExtraBarListenerList extraBarListeners = new ExtraBarListenerList();

    MainUiManager() {
        peekManager = null;
    }

    public MainUiManager(PeekPreviewManager peekManager) {
        this.peekManager = peekManager;
    }
    /**
     * when locked, controls bars can't be closed or toggled by the user, only force closed
     * @param locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return locked;
    }

    /**
     * Notifies only when the mode actually changes, so opening the same bar again sends nothing.
     * Opening either bar sends its open event and then the bars-closed event.
     */
    private void setCurrentMode(int newMode) {
        if (currentMode != newMode) {
            currentMode = newMode;
            switch (currentMode) {
                case CONTROLS_FILTER_BAR:
                    extraBarListeners.notifyFilterBarOpened();
                    notifyExtraBarsClosed();
                break;
                case CONTROLS_CAPTURE_BAR:
                    extraBarListeners.notifyFilterBarOpened();
                    notifyExtraBarsClosed();
                    break;
                default:
                    extraBarListeners.notifyCaptureModeBarOpened();
                    break;
            }
        }
    }

    public boolean getExtraBarEnabled() {
        return extraBarEnabled;
    }

    public void setExtraBarEnabled(boolean enabled) {
        this.extraBarEnabled = enabled;
    }

    public interface ExtraBarListener {
        void onFilterBarOpened();
        void onCaptureModeBarOpened();
        void onBarsClosed();
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * whether or not extra controls can be opened
     */
    public boolean canOpen() {
        // Bars may open only while the controls are shown and no peek preview is active.
        return !peekManager.getPeekActive() && controlsVisible;
    }

    public void openFilterBar() {
        Logger.noOpLog(TAG, "openFilterBarUI");
        setCurrentMode(CONTROLS_FILTER_BAR);
        LatencyLogger.logSettingsOpened();
    }

    public void openCaptureModeBar() {
        Logger.noOpLog(TAG, "openCaptureModeBarUI");
        setCurrentMode(CONTROLS_CAPTURE_BAR);
        LatencyLogger.logSettingsOpened();
    }

    /**
     * close whatever extra bar is open, unless locked
     */
    public void closeExtraBar() {
        Logger.noOpLog(TAG, "closeExtraControlsBarUI");
        // Does nothing when no bar is open or when locked; resetControls still sends the
        // bars-closed event in those cases.
        if (getCurrentMode() != CONTROLS_NONE && !getLocked()) {
            setCurrentMode(CONTROLS_NONE);
        }
    }

    /**
     * force close whatever extra bars may be open
     */
    public void forceCloseExtraBar() {
        Logger.noOpLog(TAG, "closeExtraControlsBarForced");
        // Writes currentMode directly instead of going through setCurrentMode, so while locked it
        // notifies even when no bar was open.
        if (currentMode == CONTROLS_FILTER_BAR || currentMode == CONTROLS_CAPTURE_BAR || locked) {
            currentMode = CONTROLS_NONE;
            extraBarListeners.notifyCaptureModeBarOpened();
        }
    }

    public void notifyExtraBarsClosed() {
        extraBarListeners.notifyBarsClosed();
    }

    /**
     * close the extra bar and notify the listeners
     */
    public void resetControls() {
        // Any mode-change event from closeExtraBar reaches the listeners before the bars-closed
        // event, which is always sent.
        closeExtraBar();
        notifyExtraBarsClosed();
    }

    public void addExtraBarListener(MainUiManager.ExtraBarListener listener) {
        extraBarListeners.addListener(listener);
    }

    public void removeExtraBarListener(MainUiManager.ExtraBarListener listener) {
        extraBarListeners.removeListener(listener);
    }

    @Override
    public void onFocusShown() {
        setControlsVisible(true);
    }

    @Override
    public void onFocusHidden() {
        setControlsVisible(false);
    }

    public void pause() {
        paused = true;
        // closeExtraBar still honours the lock, so a locked bar stays open across a pause.
        if (getCurrentMode() != CONTROLS_NONE) {
            closeExtraBar();
        }
    }

    public void resume() {
        paused = false;
    }

    /**
     * called when the user presses the camera mode button
     */
    public void onCameraModeClicked() {
        Logger.noOpLog(TAG, "onCameraModeClicked");
        // Toggles the capture-mode bar: if it is open, the button closes it; if no bar or the
        // filter bar is open, it switches straight to the capture-mode bar.
        if (!getLocked()) {
            switch (getCurrentMode()) {
                case CONTROLS_CAPTURE_BAR:
                    closeExtraBar();
                    break;
                default:
                    openCaptureModeBar();
                    break;
            }
        }
    }

    /**
     * called when the user presses the filter button
     */
    public void onFilterButtonClicked() {
        Logger.noOpLog(TAG, "onFilterButtonClicked");
        // Same toggle as the camera mode button, applied to the filter bar.
        if (!getLocked()) {
            switch (getCurrentMode()) {
                case CONTROLS_FILTER_BAR:
                    closeExtraBar();
                    break;
                default:
                    openFilterBar();
                    break;
            }
        }
    }

    /**
     * A second registry for bar events, kept apart from the ControlsListeners the outer class
     * inherits; each notify skips null entries.
     */
    private static final class ExtraBarListenerList extends ListenerRegistry<ExtraBarListener> {

        public void notifyFilterBarOpened() {
            for (ExtraBarListener listener : listeners) {
                if (listener != null) {
                    listener.onFilterBarOpened();
                }
            }
        }

        public void notifyCaptureModeBarOpened() {
            for (ExtraBarListener listener : listeners) {
                if (listener != null) {
                    listener.onCaptureModeBarOpened();
                }
            }
        }

        public void notifyBarsClosed() {
            for (ExtraBarListener listener : listeners) {
                if (listener != null) {
                    listener.onBarsClosed();
                }
            }
        }

    }

    private void setControlsVisible(boolean visible) {
        // Only a change in visibility notifies, so repeated focus-shown events send
        // onControlsShown once.
        if (controlsVisible != visible) {
            controlsVisible = visible;
            if (controlsVisible) {
                for (ControlsListener listener : listeners) {
                    if (listener != null) {
                        listener.onControlsShown();
                    }
                }
            } else {
                for (ControlsListener listener : listeners) {
                    if (listener != null) {
                        listener.onControlsHidden();
                    }
                }
            }
        }
    }

    public boolean getPaused() {
        return paused;
    }

    /**
     * Set while an extra bar slides in or out, so a second open waits for the first to finish.
     */
    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

}
