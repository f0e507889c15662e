/*
 * Supplies low-light camera tuning values chosen by the device type that DeviceInfo reports. A
 * static initializer fills the exposure, ISO-range, target-ISO and fallback-ISO fields once, when
 * the class is initialized. On Mercury those values come from system properties, and plain getters
 * hand them back unchanged. The remaining methods take an ISO value and map it to an integer
 * setting by checking a device-specific table of thresholds, from the highest step down. Nothing
 * writes shared state after initialization, so callers may invoke the methods in any order.
 */
package com.garrobex.camera.system.camera.impl;

import android.util.Log;

import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.impl.Util.SystemProperties;

/**
 * Holds only static state and methods, so callers reach everything through the class name, and
 * being final it cannot be subclassed to swap the tables.
 */
public final class TuningParameters {
    /**
     * Low-light exposure values for the ffc and rfc sides; declared float although every
     * initializer branch assigns an int, which Java widens on assignment.
     */
    private static float lowlightExposureFfc;
    private static float lowlightExposureRfc;
    /**
     * Lower ISO bounds per side, paired with the maxIso fields below; on Mercury the initializer
     * keeps each lower bound strictly under its upper bound.
     */
    private static int miniIsoFfc;
    private static int miniIsoRfc;
    private static int maxIsoFfc;
    private static int maxIsoRfc;

    /**
     * Target ISO per side, set to fixed literals in every branch, so no system property affects
     * them even on Mercury.
     */
    private static int ffcTargetIso;
    private static int rfcTargetIso;

    /**
     * Fallback ISO shared by both sides; PRIV uses 270, every other device type 300.
     */
    private static int fallbackIso;

    /**
     * PRIV ISO thresholds, kept in descending order because each lookup tests index 0 first and
     * falls through to smaller steps; in ascending order the first test would catch every ISO
     * above the smallest step and hide the other bands.
     */
    private static final int[] privIsoSteps = {
            6400,
            4800,
            3200
    };

    /**
     * Single PRIV threshold that splits results into two bands: at or above 540, and below it.
     */
    private static final int[] privBrightnessLimit = {
        540
    };
	
    /**
     * ISO thresholds for device types other than PRIV and MERCURY, descending for the same reason
     * as the PRIV table.
     */
    private static final int[] defaultIsoSteps = {
            2000,
            1600,
            1100
    };

    /**
     * Light thresholds for the default device types; they differ from defaultIsoSteps only in the
     * top step, 1800 against 2000.
     */
    private static final int[] defaultLightSteps = {
            1800,
            1600,
            1100
    };

    /**
     * Mercury ISO thresholds; getDelayMs also uses the span between the first and last entries,
     * 3600 - 2000 = 1600, as its divisor.
     */
    private static final int[] mercuryIsoSteps = {
            3600,
            2800,
            2000
    };

    /**
     * Mercury light thresholds, the same values as defaultLightSteps but kept as a separate array
     * per device.
     */
    private static final int[] mercuryLightSteps = {
            1800,
            1600,
            1100
    };

    // Per-device low-light tuning; on Mercury the values can be overridden through system properties.
    static {
		// The device type is read once here, so the fields keep the values of whichever branch ran
		// at class initialization, while the ISO lookup methods below query the type again on
		// every call.
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if(lDeviceType == DeviceInfo.DeviceType.PRIV){
            lowlightExposureFfc = 0;
            lowlightExposureRfc = 29;

            miniIsoFfc = 270;
            miniIsoRfc = 1600;
            maxIsoFfc = 1000000;
            maxIsoRfc = 4000;

            ffcTargetIso = 180;
            rfcTargetIso = 100;

            fallbackIso = 270;
        } else if(lDeviceType == DeviceInfo.DeviceType.MERCURY) {
            // Each property read passes the value this branch otherwise uses; the ISO arguments
            // match the reset values used by the range checks below.
            lowlightExposureFfc = SystemProperties.getInt("camera.exp.ffc.lowlight",0);
            lowlightExposureRfc = SystemProperties.getInt("camera.exp.rfc.lowlight",29);

            miniIsoFfc = SystemProperties.getInt("camera.miniso.ffc",800);
            miniIsoRfc = SystemProperties.getInt("camera.miniso.rfc",1200);
            maxIsoFfc = SystemProperties.getInt("camera.maxiso.ffc",1900);
            maxIsoRfc = SystemProperties.getInt("camera.maxiso.rfc",6000);

            // An inverted or empty range is replaced as a whole pair. For example, properties
            // giving 2000 and 1500 end as 800 and 1900; resetting only one bound could still leave
            // the lower bound at or above the upper one.
            if(miniIsoFfc >= maxIsoFfc) {
                miniIsoFfc = 800;
                maxIsoFfc = 1900;
            }

            // Same pair reset for the rfc side, for example a lower bound of 6000 against an upper
            // bound of 6000 becomes 1200 and 6000.
            if(miniIsoRfc >= maxIsoRfc) {
                miniIsoRfc = 1200;
                maxIsoRfc = 6000;
            }


            ffcTargetIso = 200;
            rfcTargetIso = 200;

            fallbackIso = 300;

            // Logging happens only in this branch, the one whose values can come from outside the
            // code, and it runs after the range checks, so it shows the corrected bounds.
            Log.d("TuningParameters", "lowlight exp. f:" + lowlightExposureFfc + ". r:" + lowlightExposureRfc);
            Log.d("TuningParameters", "lowlight iso. f:" + miniIsoFfc + "~" + maxIsoFfc);
            Log.d("TuningParameters", "lowlight iso. R:" + miniIsoRfc + "~" + maxIsoRfc);
        }else{
            // Shared by every device type other than PRIV and MERCURY; it uses the Mercury
            // property defaults except for miniIsoRfc (800 here) and maxIsoRfc (2400 here).
            lowlightExposureFfc = 0;
            lowlightExposureRfc = 29;

            miniIsoFfc = 800;
            miniIsoRfc = 800;
            maxIsoFfc = 1900;
            maxIsoRfc = 2400;

            ffcTargetIso = 200;
            rfcTargetIso = 200;

            fallbackIso = 300;
        }
    }

    /**
     * This getter and the ones below return the fields fixed during class initialization and never
     * re-read the device type or the properties.
     */
    public static float getLowlightExposureFfc(){
        return lowlightExposureFfc;
    }

    public static float getLowlightExposureRfc(){
        return lowlightExposureRfc;
    }

    public static int getMiniIsoFfc(){
        return miniIsoFfc;
    }

    public static int getMiniIsoRfc(){
        return miniIsoRfc;
    }

    public static int getMaxIsoFfc(){
        return maxIsoFfc;
    }

    public static int getMaxIsoRfc(){
        return maxIsoRfc;
    }

    public static int getFfcTargetIso(){
        return ffcTargetIso;
    }

    public static int getRfcTargetIso(){
        return rfcTargetIso;
    }

    public static int getFallbackIso(){
        return fallbackIso;
    }
	
	/**
	 * Returns 4 for every device except Mercury at ISO 10500 or more, which gets 6; for example,
	 * Mercury at 10499 gives 4 and at 10500 gives 6. The threshold is a literal rather than an
	 * entry of the step arrays.
	 */
	public static int getBurstCount(final int iso) {
        int lResult = 4;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if(iso >= 10500){
                lResult = 6;
            }
        }

        return lResult;
    }

    /**
     * Returns 2 only on PRIV below privBrightnessLimit[0] and 4 otherwise; for example, PRIV at
     * 539 gives 2, PRIV at 540 gives 4, and other device types get 4 at any ISO.
     */
    public static int getPrivFrameCount(final int iso) {
        int lResult = 4;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if(iso < privBrightnessLimit[0]){
                lResult = 2;
            }
        }

        return lResult;
    }

    /**
     * Finds the highest step that iso reaches and returns that step's level; on PRIV, ISO 5000
     * fails 6400, meets 4800 and returns 5, while ISO 100 reaches no step and returns 1. The
     * initial 3 is always overwritten because each device path ends in an else.
     */
    public static int getExposureLevel(final int iso) {
        int lResult = 3;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 6;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 5;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 3;
            } else {
                lResult = 1;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            // The top two Mercury steps both give 4, so the level is 4 from ISO 2800 up, 3 from
            // 2000 to 2799, and 1 below 2000.
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 4;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 4;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 3;
            } else {
                lResult = 1;
            }
        } else {
            // Default devices share PRIV's levels 6, 5, 3 and 1 but at lower thresholds; for
            // example, ISO 1700 falls between 1600 and 2000 and returns 5.
            if (iso >= defaultIsoSteps[0]) {
                lResult = 6;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 5;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 3;
            } else {
                lResult = 1;
            }
        }

        return lResult;
    }

    /**
     * Uses the light tables rather than the ISO tables. PRIV returns 7 at or above 540 and 6 below
     * it; Mercury returns 4 from 1600 up and 3 below; default devices step through 6, 5, 3 and 1.
     */
    public static int getSceneLevel(final int iso) {
        int lResult = 4;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 7;
            } else{
                lResult = 6;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            // The first two and the last two Mercury branches give equal values, so 1600 is the
            // only threshold that changes the result here; ISO 1500 returns 3.
            if (iso >= mercuryLightSteps[0]) {
                lResult = 4;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 4;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 3;
            } else {
                lResult = 3;
            }
        } else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 6;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 5;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 3;
            } else {
                lResult = 1;
            }
        }
        return lResult;
    }

    /**
     * PRIV returns 2 only at ISO 6400 or more and 1 otherwise; Mercury returns 7 from ISO 2000 up
     * and 5 below; default devices return 2 from 2000 up and 1 below.
     */
    public static int getFlashLevel(final int iso) {
        int lResult = 2;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 2;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 1;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 1;
            } else {
                lResult = 1;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 7;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 7;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 7;
            } else {
                lResult = 5;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 2;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 1;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 1;
            } else {
                lResult = 1;
            }
        }
        return lResult;
    }

    /**
     * On PRIV the result stays 2 at any ISO, since the only assignment repeats the initial value.
     * Mercury returns 7 from 1800 up and 5 below; default devices return 2 from 1800 up and 1
     * below.
     */
    public static int getLowLightLevel(final int iso) {
        int lResult = 2;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if(iso >= privBrightnessLimit[0]){
                lResult = 2;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 7;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 5;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 5;
            } else {
                lResult = 5;
            }
        }else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 2;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 1;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 1;
            } else {
                lResult = 1;
            }
        }
        return lResult;
    }

    /**
     * Every branch for every device type assigns 2, so the result is 2 regardless of iso.
     */
    public static int getIsoGroup(final int iso) {
        int lResult = 2;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 2;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 2;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 2;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 2;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 2;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 2;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 2, so the result does not depend on iso or on which light table is
     * consulted.
     */
    public static int getMiniIsoGroup(final int iso) {
        int lResult = 2;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 2;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 2;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        } else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 2;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 2;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 2;
            } else {
                lResult = 2;
            }
        }
        return lResult;
    }

    /**
     * Higher ISO gives a shorter delay on PRIV and default devices: 500 at the top step, 700 at
     * the middle, and 1000 at or below the lowest. Mercury instead rises from 500 to 600 as ISO
     * grows.
     */
    public static int getDelayMs(final int iso) {
        int lResult = 500;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 500;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 700;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 1000;
            } else {
                lResult = 1000;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            // Linear interpolation from 500 to 600 between the lowest and highest Mercury ISO steps
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 600;
            } else if (iso >= mercuryIsoSteps[1]) {
                // The multiply runs before the divide, so integer division truncates only once;
                // for example, ISO 3000 gives 500 + (1000 * 100) / 1600 = 500 + 62 = 562.
                lResult = 500 + (iso - mercuryIsoSteps[2]) * 100/(mercuryIsoSteps[0] - mercuryIsoSteps[2]);
            } else if (iso >= mercuryIsoSteps[2]) {
                // Same formula as the branch above, so Mercury delays climb smoothly from 500 at
                // ISO 2000 to 599 at ISO 3599, then jump to 600 at 3600.
                lResult = 500 + (iso - mercuryIsoSteps[2]) * 100/(mercuryIsoSteps[0] - mercuryIsoSteps[2]);
            } else {
                lResult = 500;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 500;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 700;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 1000;
            } else {
                lResult = 1000;
            }
        }
        return lResult;
    }

    /**
     * PRIV returns 300 on both sides of its threshold. Mercury returns 500 from 1800 up, 700 from
     * 1600, and 800 below; default devices follow the same steps but end at 1000, so ISO 1200
     * gives 800 on Mercury and 1000 elsewhere.
     */
    public static int getGainLimit(final int iso) {
        int lResult = 300;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 300;
            } else {
                lResult = 300;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 500;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 700;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 800;
            } else {
                lResult = 800;
            }
        }else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 500;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 700;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 1000;
            } else {
                lResult = 1000;
            }
        }
        return lResult;
    }

    /**
     * Only Mercury lowers the limit as ISO rises: 700 at 3600 or more, 875 from 2800, and 1024
     * below 2800. PRIV and default devices get 1024 at any ISO.
     */
    public static int getResolutionLimit(final int iso) {
        int lResult = 1024;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 1024;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 1024;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 700;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 875;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        }else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 1024;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 1024;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 1024, so the result matches the initial value for every device and ISO.
     */
    public static int getFallbackResolution(final int iso) {
        int lResult = 1024;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 1024;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 1024;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        } else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 1024;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 1024;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 1024;
            } else {
                lResult = 1024;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 100, so the result is 100 whatever the device type or ISO.
     */
    public static int getFallbackLimit(final int iso) {
        int lResult = 100;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 100, regardless of which light table is consulted.
     */
    public static int getTargetLimit(final int iso) {
        int lResult = 100;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 100;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 100;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 100;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 100;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 100 for every device type.
     */
    public static int getSecondaryLimit(final int iso) {
        int lResult = 100;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 100;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 100;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 100, so iso has no effect on the result.
     */
    public static int getTertiaryLimit(final int iso) {
        int lResult = 100;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 100;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 100;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 100;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 100;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 100;
            } else {
                lResult = 100;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 0, matching the initial value, so the result is 0 for every device and
     * ISO.
     */
    public static int getZeroFallback(final int iso) {
        int lResult = 0;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privIsoSteps[0]) {
                lResult = 0;
            } else if (iso >= privIsoSteps[1]) {
                lResult = 0;
            } else if (iso >= privIsoSteps[2]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryIsoSteps[0]) {
                lResult = 0;
            } else if (iso >= mercuryIsoSteps[1]) {
                lResult = 0;
            } else if (iso >= mercuryIsoSteps[2]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        } else {
            if (iso >= defaultIsoSteps[0]) {
                lResult = 0;
            } else if (iso >= defaultIsoSteps[1]) {
                lResult = 0;
            } else if (iso >= defaultIsoSteps[2]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        }
        return lResult;
    }

    /**
     * Every branch assigns 0, so the light-table checks never change the result.
     */
    public static int getZeroTarget(final int iso) {
        int lResult = 0;
		DeviceInfo.DeviceType  lDeviceType = DeviceInfo.getDeviceType();

        if (lDeviceType == DeviceInfo.DeviceType.PRIV){
            if (iso >= privBrightnessLimit[0]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        } else if (lDeviceType == DeviceInfo.DeviceType.MERCURY){
            if (iso >= mercuryLightSteps[0]) {
                lResult = 0;
            } else if (iso >= mercuryLightSteps[1]) {
                lResult = 0;
            } else if (iso >= mercuryLightSteps[2]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        } else {
            if (iso >= defaultLightSteps[0]) {
                lResult = 0;
            } else if (iso >= defaultLightSteps[1]) {
                lResult = 0;
            } else if (iso >= defaultLightSteps[2]) {
                lResult = 0;
            } else {
                lResult = 0;
            }
        }
        return lResult;
    }
}
