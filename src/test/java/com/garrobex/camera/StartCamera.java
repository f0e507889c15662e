package com.garrobex.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garrobex.camera.system.camera.TestCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The program's start under Robolectric, its host here: it registers the camera stand-in and
 * the rest of the host's part (CameraHost), launches the manifest's launcher activity (the
 * application class comes from the manifest), leaves it resumed with its window's surfaces shown,
 * and writes a screenshot of its window to target/start-screen.png. Run it with `mvn -B test -Dtest=StartCamera`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartCamera {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.install();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        CameraHost.showSurfaces(activity);
        TestCameras.await(() -> false);

        CameraHost.saveScreen(activity, "target/start-screen.png", "Start screen");
    }
}
