package com.garrobex.camera.system.monitors;

import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Base of the device rotation monitors. The rotation is the device angle rounded to a quarter
 * turn, clockwise as OrientationEventListener reports it, and each change goes to the
 * RotationListeners.
 */
public abstract class OrientationMonitor extends ListenerRegistry<OrientationMonitor.RotationListener> {

    public enum Rotation {
        Rotation0(0), Rotation90(90), Rotation180(180), Rotation270(270);

        private final int degrees;

        Rotation(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }

        /**
         * The rotation for a device angle in degrees (0-359), seen from this rotation: the angle
         * must lie more than 45 + tolerance degrees away from it before another quarter is chosen,
         * so an angle near a boundary does not flip back and forth. For example, Rotation0 stays
         * for 50 with a tolerance of 10, and becomes Rotation90 for 60.
         */
        public Rotation fromAngle(int angle, int tolerance) {
            int distance = Math.abs((angle - degrees + 540) % 360 - 180);
            if (distance <= 45 + tolerance) {
                return this;
            }
            return values()[((angle + 45) % 360) / 90];
        }
    }

    public interface RotationListener {
        void onRotationChanged(Rotation newRotation, Rotation lastRotation);
    }

    public abstract void start();

    public abstract void stop();

    public abstract Rotation getRotation();

    public abstract Rotation getNaturalRotation();

    public abstract Rotation getEncodingRotation();
}
