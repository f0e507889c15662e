/*
 * Runs ConciergePermissionRequestActivity as another app would launch it, asking for the camera
 * permission with a callback screen to open on success. It checks two endings: the callback opens
 * when everything is granted, and the activity finishes without it when the concierge's own
 * permissions are missing. A third test drives the licence receiver, then queries the content
 * provider for the licence state. The provider is registered before each test. The tests that wait
 * poll the main looper between short real sleeps.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.concierge.service.ConciergeServiceProvider;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.RuntimePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConciergePermissionRequestActivityTest {

    private Application app;

    @Before
    public void registerService() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority so content resolver calls in the tests reach
        // it.
        Robolectric.setupContentProvider(ConciergeServiceProvider.class, ConciergeServiceProvider.AUTHORITY);
    }

    /** Starts the concierge as another app would, asking for the camera, with a screen to open on success. */
    private ConciergePermissionRequestActivity start() {
        ArrayList<RuntimePermission> permissions = new ArrayList<>();
        // Marked essential, the camera is the only permission asked for.
        permissions.add(new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.CAMERA).setEssential(true).build());
        // The callback intent targets LearnMoreActivity, which the first test looks for among
        // started activities.
        Intent intent = new Intent(app, ConciergePermissionRequestActivity.class)
                .putParcelableArrayListExtra("EXTRA_PERMISSION_LIST", permissions)
                .putExtra("EXTRA_CALLBACK_ACTIVITY", new Intent(app, LearnMoreActivity.class));
        ConciergePermissionRequestActivity activity =
                Robolectric.buildActivity(ConciergePermissionRequestActivity.class, intent).setup().get();
        // Runs the work queued on the main looper during setup before the test looks at the
        // activity.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantedPermissionsOpenTheCallersScreen() {
        // Both the concierge's own permission names and the camera are granted, so nothing needs
        // asking.
        shadowOf(app).grantPermissions(PermissionConstants.PERMISSION_NAMES);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ConciergePermissionRequestActivity activity = start();

        // The next started activity must be the callback, and the concierge finishes itself after
        // starting it.
        Intent callback = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnMoreActivity.class.getName(), callback.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingConciergePermissionsFinishWithoutTheCallersScreen() throws Exception {
        // Nothing is granted here.
        ConciergePermissionRequestActivity activity = start();
        // Up to 50 passes of a 20 ms real sleep, about one second, each followed by running what
        // the main looper has queued, until the activity finishes.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        // Finishing on refusal starts no activity, so the callback screen never opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLicenceChangeIsQueriedOnAnExportedReceiverAndAnsweredNotPaid() throws Exception {
        // LicenseReceiver is an inner class, so it is created on the manager's singleton; the
        // intent names this app's package.
        ConciergeManager.getInstance().new LicenseReceiver()
                .onReceive(app, new Intent("com.garrobex.concierge.action.LCS").putExtra("com.garrobex.extra.PACKAGE_NAME", app.getPackageName()));

        boolean registered = false;
        // Polls for up to about a second until some registered receiver's filter has the same
        // action.
        for (int i = 0; i < 50 && !registered; i++) {
            Thread.sleep(20);
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                registered |= wrapper.getIntentFilter().hasAction("com.garrobex.concierge.action.LCS");
            }
        }
        assertTrue(registered);
        // The provider method is called with this app's package as its argument and answers in a
        // Bundle.
        Bundle licence = app.getContentResolver().call(Uri.parse("content://" + ConciergeServiceProvider.AUTHORITY),
                "com.garrobex.concierge.GET_LICENSE_INFO", app.getPackageName(), null);
        // The state comes back as the enum constant's name, NOT_PAID for this app.
        assertEquals(LicenseState.NOT_PAID.name(), licence.getString("com.garrobex.extra.LICENSE_STATE_RESULT"));
    }
}
