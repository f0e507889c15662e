package com.garrobex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.ui.coordination.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The capture screen after a mode change: the launcher activity starts as in StartCamera, the
 * capture-mode button opens the mode bar, Video is picked there, and the screen is written to
 * target/mode-change-screen.png. Run it with `mvn -B test -Dtest=ModeChangeScreen`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ModeChangeScreen {

    private static void idle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void videoMode() throws Exception {
        CameraHost.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraHost.showSurfaces(activity);
        View shutter = activity.findViewById(R.id.mainCaptureButton);
        TestCameras.await(shutter::isEnabled);

        activity.findViewById(R.id.cameraModeButton).findViewById(R.id.main_button).performClick();
        idle();
        activity.findViewById(R.id.videoMode).performClick();
        TestCameras.await(() -> activity.findViewById(R.id.onscreen_video_settings_main).getVisibility() == View.VISIBLE
                && shutter.isEnabled());
        idle();

        CameraHost.saveScreen(activity, "target/mode-change-screen.png", "Screen after the mode change");
    }
}
