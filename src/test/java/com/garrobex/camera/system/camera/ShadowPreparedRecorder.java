package com.garrobex.camera.system.camera;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * MediaRecorder stand-in on top of Robolectric's ShadowMediaRecorder: it keeps the recorder
 * prepared last, so a test reads what the app set on it (output path, size and duration caps).
 */
@Implements(MediaRecorder.class)
public class ShadowPreparedRecorder extends ShadowMediaRecorder {
    /** The recorder prepared last in this test; null until one is. */
    public static volatile ShadowPreparedRecorder last;

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        last = this;
    }

    @Resetter
    public static void forgetLast() {
        last = null;
    }
}
