package com.garrobex.camera.system.tracking;

import android.graphics.PointF;
import android.os.Handler;

import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Provides tracking and state management for detected objects such as faces.
 * <p/>
 * Correlates objects between iterations, assigning the same index to matched objects.
 */
public class ObjectTracker implements CameraController.StorageListener {

    /**
     * Tag passed to Logger for every message from this tracker.
     */
    private static final String TAG = "VOC";

    /**
     * Upper bound on objects sent to listeners in one dispatch, and the initial capacity of the
     * pending buffer.
     */
    private static final int MAX_TRACKED_OBJECTS = 10;

    /**
     * ARRIVING objects are held back from listeners for this long before becoming PRESENT.
     */
    private static final long ARRIVE_ANIMATION_TIME = 300L;
    /**
     * A PRESENT object that loses its match stays visible as LEAVING for this long.
     */
    private static final long EXPIRE_ANIMATION_TIME = 300L;
    /**
     * Just over both animation times, so the refresh after an empty update finds the deadlines
     * already passed. advance needs currentTime strictly greater than expireTime.
     */
    private static final long FORCED_REFRESH_TIME = 310L;

    /**
     * Iterates in reverse compareOrder: PRESENT, then LEAVING, then ARRIVING, with larger area
     * first within a state. State is part of the sort key, so an object whose state changes must
     * be taken out and re-inserted.
     */
    private final Collection<TrackedObject> trackedObjects = new TreeSet<>(Collections.reverseOrder());
    /**
     * Scratch list for matchObjects; it is empty between calls.
     */
    Collection<TrackedObject> pendingObjects = new ArrayList<>(MAX_TRACKED_OBJECTS);

    private final Collection<TrackedObjectsListener> listeners = new ArrayList<>(3);

    private Timer timer = null;
    private boolean paused = false;
    private RefreshTask refreshTask = null;
    /**
     * Bound to the looper of the thread that builds the tracker. Timer callbacks are posted here,
     * so matchObjects runs on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onItemsChanged(Collection<FocusArea> items) {
        updateObjects(items);
    }

    @Override
    public void onReady() {
        // Reset runs before pausing so listeners, if not already paused, receive the emptied list.
        reset();
        paused = true;
    }

    @Override
    public void onEnabledChanged(boolean capType) {
        for (TrackedObjectsListener listener : listeners) {
            // The flag is passed through unchanged; ObjectSelector treats true as locked and
            // disables face focus.
            listener.onLockChanged(capType);
        }
    }


    /**
     * Call to provide objects to the tracker.
     * Events will be fired by the tracker for expired object indices.
     *
     * @param foundObjects new object list to replace old
     */
    public void updateObjects(final Collection<FocusArea> foundObjects) {

        // Empty input starts leave animations now. The one-shot refresh 310 ms later reruns
        // matching with null, so LEAVING objects reach NONE and drop out even if the detector
        // sends nothing more.
        if (foundObjects == null || foundObjects.isEmpty()) {
            refreshTask = new RefreshTask();
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(refreshTask, FORCED_REFRESH_TIME);
        } else {
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
            // Live input again: cancel the scheduled refresh and any refresh already posted to the
            // handler.
            handler.removeCallbacksAndMessages(null);
        }

        // The caller's collection is consumed: matched entries are removed from it, so it must
        // support remove.
        matchObjects(foundObjects);
    }

    /**
     * Add listener for tracked object updates.
     *
     * @param listener tracked update listener
     */
    public void addListener(final TrackedObjectsListener listener) {

        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Starts tracking from an empty state.
     */
    public void start() {

        Logger.verbose(TAG, "start");

        // Unpaused before reset so the emptying dispatch reaches listeners.
        paused = false;

        if (timer != null) {
            // Skipped when timer is null (after release or reset), so objects kept across release
            // survive start.
            reset();
        }

        timer = new Timer();

        // Send refresh message
        updateObjects(null);
    }

    /**
     * Stops tracking and clears all tracked objects.
     */
    public void stop() {
        Logger.verbose(TAG, "stop");
        // Reset before pausing so listeners receive the emptied list.
        reset();
        paused = true;
    }

    /**
     * Call to stop receiving updates, until resume() is called.
     */
    public void release() {
        // Tracked objects are kept; only scheduling and delivery stop.
        paused = true;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        refreshTask = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Resumes updates after release().
     */
    public void resume() {
        paused = false;
        // Nothing is dispatched or scheduled here; the next updateObjects call does that.
        timer = new Timer();
    }

    /**
     * Call to reset tracker to initial state.
     */
    public void reset() {

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        refreshTask = null;
        handler.removeCallbacksAndMessages(null);

        trackedObjects.clear();
        // Still called when paused, but dispatchTrackedObjects then delivers nothing.
        dispatchTrackedObjects();
    }

    /**
     * Remove a listener so that it no longer receives track events.
     *
     * @param listener target listener
     */
    public void removeListener(TrackedObjectsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Core object matching algorithm.
     * Can handle null list for the expiration case.
     */
    private void matchObjects(final Collection<FocusArea> foundObjects) {

        // Null means nothing was detected, so every active object goes unmatched.
        Collection<FocusArea> remainingObjects = (foundObjects == null) ?
                new ArrayList<>() : foundObjects;

        long currentTime = System.currentTimeMillis();

        boolean changedObjects = false;

        // Process existing objects (Match with found or expire)
        final Iterator<TrackedObject> itr = trackedObjects.iterator();
        // Sort order decides matching priority: PRESENT and larger objects take their nearest
        // detection first. Each detection serves at most one track.
        while (itr.hasNext()) {
            final TrackedObject tracked = itr.next();

            // hasChanged below must reflect this pass only.
            tracked.clearChanged();

            if (tracked.isActive()) {
                FocusArea target = findBestMatch(tracked, remainingObjects);
                if (target != null) {
                    // A matched PRESENT or ARRIVING object keeps its state but still counts as a
                    // change, so listeners get the new position.
                    tracked.updateObject(target);
                    changedObjects = true;
                } else {
                    // PRESENT turns LEAVING for 300 ms. ARRIVING turns NONE at once, so a
                    // detection seen only briefly never becomes visible.
                    tracked.expire(currentTime);
                }
            }
            // Runs after a match too, so an ARRIVING object becomes PRESENT once 300 ms have
            // passed.
            tracked.advance(currentTime);

            if (tracked.hasChanged()) {
                // Removed through the iterator and re-inserted below so it lands at its new sort
                // position. Objects that reached NONE are not re-inserted, which is how they leave
                // the set.
                itr.remove();
                if (tracked.getState() != TrackedObject.TrackedState.NONE) {
                    pendingObjects.add(tracked);
                }
                changedObjects = true;
            }
        }

        // Re-add modified objects
        for (TrackedObject tracked : pendingObjects) {
            trackedObjects.add(tracked);
        }
        pendingObjects.clear();

        // Initialize arriving objects
        for (FocusArea newObj : remainingObjects) {
            // Each unmatched detection gets a new index from the TrackedObject constructor.
            TrackedObject tracked = new TrackedObject(newObj, currentTime);
            trackedObjects.add(tracked);
            changedObjects = true;
        }

        // No dispatch when nothing matched, changed state or arrived.
        if (changedObjects) {
            dispatchTrackedObjects();
        }
    }

    /**
     * Call listeners with an updated object list.
     */
    private void dispatchTrackedObjects() {

        Collection<FocusArea> updateList = new ArrayList<>(Math.min(trackedObjects.size(), MAX_TRACKED_OBJECTS));
        int count = 0;

        for (TrackedObject tracked : trackedObjects) {
            // ARRIVING objects are withheld until their arrive time has passed.
            if (tracked.isPresent()) {
                updateList.add(tracked.getObject());
                count++;
                // PRESENT and larger objects come first, so the cap drops smaller or LEAVING ones.
                if (count >= MAX_TRACKED_OBJECTS) {
                    break;
                }
            }
        }

        // The list is built even while paused, but it is not delivered.
        if (!paused) {
            for (TrackedObjectsListener listener : listeners) {
                listener.onTrackedObjects(updateList);
            }
        }
    }

    /**
     * Find the best match for a tracked object, if any.
     *
     * @param object          target tracked object
     * @param remainingObject objects to search (matched object are removed)
     * @return matched object, or null for no match
     */
    private FocusArea findBestMatch(final TrackedObject object, final Collection<FocusArea> remainingObject) {

        FocusArea match = null;
        // -1 means no candidate yet; matchScore also returns -1 for a detection out of range.
        double matchScore = -1.0;

        // Look for nearest object
        for (FocusArea target : remainingObject) {
            double score = object.matchScore(target);
            // Lowest score wins; on a tie the earlier candidate is kept.
            if (score >= 0.0 && (score < matchScore || matchScore == -1.0)) {
                match = target;
                matchScore = score;
            }
        }

        if (matchScore >= 0.0) {
            // Removal stops one detection from being matched to two tracks.
            remainingObject.remove(match);
        }

        return match;
    }

    /**
     * Internal tracked object tracking.
     */
    static class TrackedObject implements Comparable {

        /**
         * Shared by every tracker instance.
         */
        private static int idCounter = 0;

        public enum TrackedState {
            NONE,
            ARRIVING,
            LEAVING,
            PRESENT
        }

        private TrackedState state = TrackedState.NONE;
        private FocusArea object;
        private boolean changed;
        long arrivalTime;
        long expireTime = 0L;
        PointF offset = new PointF(0.0F, 0.0F);

        @Override
        public int compareTo(Object other) {
            // Only TrackedObject instances may be compared; anything else fails the cast.
            return compareOrder((TrackedObject) other);
        }

        private static int nextSequence() {
            int nextId = idCounter + 1;
            idCounter = nextId;
            // Skips 0 when the counter wraps, so 0 is never issued as an index. ObjectSelector
            // uses 0 for no selection.
            return (nextId == 0 ? ++idCounter : idCounter);
        }

        public TrackedObject(FocusArea object, long currentTime) {
            this.object = object;
            this.state = TrackedState.ARRIVING;
            this.arrivalTime = currentTime;
            // Becomes PRESENT once currentTime exceeds this.
            this.expireTime = arrivalTime + ARRIVE_ANIMATION_TIME;
            // The index is written into the detection itself, which is what listeners receive.
            this.object.setIndex(nextSequence());
        }

        public TrackedState getState() {
            return state;
        }

        public FocusArea getObject() {
            return object;
        }


        /**
         * Get whether this tracker should be included in matching.
         *
         * @return true if searching for a matched object
         */
        public boolean isActive() {
            // NONE objects take no part in matching.
            return (state == TrackedState.ARRIVING ||
                    state == TrackedState.PRESENT ||
                    state == TrackedState.LEAVING);
        }

        /**
         * Get whether this object should be highlighted on the view.
         *
         * @return true if it should be present.
         */
        public boolean isPresent() {
            return (state == TrackedState.PRESENT ||
                    state == TrackedState.LEAVING);
        }

        private void setState(TrackedState state) {
            if (this.state != state) {
                this.state = state;
                // A real state change marks the object for re-sorting.
                changed = true;
            }
        }

        /**
         * Clear the hasChanged() flag.
         */
        public void clearChanged() {
            changed = false;
        }

        /**
         * Return whether the object state has changed.
         *
         * @return true if state or object has changed since clearChanged() was called.
         */
        public boolean hasChanged() {
            return changed;
        }

        /**
         * Accept a time-matched, updated object into this tracker.
         *
         * @param object new object to correlate
         */
        public void updateObject(final FocusArea object) {

            FocusArea oldObj = this.object;
            this.object = object;
            // Carries the index forward so listeners see one identity across frames.
            this.object.setIndex(oldObj.getIndex());
            // Area is part of the sort key, so the object must be re-sorted.
            changed = true;

            // Motion since the last frame; matchScore uses it to predict the next position.
            offset.x = this.object.getCenterX() - oldObj.getCenterX();
            offset.y = this.object.getCenterY() - oldObj.getCenterY();

            if (state == TrackedState.LEAVING) {
                // A LEAVING object seen again returns to PRESENT and keeps its index.
                setState(TrackedState.PRESENT);
                this.expireTime = 0L;
            }
        }

        /**
         * Mark this tracked object as expired, starting expire animation.
         *
         * @param currentTime time of mark
         */
        public void expire(long currentTime) {
            switch (state) {
                case PRESENT:
                    setState(TrackedState.LEAVING);
                    this.expireTime = currentTime + EXPIRE_ANIMATION_TIME;
                    break;
                case ARRIVING:
                    setState(TrackedState.NONE);
                    this.expireTime = 0L;
                    break;
                case NONE:
                case LEAVING:
                default:
                    // No change
                    break;
            }
        }

        /**
         * Advance animation or state.
         *
         * @param currentTime time of advance
         */
        public void advance(final long currentTime) {
            // expireTime 0 means no deadline is running; PRESENT and NONE objects always have 0
            // here.
            if (expireTime != 0L && currentTime > expireTime) {
                switch (state) {
                    case ARRIVING:
                        setState(TrackedState.PRESENT);
                        expireTime = 0L;
                        break;
                    case LEAVING:
                        setState(TrackedState.NONE);
                        expireTime = 0L;
                        break;
                    case PRESENT:
                    case NONE:
                        // Handled elsewhere
                        break;
                    default:
                        // Not used
                        break;
                }
            }
        }

        /**
         * Attempt to match a found object with this track using position and size.
         *
         * @param foundObject target detected object
         * @return match score rating the object match (less if better)
         */
        public double matchScore(FocusArea foundObject) {

            double distNoOffset = -1.0;
            double distWithOffset = -1.0;

            // Example: a tracked 100x100 object at (200,200) with offset (20,0), and a 120x120
            // detection at (220,200). This gives distNoOffset 20, distWithOffset 0 and a size term
            // of 0.25*20 = 5, so the score is 20 + 0 + 5 = 25.
            double deltaX = foundObject.getCenterX() - object.getCenterX();
            double deltaY = foundObject.getCenterY() - object.getCenterY();

            // A detection qualifies only if its centre lies within half the tracked width and
            // height of the last centre, or of that centre shifted by the last offset.
            if (Math.abs(deltaX) <= 0.5 * object.getWidth() && Math.abs(deltaY) <= 0.5 * object.getHeight()) {
                distNoOffset = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            }

            deltaX -= offset.x;
            deltaY -= offset.y;

            if (Math.abs(deltaX) <= 0.5 * object.getWidth() && Math.abs(deltaY) <= 0.5 * object.getHeight()) {
                distWithOffset = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            }

            if (distWithOffset == -1.0 && distNoOffset == -1.0) {
                return -1.0;
            }
            if (distNoOffset == -1.0) {
                distNoOffset = distWithOffset;
            } else if (distWithOffset == -1.0) {
                distWithOffset = distNoOffset;
            }

            // Size difference is significant
            double sizeDiff = 0.25 * Math.abs(0.5f * (foundObject.getWidth() + foundObject.getHeight()) - 0.5f * (object.getWidth() + object.getHeight()));

            // Add distances and size difference for match score
            return 1.0 * distNoOffset + 0.5 * distWithOffset + sizeDiff;

        }

        @Override
        public String toString() {
            return (object == null) ? "[]" :
                    "{" + object.toString() + "@" + state + "}";
        }

        @Override
        public int hashCode() {
            return (object != null ? object.getIndex() : 0) ^ (int) arrivalTime;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality follows compareOrder, so the TreeSet treats objects comparing 0 as one
            // element.
            return (obj instanceof TrackedObject && compareOrder((TrackedObject) obj) == 0);
        }

        public int compareOrder(final TrackedObject second) {

            // Default to 1 to sort empty objects to the end of a list
            if (second == null) {
                return 1;
            }

            // Enum order is NONE < ARRIVING < LEAVING < PRESENT; the reversed set puts PRESENT
            // first.
            int stateCompare = state.compareTo(second.state);
            if (stateCompare != 0) {
                return stateCompare;
            }

            // Sort largest first
            float sizeDiff = object.getArea() - second.object.getArea();
            // Areas within 0.1 of each other count as equal size.
            if (Math.abs(sizeDiff) > 0.1F) {
                return (sizeDiff > 0.0F) ? 1 : -1;
            }

            // Put leaving objects that expire later before ones that expire sooner
            if (this.state == TrackedState.LEAVING) {
                long timeDiff = expireTime - second.expireTime;
                if (timeDiff != 0L) {
                    return (timeDiff > 0L) ? 1 : -1;
                }
            }

            // Put older arriving objects before newer ones
            if (this.state == TrackedState.ARRIVING) {
                long arrDiff = arrivalTime - second.arrivalTime;
                if (arrDiff != 0L) {
                    return (arrDiff < 0L) ? 1 : -1;
                }
            }

            // Compare index last
            long indexDiff = object.getIndex() - second.object.getIndex();
            // A lower index compares higher, so it comes first in the reversed set.
            return (indexDiff == 0L) ? 0 : (indexDiff < 0L ? 1 : -1);
        }
    }

    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // Posting moves matchObjects off the timer thread onto the handler's thread, where
            // removeCallbacksAndMessages can also drop it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    matchObjects(null);
                }
            });
        }
    }
}
