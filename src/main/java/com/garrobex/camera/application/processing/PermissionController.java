/*
 * Keeps a map from Android permission name to PermissionState for five permissions. It builds
 * runtime permission requests from the states still not granted, and turns the library's grant and
 * rejection callbacks into change events per category. The expected order is: construct;
 * configure() with the context, video flag and shooting mode; refreshStates() to read the current
 * grants; then requestInitialPermissions() or requestPermissions(category). Results come back
 * through the library's listener methods. reportDenied merges them into one grant flag per
 * permission, and updatePermissions applies them, compares each category before and after, and
 * notifies the registered listeners.
 */
package com.garrobex.camera.application.processing;

import android.Manifest;
import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.util.Logger;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.runtimepermissions.RuntimePermission.RuntimePermissionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the runtime permissions of the camera, requests missing ones and notifies the
 * listeners when the granted state of a permission category changes.
 */

public class PermissionController implements com.garrobex.runtimepermissions.PermissionListener {

    /**
     * These are local identifiers. getPermissionName maps each one to its Manifest string, which
     * is the map key and the name sent in requests.
     */
    public enum Permission {
        CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
    }

    /**
     * These are the groups listeners receive. Each group's granted state comes from a combining
     * check: CAMERA from camera alone, RECORD from camera and audio, EXT_STORAGE from storage, and
     * LOCATION from fine or coarse.
     */
    public enum Category {
        CAMERA, RECORD, EXT_STORAGE,LOCATION
    }

    /**
     * This stays null until configure() runs. Both request methods pass it to
     * PermissionRequest.Builder, so configure() has to come first.
     */
    private Context context;

    /**
     * Of the methods shown, only canCameraStart reads this, to decide whether audio is part of the
     * start check.
     */
    private boolean videoEnabled = false;
    private ShootingMode captureMode = ShootingMode.PHOTO;

    /**
     * Keyed by the Manifest permission string, which is the same name the library reports back
     * through RuntimePermission.getName(). That match is what lets updatePermissions find the
     * state to change.
     */
    private Map<String, PermissionState> permissionStates = new HashMap<>();
    /**
     * addListener rejects null and duplicates. Notifications run over this list in registration
     * order.
     */
    private List<PermissionListener> listeners = new ArrayList<>();

    public interface PermissionListener {
        void onPermissionChanged(Category category, boolean granted);
        void onEssentialDenied();
    }

    private class PermissionState {
        private Permission permission;// corresponding permission instance
        private String name;         // corresponding permission name
        private boolean granted = false;
        private boolean requested = false;
        /**
         * This flag becomes the essential flag of the RuntimePermission built for a request, and
         * it feeds the hasCritical value that decides cancelability.
         */
        private boolean critical = true;   // indicates whether the permission is essential
        private String label = null;
        /**
         * A value of 0 means no rationale. The request builders set a rationale only when the
         * value is positive.
         */
        private int rationaleRes = 0;

        private PermissionState(Permission permission, String name) {
            this.permission = permission;
            this.name = name;
        }

        String getName() {
            return name;
        }

        private void setGranted(boolean granted) {
            this.granted = granted;
        }

        private void setRequested(boolean requested) {
            this.requested = requested;
        }

        private void setCritical(boolean critical) {
            this.critical = critical;
        }

        private boolean isGranted() {
            return granted;
        }

        private boolean isCritical() {
            return critical;
        }

        private void setRationaleRes(int rationaleRes) {
            this.rationaleRes = rationaleRes;
        }

        private int getRationaleRes() {
            return rationaleRes;
        }

        @Override
        public String toString() {
            return String.format("%s granted:%s, critical:%s, requested:%s"
                    ,name ,granted, critical, requested);
        }
    }

    /**
     * Criticality is fixed here from isRequired(), which reads captureMode. During construction
     * captureMode still holds its PHOTO default, so RECORD_AUDIO is stored as not essential.
     * configure() recomputes it for the configured mode.
     */
    public PermissionController() {
        permissionStates.clear();
        Permission[] permissions = Permission.values();
        for (Permission permission : permissions) {
            String id = getPermissionName(permission);
            // Every current Permission value has a name, so all five get a state. The null check
            // only matters for the default branch of getPermissionName.
            if (id != null) {
                PermissionState permissionState = new PermissionState(permission, id);
                permissionState.setCritical(isRequired(permission));
                permissionState.setRationaleRes(getRationaleRes(permission));
                permissionStates.put(id, permissionState);
            }
        }
    }

    /**
     * Reads each permission's live grant from PermissionManager without notifying listeners. The
     * next updatePermissions then measures its changes against these values.
     */
    public void refreshStates(Context context) {
        for(Map.Entry<String, PermissionState> entry : permissionStates.entrySet() ) {
            PermissionState state = entry.getValue();
            boolean granted = PermissionManager.isPermissionGranted(context, state.getName());
            state.setGranted(granted);
            Logger.verbose("PMV", ""+entry.getValue());
        }
    }

    /**
     * Each state's critical flag is recomputed from the new mode. For example, switching
     * captureMode to VIDEO_RECORD makes RECORD_AUDIO essential, and switching back to PHOTO makes
     * it optional again.
     */
    public void configure(Context context, boolean videoEnabled, ShootingMode captureMode) {
        this.context = context;
        this.videoEnabled = videoEnabled;
        this.captureMode = captureMode;
        for (PermissionState state : permissionStates.values()) {
            state.setCritical(isRequired(state.permission));
        }
    }

    public void addListener(PermissionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PermissionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Requests, in a single request, the permissions the current capture mode needs that are not granted yet.
     */
    public void requestInitialPermissions() {
        Logger.verbose("PMV", "requestInitialPermissions");
        // add request permissions for camera, storage and record based on mode
        boolean hasCritical = false;
        ArrayList<RuntimePermission> runtimePermissions = new ArrayList<>();
        // In PHOTO mode the list holds camera and storage. In VIDEO_RECORD mode audio is appended,
        // for at most three names, in that order.
        ArrayList<String> permissions = getRequiredPermissions(captureMode);
        for (String name : permissions) {
            PermissionState state = permissionStates.get(name);
            // Permissions already granted are skipped, so a repeat call asks only for what is
            // still missing.
            if (state != null && !state.isGranted()) {
                state.setRequested(true);
                boolean essential = state.isCritical();
                int rationaleRes = state.getRationaleRes();
                RuntimePermissionBuilder builder = new RuntimePermissionBuilder(name);
                builder.setEssential(essential);
                if (rationaleRes > 0) {
                    builder.setRationaleResId(rationaleRes);
                }
                RuntimePermission permission = builder.build();
                runtimePermissions.add(permission);
                // hasCritical becomes true as soon as any added permission is essential, and stays
                // true.
                hasCritical = hasCritical || essential;
            }
        }

        // This instance is passed as the listener, so the outcome returns through
        // onPermissionsGranted or one of the two rejection callbacks.
        PermissionRequest.Builder requestBuilder = new PermissionRequest.Builder(context, runtimePermissions, this);
        // Cancelability is set from hasCritical: a request that contains any essential permission
        // is built cancelable, and an all-optional one is not.
        requestBuilder.setCancelable(hasCritical);
        PermissionManager.requestPermissions(requestBuilder.build());
    }

    /**
     * Requests the permissions of the given category that are not granted yet.
     * @param category
     */
    public void requestPermissions(Category category) {
        // Collects the missing permissions of one category. CAMERA adds camera then storage.
        // RECORD adds camera, audio, then storage. LOCATION adds coarse then fine. EXT_STORAGE
        // adds only storage. A permission that is already granted is not added.
        ArrayList<PermissionState> rpList = new ArrayList<>();
        switch (category) {
            case CAMERA:
                PermissionState cameraPerm = permissionStates.get(getPermissionName(Permission.CAMERA));
                if (cameraPerm != null && !cameraPerm.isGranted()) {
                    rpList.add(cameraPerm);
                }
                PermissionState storagePerm = permissionStates.get(getPermissionName(Permission.WRITE_EXTERNAL_STORAGE));
                if (storagePerm != null && !storagePerm.isGranted()) {
                    rpList.add(storagePerm);
                }
                break;

            case RECORD:
                PermissionState cameraPerm2 = permissionStates.get(getPermissionName(Permission.CAMERA));
                if (cameraPerm2 != null && !cameraPerm2.isGranted()) {
                    rpList.add(cameraPerm2);
                }
                PermissionState recordPerm = permissionStates.get(getPermissionName(Permission.RECORD_AUDIO));
                if (recordPerm != null && !recordPerm.isGranted()) {
                    rpList.add(recordPerm);
                }
                PermissionState storagePerm2 = permissionStates.get(getPermissionName(Permission.WRITE_EXTERNAL_STORAGE));
                if (storagePerm2 != null && !storagePerm2.isGranted()) {
                    rpList.add(storagePerm2);
                }
                break;

            case LOCATION:
                PermissionState coarsePerm = permissionStates.get(getPermissionName(Permission.ACCESS_COARSE_LOCATION));
                if (coarsePerm != null && !coarsePerm.isGranted()) {
                    rpList.add(coarsePerm);
                }
                PermissionState finePerm = permissionStates.get(getPermissionName(Permission.ACCESS_FINE_LOCATION));
                if (finePerm != null && !finePerm.isGranted()) {
                    rpList.add(finePerm);
                }
                break;

            case EXT_STORAGE:
                PermissionState storagePerm3 = permissionStates.get(getPermissionName(Permission.WRITE_EXTERNAL_STORAGE));
                if (storagePerm3 != null && !storagePerm3.isGranted()) {
                    rpList.add(storagePerm3);
                }
                break;
        }

        // When everything in the category is already granted, no request is made, so no library
        // callback follows and listeners hear nothing.
        if (rpList.size() == 0) {    // nothing to request
            return;
        }

        // combine all permissions to a request
        ArrayList<RuntimePermission> permissions = new ArrayList<>();
        boolean hasCritical = false;
        for (PermissionState state : rpList) {
            state.setRequested(true);
            String name = state.getName();
            boolean essential = state.isCritical();
            int rationaleRes = state.getRationaleRes();

            RuntimePermissionBuilder builder = new RuntimePermissionBuilder(name);
            builder.setEssential(essential);
            if (rationaleRes > 0) {
                builder.setRationaleResId(rationaleRes);
            }
            RuntimePermission permission = builder.build();
            permissions.add(permission);
            // The same rule as in requestInitialPermissions: one essential entry makes the whole
            // request cancelable.
            hasCritical = hasCritical || essential;
            Logger.verbose("PMV", "requestPermission add: " + name);
        }

        if (permissions.size() >0) {
            PermissionRequest.Builder requestBuilder = new PermissionRequest.Builder(context, permissions, this);
            requestBuilder.setCancelable(hasCritical);
            PermissionRequest request = requestBuilder.build();
            Logger.verbose("PMV", "requestPermission requesting "+request);
            PermissionManager.requestPermissions(request);
        }
    }

    /**
     * Public so other code can raise the essential-denied event. It is also called after the
     * library reports an essential rejection.
     */
    public void notifyEssentialDenied() {
        for (PermissionListener listener : listeners) {
            listener.onEssentialDenied();
        }
    }

    @Override
    public void onPermissionsGranted(PermissionRequest request) {
        Logger.info("PMV", "onPermissionGranted");
        // Passing no denied list marks every permission in the request as granted.
        reportDenied(request, null);
    }

    @Override
    public void onEssentialPermissionsRejected(PermissionRequest request, RuntimePermission[] permissions) {
        Logger.error("PMV", "onEssentialPermissionDenied");
        // The states are updated and category changes are reported before onEssentialDenied, so
        // listeners already see the new grant state when they handle the denial.
        reportDenied(request, permissions);
        notifyEssentialDenied();
    }

    @Override
    public void onOptionalPermissionsRejected(PermissionRequest request, RuntimePermission[] permissions) {
        Logger.debug("PMV", "onOptionalPermissionDenied");
        reportDenied(request, permissions);
    }

    /**
     * Worked case: a request for camera, audio and storage with audio denied gives the results
     * [true, false, true]. A denied name that is not in the request's list only gets logged. A
     * request with a null or empty list returns without changing any state.
     */
    private void reportDenied(PermissionRequest request, RuntimePermission[] deniedPermissions) {
        List<RuntimePermission> permissions = request.getPermissions();
        if (permissions == null || permissions.size() == 0) {
            return;
        }
        String[] names = new String[permissions.size()];
        boolean[] results = new boolean[names.length];
        for (int i = 0; i < permissions.size(); i++) {
            names[i] = permissions.get(i).getName();
            results[i] = true;
        }
        if(deniedPermissions != null) {
            for (int i=0; i<deniedPermissions.length; i++) {
                String denied = deniedPermissions[i].getName();
                for(int j=0; j<names.length; j++) {
                    if (names[j].equals(denied)) {
                        results[j] = false;
                        break;
                    }
                }
                Logger.verbose("PMV", "denied: " + denied);
            }
        }

        updatePermissions(names, results);
    }

    private void updatePermissions(String[] permissions, boolean[] grants) {
        if (permissions == null || permissions.length==0 || grants == null || grants.length ==0) {
            Logger.warn("PMV", "updatePermission null permission or null result");
            return;
        }

        // Category results are taken before any state changes, so each category fires at most once
        // per call, even when several of its permissions change together.
        boolean cameraState = isCameraGranted();
        boolean videoState = isVideoGranted();
        boolean extStorageState = isStorageGranted();
        boolean locateState = isLocationGranted();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = grants[i];
            // A name with no state, meaning one outside the five tracked permissions, is skipped
            // with a warning. The other entries still apply.
            PermissionState state = permissionStates.get(permission);
            if (state == null) {
                Logger.warn("PMV", "updatePermission no matched permission");
                continue;
            }
            state.setGranted(granted);
            Logger.info("PMV", "updatePermission " + permission + ":" + granted);
        }

        if (cameraState != isCameraGranted()) {
            for (PermissionListener listener : listeners) {
                listener.onPermissionChanged(Category.CAMERA, isCameraGranted());
            }
        }

        // Example: if camera is already granted and audio becomes granted, RECORD fires with true.
        // If camera becomes granted while audio stays denied, CAMERA fires and RECORD does not,
        // because the video check stays false.
        if (videoState != isVideoGranted()) {
            for (PermissionListener listener : listeners) {
                listener.onPermissionChanged(Category.RECORD, isVideoGranted());
            }
        }

        if (extStorageState != isStorageGranted()) {
            for (PermissionListener listener : listeners) {
                listener.onPermissionChanged(Category.EXT_STORAGE, isStorageGranted());
            }
        }

        // Because of the second condition, LOCATION fires with false on every update while
        // location stays denied, even for requests that contained no location permission.
        if (locateState != isLocationGranted() || !locateState) {   // location was not granted before, notify unconditionally
            for (PermissionListener listener : listeners) {
                listener.onPermissionChanged(Category.LOCATION, isLocationGranted());
            }
        }
    }

    public boolean isCameraGranted() {
        return isPermissionGranted(Permission.CAMERA);
    }

    /**
     * Both permissions are needed. For example, camera granted with audio denied gives false.
     */
    public boolean isVideoGranted() {
        return isPermissionGranted(Permission.CAMERA) && isPermissionGranted(Permission.RECORD_AUDIO);
    }

    public boolean isStorageGranted() {
        return isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Either fine or coarse access is enough, so granting only coarse makes this true.
     */
    public boolean isLocationGranted() {
        return isPermissionGranted(Permission.ACCESS_FINE_LOCATION) || isPermissionGranted(Permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A permission with no stored state counts as not granted.
     */
    private boolean isPermissionGranted(Permission permission) {
        PermissionState state = permissionStates.get(getPermissionName(permission));
        return state != null ? state.isGranted() : false;
    }

    /**
     * Tells whether the permissions needed to start the camera in the configured mode are granted.
     * @return
     */
    public boolean canCameraStart() {
        boolean granted;
        boolean cameraEnabled = isPermissionGranted(Permission.CAMERA);

        // for both photo and video mode, the prerequisite is the camera and storage access
        boolean storageEnabled = isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE);
        Logger.info("PMV", "canCameraStart: camera:" + cameraEnabled + "  storage:" + storageEnabled);

        // Audio is checked only when video is enabled and the mode is VIDEO_RECORD. If video is
        // disabled, even VIDEO_RECORD mode checks only camera and storage.
        if (videoEnabled && captureMode == ShootingMode.VIDEO_RECORD) {  // recording mode check for audio
            boolean audioEnabled = isPermissionGranted(Permission.RECORD_AUDIO);
            Logger.info("PMV", "canCameraStart: record:" + audioEnabled);
            granted = cameraEnabled && audioEnabled && storageEnabled;
        } else {   // check essential permissions
            granted = cameraEnabled && storageEnabled;
        }
        return granted;
    }

    /**
     * Camera and storage are always essential. Audio is essential only when the current
     * captureMode is VIDEO_RECORD. Both location permissions are never essential.
     */
    private boolean isRequired(Permission permission) {
        boolean flag;
        switch (permission) {

            case CAMERA:
            case WRITE_EXTERNAL_STORAGE:
                flag = true;
                break;

            case RECORD_AUDIO:
                flag = (captureMode == ShootingMode.VIDEO_RECORD);
                break;

            case ACCESS_FINE_LOCATION:
            case ACCESS_COARSE_LOCATION:
                flag = false;
                break;

            // This branch can only be reached by a Permission value not listed above. It logs the
            // value and treats it as not essential.
            default:
                Logger.error("PMV", "invalid permission:" + permission.name());
                flag = false;
                break;
        }
        return flag;
    }

    private String getPermissionName(Permission permission) {
        String name;
        switch (permission) {
            case CAMERA:
                name = Manifest.permission.CAMERA;
                break;

            case RECORD_AUDIO:
                name = Manifest.permission.RECORD_AUDIO;
                break;

            case WRITE_EXTERNAL_STORAGE:
                name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;

            case ACCESS_FINE_LOCATION:
                name = Manifest.permission.ACCESS_FINE_LOCATION;
                break;

            case ACCESS_COARSE_LOCATION:
                name = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;

            default:
                Logger.error("PMV", "invalid permission:" + permission.name());
                name = null;
                break;
        }
        return name;
    }

    /**
     * Coarse location returns 0, so its request carries no rationale. Fine location carries the
     * location rationale.
     */
    private int getRationaleRes(Permission permission) {
        int resId = 0;
        switch (permission) {
            case CAMERA:
                resId = R.string.camera_permission_rationale;
                break;

            case RECORD_AUDIO:
                resId = R.string.record_audio_permission_rationale;
                break;

            case WRITE_EXTERNAL_STORAGE:
                resId = R.string.storage_permission_rationale;
                break;

            case ACCESS_FINE_LOCATION:
                resId = R.string.location_permission_rationale;
                break;

            case ACCESS_COARSE_LOCATION:
                resId = 0;
                break;

            default:
                Logger.error("PMV", "invalid permission:" + permission.name());
                resId = 0;
                break;
        }

        return resId;
    }

    /**
     * Permissions needed for the given shooting mode.
     * @return
     */
    private ArrayList<String> getRequiredPermissions(ShootingMode mode) {
        // The insertion order, camera, storage, then audio, sets the order of permissions in the
        // initial request.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(getPermissionName(Permission.CAMERA));
        permissions.add(getPermissionName(Permission.WRITE_EXTERNAL_STORAGE));
        if (mode == ShootingMode.VIDEO_RECORD) {
            permissions.add(getPermissionName(Permission.RECORD_AUDIO));
        }

        return permissions;
    }
}
