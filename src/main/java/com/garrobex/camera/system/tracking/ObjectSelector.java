/*
 * Picks one object from each list of tracked objects and passes it, or null, to the face-focus
 * control. The current mode decides the pick: a user-chosen index (with a fallback to the largest
 * object), the largest object with some stickiness, or no tracking at all. Every change of the
 * selected index goes through setSelectedId, which notifies selection listeners only when the
 * index actually differs. A call to selectById makes the next forwarded update request immediate
 * focus.
 */
package com.garrobex.camera.system.tracking;

import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Manages selection among tracked objects.
 * Passes the selected object on for face focus.
 */
public class ObjectSelector implements TrackedObjectsListener {

    private static final String TAG = "VOS";

    private enum SelectionMode {
        NO_TRACKING,
        USER_SELECTED,
        LARGEST_OBJECT
    }

    /**
     * Zero means nothing is selected; it is also the value compared against when deciding whether
     * listeners must be notified.
     */
    private int selectedId = 0;
    /**
     * Set by selectById for a nonzero index and passed as forceNow on the next forwarded update,
     * then cleared, so focus is forced once per user pick.
     */
    private boolean userSelected = false;
    private final Collection<SelectionListener> selectionListeners = new ArrayList<>(3);
    private final FaceFocusControl faceFocus;
    private SelectionMode mode = SelectionMode.NO_TRACKING;

    public ObjectSelector(final FaceFocusControl faceFocus) {
        this.faceFocus = faceFocus;
    }

    @Override
    public void onLockChanged(final boolean locked) {
        // While metering is locked, face focus ignores every object update.
        faceFocus.setDisabled(locked);
    }

    @Override
    public void onTrackedObjects(Collection<FocusArea> trackedObjects) {

        FocusArea selection = null;

        switch (mode) {
            case USER_SELECTED:
                selection = findById(trackedObjects, selectedId);
                // The chosen object has gone, so fall back to the largest one; if the list is
                // empty, switch to largest-object mode and let the null selection clear the index
                // below.
                if (selection == null) {
                    selection = findLargest(trackedObjects);
                    if (selection != null) {
                        setSelectedId(selection.getIndex());
                    } else {
                        trackLargest();
                    }
                }
                break;
            case LARGEST_OBJECT:
                FocusArea selectedObject = findById(trackedObjects, selectedId);
                selection = findLargest(trackedObjects);
                if (selectedObject == null) {
                    if (selection != null) {
                        setSelectedId(selection.getIndex());
                    }
                } else if (selectedObject != selection &&
                        isSignificantChange(selectedObject, selection)) {
                    setSelectedId(selection.getIndex());
                } else {
                    selection = selectedObject;
                }
                break;
            case NO_TRACKING:
                // Returns before onObjectUpdate, so face focus gets no update in this mode and
                // userSelected is left as it was.
                setSelectedId(0);
                return;
            default:
                break;
        }

        // A null pick resets the index to 0, and null is still forwarded, which face focus treats
        // as a lost face.
        if (selection == null) {
            setSelectedId(0);
        }

        faceFocus.onObjectUpdate(selection, userSelected);
        userSelected = false;
    }

    /**
     * Checks to see if a new object represents a significant change from the current object.
     *
     * @param currentObject current object
     * @param newObject     new object
     * @return true if new object is significantly different
     */
    private boolean isSignificantChange(FocusArea currentObject, FocusArea newObject) {

        if (newObject == null) {
            return false;
        } else if (currentObject == null) {
            return true;
        }

        return (Math.abs(newObject.getWidth() / currentObject.getWidth() - 1.0f) > 0.25f);
    }

    private FocusArea findById(Collection<FocusArea> objectsList, int targetIndex) {

        if (objectsList != null) {
            Iterator<FocusArea> iterator = objectsList.iterator();
            while (iterator.hasNext()) {
                FocusArea object = iterator.next();
                if (object.getIndex() == targetIndex) {
                    return object;
                }
            }
        }
        return null;
    }

    private FocusArea findLargest(Collection<FocusArea> objectsList) {

        // Starting below any real area means the first object always becomes the candidate; ties
        // keep the earlier object because the comparison is strict.
        float largestW = -1.0f;
        FocusArea largestObject = null;

        if (objectsList != null) {
            for (FocusArea object : objectsList) {
                float w = object.getArea();
                if (w > largestW) {
                    largestW = w;
                    largestObject = object;
                }
            }
        }
        return largestObject;
    }

    public void selectById(int index) {
        mode = SelectionMode.USER_SELECTED;
        // Index 0 means no selection, so it does not force focus.
        if (index != 0) {
            userSelected = true;
        }
        setSelectedId(index);
    }

    /**
     * Sets the tracked object by index if it's a change.
     * Fires onObjectSelected when done.
     *
     * @param selectedId index number of tracked object
     */
    private void setSelectedId(int selectedId) {
        if (selectedId != this.selectedId) {
            Logger.info(TAG, "selected object: " + selectedId);
            this.selectedId = selectedId;
            for (SelectionListener listener : selectionListeners) {
                listener.onObjectSelected(this.selectedId);
            }
        }
    }

    public void trackLargest() {
        Logger.verbose(TAG, "trackLargestObject");
        mode = SelectionMode.LARGEST_OBJECT;
    }

    /**
     * Turn off any kind of object selection and remove all associated objects.
     */
    public void stopTracking() {
        Logger.verbose(TAG, "stopTracking");
        mode = SelectionMode.NO_TRACKING;
        userSelected = false;
        // Listeners learn of the cleared selection before the face-focus state is reset.
        setSelectedId(0);
        faceFocus.reset();
    }

    public void addSelectionListener(final SelectionListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // change.
        if (listener != null && !selectionListeners.contains(listener)) {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionListener(final SelectionListener listener) {
        selectionListeners.remove(listener);
    }
}
