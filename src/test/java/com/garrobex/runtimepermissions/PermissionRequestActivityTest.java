/*
 * Drives PermissionManager.requestPermissions from a plain host activity and checks each outcome
 * that reaches the PermissionListener, which appends one string per callback to results. When the
 * permission is not held, the manager starts PermissionRequestActivity. The tests build that
 * screen from the started intent themselves and answer the system prompt through
 * onRequestPermissionsResult. They then check the reported result and that the screen is
 * finishing. Other cases cover a permission already held, the rationale dialog's learn-more
 * button, and a request with a PendingIntent posted as a notification.
 */
package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    /**
     * Each callback adds one entry, and tests compare the whole list, so an extra or missing
     * callback fails the assertion.
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionsGranted(PermissionRequest request) {
            results.add("granted");
        }

        @Override
        public void onEssentialPermissionsRejected(PermissionRequest request, RuntimePermission[] rejected) {
            // Only the first rejected permission's name is recorded; every test requests a single
            // permission.
            results.add("essential rejected " + rejected[0].getName());
        }

        @Override
        public void onOptionalPermissionsRejected(PermissionRequest request, RuntimePermission[] rejected) {
            results.add("optional rejected " + rejected[0].getName());
        }
    };

    @Before
    public void startHost() {
        // setup takes the host through create, start and resume, so activities it starts are
        // recorded on its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The camera is marked essential, so a denial is expected on onEssentialPermissionsRejected;
     * its rationale string is the text the learn-more test looks for.
     */
    private RuntimePermission camera() {
        return new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.CAMERA).setEssential(true)
                .setRationaleResId(R.string.apiconcierge_needs_phone).build();
    }

    /** Requests the camera and returns the request screen that PermissionManager started. */
    private PermissionRequestActivity request(RuntimePermission permission) {
        PermissionManager.requestPermissions(new PermissionRequest.Builder(host, Arrays.asList(permission), listener).build());
        // Robolectric records started activities without launching them, so the intent is taken
        // from the host's shadow, checked to target the request screen, and then built into a live
        // activity by hand.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
    }

    private void answer(PermissionRequestActivity screen, int grant) {
        // The screen's shadow holds what it passed to requestPermissions; its request code and
        // permissions are echoed back with the chosen grant, as the system would answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
    }

    @Test
    public void grantingTheCameraReportsGrantedAndClosesTheScreen() {
        PermissionRequestActivity screen = request(camera());

        // The application's permission state is set to granted before answering, so a later
        // permission check agrees with the GRANTED result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(screen, PackageManager.PERMISSION_GRANTED);

        assertEquals(List.of("granted"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void denyingTheCameraReportsTheEssentialRejection() {
        PermissionRequestActivity screen = request(camera());

        // Nothing is granted here, so the permission stays denied both in the result array and in
        // the app's state.
        answer(screen, PackageManager.PERMISSION_DENIED);

        assertEquals(List.of("essential rejected " + Manifest.permission.CAMERA), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAlreadyGrantedPermissionIsReportedWithoutAScreen() {
        // With the camera already held before the request, the listener is expected to hear
        // granted at once and no activity start is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PermissionManager.requestPermissions(new PermissionRequest.Builder(host, Arrays.asList(camera()), listener).build());

        assertEquals(List.of("granted"), results);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void learnMoreInTheRationaleDialogOpensTheRationales() {
        // With the rationale flag set for CAMERA, the screen is expected to show an AlertDialog;
        // idling the main looper runs posted work before getLatestDialog is read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionRequestActivity screen = request(camera());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.permission_dialog_learn_more_button).performClick();

        Intent learnMore = shadowOf(screen).getNextStartedActivity();
        assertEquals(LearnMoreActivity.class.getName(), learnMore.getComponent().getClassName());
        LearnMoreActivity page = Robolectric.buildActivity(LearnMoreActivity.class, learnMore).setup().get();
        LinearLayout rows = page.findViewById(R.id.apiconcierge_learn_more_activity_rationale_layout);
        // One permission with one rationale was requested, so one row is expected, holding the
        // camera's rationale string.
        assertEquals(1, rows.getChildCount());
        assertEquals(page.getString(R.string.apiconcierge_needs_phone),
                ((TextView) rows.getChildAt(0).findViewById(R.id.apiconcierge_learn_more_rationale_message)).getText().toString());
    }

    @Test
    public void aRequestWithAReplyIntentIsPostedAsANotificationThatRunsTheRequest() {
        // A plain request runs first through the helper, which also asserts that it starts the
        // request screen.
        request(camera());
        Intent reply = new Intent(host, Activity.class);
        PermissionRequest request = new PermissionRequest.Builder(host, Arrays.asList(camera()), listener)
                .setPendingIntent(PendingIntent.getActivity(host, 1, reply, PendingIntent.FLAG_MUTABLE)).build();

        PermissionManager.requestPermissions(request);

        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // 919191 is the notification id looked up; the content intent saved in its PendingIntent's
        // shadow is what opens the request screen.
        Notification notification = shadowOf(notifications).getNotification(919191);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, opens).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(screen, PackageManager.PERMISSION_GRANTED);

        // The answer is read from the next activity start recorded on the application, and its
        // permissionRequest extra carries the request with the camera marked granted.
        Intent answered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionRequest result = answered.getParcelableExtra("permissionRequest");
        assertTrue(result.getPermissions().get(0).isGranted());
        // When a reply intent is set, the result is expected through that intent, and the listener
        // records nothing.
        assertEquals(List.of(), results);
    }
}
