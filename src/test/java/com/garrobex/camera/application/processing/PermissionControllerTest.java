/*
 * Feeds permission answers to a PermissionController and records what its listener reports. Each
 * test configures the controller for a shooting mode, refreshes the states from the shadow
 * application's grants, then starts a request. The request opens PermissionRequestActivity; answer
 * builds that activity from the started intent and delivers the same result for every name given.
 * Denying an essential permission shows a dialog that must be dismissed and the main looper idled
 * before the listener hears of it.
 */
package com.garrobex.camera.application.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.runtimepermissions.PermissionRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's permission states, asked of the user through the runtime permission library.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionControllerTest {
    /**
     * Events as "CATEGORY=granted" strings or "essentialDenied", in the order the listener
     * receives them.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private PermissionController permissions;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        permissions = new PermissionController();
        permissions.addListener(new PermissionController.PermissionListener() {
            @Override
            public void onPermissionChanged(PermissionController.Category category, boolean granted) {
                events.add(category + "=" + granted);
            }

            @Override
            public void onEssentialDenied() {
                events.add("essentialDenied");
            }
        });
    }

    /**
     * Fails unless the next started activity is the permission activity; request code 0 and one
     * result value are used for all names.
     */
    private PermissionRequestActivity answer(String[] names, int result) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        PermissionRequestActivity activity =
                Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(0, names, results);
        return activity;
    }

    @Test
    public void deniedCameraPermissionIsReportedToItsListener() {
        // Nothing is granted here, so the camera cannot start before any request.
        permissions.configure(app, false, ShootingMode.PHOTO);
        permissions.refreshStates(app);
        assertFalse(permissions.canCameraStart());

        permissions.requestInitialPermissions();
        PermissionRequestActivity activity = answer(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PackageManager.PERMISSION_DENIED);
        // the essential denial is shown once more; leaving the dialog ends the request
        ShadowLooper.idleMainLooper();
        // The denial dialog is found by its fragment tag; clicking its positive button and idling
        // again lets the request finish.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("permission_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(events.toString(), events.contains("essentialDenied"));
        assertFalse(permissions.canCameraStart());
    }

    @Test
    public void grantsChangeOnlyTheCategoriesTheyComplete() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera and storage were granted first, so only audio is missing for video recording.
        permissions.configure(app, true, ShootingMode.VIDEO_RECORD);
        permissions.refreshStates(app);
        // video mode needs audio too
        assertFalse(permissions.canCameraStart());
        assertTrue(permissions.isCameraGranted());

        // Asks for the RECORD category alone and answers it granted.
        permissions.requestPermissions(PermissionController.Category.RECORD);
        answer(new String[]{Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();

        assertTrue(permissions.isVideoGranted());
        assertTrue(permissions.canCameraStart());
        // RECORD flips; LOCATION is reported every time while it is not granted
        assertEquals("[RECORD=true, LOCATION=false]", events.toString());
    }

    @Test
    public void deniedAudioIsEssentialInVideoRecordMode() {
        // Same grants as above, so audio is the only thing a video-mode request can still lack.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.configure(app, true, ShootingMode.VIDEO_RECORD);
        permissions.refreshStates(app);

        permissions.requestInitialPermissions();
        PermissionRequestActivity activity =
                answer(new String[]{Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_DENIED);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("permission_dialog");
        // The dialog is dismissed only if it was shown; the assertions below hold either way.
        if (dialog != null) {
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }

        // the camera cannot start in this mode without audio
        assertFalse(permissions.canCameraStart());
        assertTrue(events.toString(), events.contains("essentialDenied"));
    }
}
