package com.garrobex.camera.system.camera.impl.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds request settings keyed by CaptureRequest.Key and writes them onto a fresh builder on each
 * build. Null values are stored but never written.
 */
public class CaptureRequestWrapper {

    private final Map<CaptureRequest.Key<?>, Object> settings = new HashMap<>();

    @SuppressWarnings("unchecked")
    public CaptureRequestWrapper() {
    }


    @SuppressWarnings("unchecked")
    public CaptureRequestWrapper(CaptureRequestWrapper other) {
        if (other == null) {
            throw new NullPointerException("received a null instance of CaptureRequestWrapper");
        }

        // get a copy of the other wrapper's settings
        this.settings.putAll(other.settings);
    }

    /**
     * Set a value for a setting
     *
     * @param key   The setting key corresponding with the setting to update, must not be `null`
     * @param value The new value of the setting, may be `null`
     * @param <T>   The type of the setting, must match between the key and the value or a `ClassCastException` might occur
     * @return `true` if the wrapper changed, otherwise `false`
     */
    public <T> boolean setValue(CaptureRequest.Key<T> key, T value) {
        if (key == null) {
            throw new NullPointerException("received a null key");
        }

        boolean changed;

        T existingValue = getValue(key);
        // containsKey separates an absent key from a stored null. Setting null on a new key is
        // therefore a change, and it records the key.
        if (!settings.containsKey(key) || !Objects.equals(value, existingValue)) {
            // a change from the current state
            settings.put(key, value);
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }


    /**
     * Get the current value for the setting
     *
     * @param key The key corresponding with the setting to fetch, must not be `null`
     * @param <T> The type of the setting, must match between the key and the returned value or a `ClassCastException` might occur
     * @return The value of the setting, or `null` if no value is set or the wrapper has never had this setting set before
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(CaptureRequest.Key<T> key) {
        if (key == null) {
            throw new NullPointerException("received a null key");
        }
        return (T) settings.get(key);
    }


    /**
     * Checks that the current value of the setting matches the desired value
     *
     * @param key   The key corresponding with the setting to compare against, must not be `null`
     * @param value The value to compare against, may be `null`
     * @param <T>   The type of the setting, must match between the key and the value or a `ClassCastException` might occur
     * @return `true` if the setting value and the value parameter match, else `false`
     */
    public <T> boolean matchesValue(CaptureRequest.Key<T> key, T value) {
        if (key == null) {
            throw new NullPointerException("received a null key");
        }

        T existingValue = getValue(key);
        return Objects.equals(existingValue, value);
    }

    /**
     * Merge settings from another wrapper
     *
     * @param other The other wrapper to merge settings from, any existing settings will be overwritten by the values from `other`
     * @return `true` if the settings of `other` were merged, otherwise `false`
     */
    public boolean merge(CaptureRequestWrapper other) {
        boolean changed;
        // Returns true for any distinct wrapper, even one that is empty or holds identical values.
        if (other == null || other == this) {
            changed = false;
        } else {
            settings.putAll(other.settings);
            changed = true;
        }

        return changed;
    }

    public CaptureRequest build(CameraDevice session, int requestTemplate, Surface... targets) throws CameraAccessException {
        if (session == null) {
            throw new NullPointerException("received a null CameraDevice");
        }

        // The template supplies the defaults. The explicit settings written below override them.
        CaptureRequest.Builder builder = session.createCaptureRequest(requestTemplate);

        // write out all explicitly set values
        for (CaptureRequest.Key<?> key : settings.keySet()) {
            applySetting(builder, key);
        }

        // set the capture intent matching the request template
        int captureIntent = CameraMappings.toControlMode(requestTemplate);
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, captureIntent);

        for (Surface target : targets) {
            // A null target throws after the settings were applied, and the builder is discarded.
            if (target == null) {
                throw new NullPointerException("received a null target");
            }

            builder.addTarget(target);
        }

        return builder.build();
    }

    private <T> void applySetting(CaptureRequest.Builder builder, CaptureRequest.Key<T> key) {

        T value = getValue(key);
        // A null value leaves the template default in place.
        if (value != null) {
            builder.set(key, value);
        }


    }

    @SuppressWarnings("unchecked")
    public static <T> void dump(CaptureRequest request, String format) {
        if (CameraLog.isDebug()) {
            CameraLog.logDebug("CRW", "dump CaptureRequest for " + format + " *****");
            for (CaptureRequest.Key<?> key : request.getKeys()) {
                T object = (T)request.get(key);
                CameraLog.logInfo("", key.getName() + " : " + object);
            }
            CameraLog.logDebug("CRW", "dump completed *****************************");
        }
    }
}
