package com.garrobex.camera.system.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;

/**
 * Selects camcorder profiles, falling back to registered profiles for 2160p recording.
 */
public final class CamcorderProfileSelector {
    /**
     * Overrides registered through setProfile, one per facing; null means none. These statics are
     * shared by every caller in the process.
     */
    private static CamcorderProfile frontProfile = null;
    private static CamcorderProfile backProfile = null;

    /**
     * Passing null clears the override for that facing. Only 2160p and high-quality lookups
     * consult these overrides.
     */
    public static void setProfile(CamcorderProfile profile, boolean backFacing) {
        if (backFacing) {
            backProfile = profile;
        } else {
            frontProfile = profile;
        }
    }
    /**
     * Returns the profile for the given camera and quality, or a registered override
     * @param numCamera  - Camera Index
     * @param quality    - Camera quality
     * @return CamcorderProfile - The CamcorderProfile for the given quality, or null
     */
    public static CamcorderProfile getProfile(int numCamera, int quality) {
        // Grab the profile from the AOSP policy
        CamcorderProfile profile = null;
        // When the platform has the profile, any quality other than QUALITY_HIGH is returned
        // unchanged; QUALITY_HIGH is returned here only if it is already 2160p.
        if (CamcorderProfile.hasProfile(numCamera, quality)) {
            profile = CamcorderProfile.get(numCamera, quality);
            // The high quality profile is only used directly when it is already 2160p
            if (quality != CamcorderProfile.QUALITY_HIGH || profile.quality == CamcorderProfile.QUALITY_2160P) {
                return profile;
            }
        }
        // Add overrides for 2160p and high quality
        if (quality == CamcorderProfile.QUALITY_2160P || quality == CamcorderProfile.QUALITY_HIGH) {
            // Looking up the facing can throw for an invalid index; the exception is dropped and
            // the platform profile, or null, is returned.
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(numCamera, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backProfile != null) {
                    profile = backProfile;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontProfile != null){
                    profile = frontProfile;
                }
            } catch (RuntimeException e) {
                // Silently fail
            }
        }
        // Null when the platform has no profile and no override applies. A non-2160p high profile
        // is returned here when no override is set.
        return profile;
    }

    /**
     * Unlike getProfile, only QUALITY_2160P falls back to the overrides; QUALITY_HIGH relies on
     * the platform alone.
     */
    public static boolean supportsProfile(int numCamera, int quality) {
        boolean res = false;
        if (CamcorderProfile.hasProfile(numCamera, quality)) {
            res = true;
        } else {
            if (quality == CamcorderProfile.QUALITY_2160P) {
                // Add the special cases
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(numCamera, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        res = backProfile != null;
                    } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        res = frontProfile != null;
                    }
                } catch (RuntimeException e) {
                    // Silently fail
                }
            }
        }
        return res;
    }

    /**
     * 3840 x 2160, the 2160p frame size; nothing shown here changes these values.
     */
    private static int maxWidth = 3840;
    private static int maxHeight = 2160;
    public static int getMaxWidth() {
        return maxWidth;
    }
    public static int getMaxHeight() {
        return maxHeight;
    }
}
