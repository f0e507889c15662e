/*
 * Finishes a low-light composite's EXIF on top of ImageComposer's pipeline. It tags the
 * dimensions, the night scene type and a custom-render value of 1. It rewrites exposure data to a
 * quarter of either the EXIF values or the manually set ones. Both overrides test
 * usePrimarySource, so the secondary image keeps the base exposure handling and gets only the
 * dimension tags. The code treats isoValue and exposureTime at zero or below as not set.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.exif.ExifData;
import com.garrobex.camera.util.exif.Rational2;

public class LowLightComposer extends ImageComposer {

    public LowLightComposer(FrameSource camera, byte[] jpegData) {
        super(camera, jpegData);
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.LOW_LIGHT;
    }

    /**
     * In LowLight mode, store the shutter and ISO of the composed image as shutter / 4 and iso / 4.
     * Manually set ISO or exposure time values replace the stored ones.
     */
    @Override
    void applyExposure() {
        if (!usePrimarySource) {
            super.applyExposure();
            return;
        }

        // Neither ISO nor exposure time was set manually
        if ((isoValue <= 0) && (exposureTime <= 0)) {

            // Divide ISO and shutter time by 4, set the exposure mode to 2 and clear the f-number
            int isoValue = exifData.getTagIntValue(ExifData.ISO);
            // This local isoValue shadows the field and holds the EXIF ISO. Integer division
            // truncates, so 250 becomes 62. The shutter keeps its numerator and has its
            // denominator multiplied by 4, so 1/30 s becomes 1/120 s.
            exifData.setTagValue(ExifData.ISO, new Short((short) (isoValue / 4)));

            Rational2 shutterTime = exifData.getTagRationalValue(ExifData.EXPOSURE_TIME);
            exifData.setTagValue(ExifData.EXPOSURE_TIME, new Rational2(shutterTime.getNumerator(), shutterTime.getDenominator() * 4));

            Rational2 fnumber = new Rational2(0, 0);
            exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 2));
            exifData.setTagValue(ExifData.EXIF_FNUMBER, fnumber);
            return;
        }


        // If ISO is used, store iso / 4 and mark the exposure as manual
        if (isoValue > 0) {
            Logger.noOpLog("LLPCT", "IsoValueOverwritten - Original Value:" + exifData.getTagIntValue(ExifData.ISO) + " New value:" + isoValue / 4);
            exifData.setTagValue(ExifData.ISO, new Short((short) (isoValue / 4)));
            exifData.setTagValue(ExifData.EXIF_EXPOSURE_PROGRAM, new Short(ExifData.ExposureProgram.MANUAL_EXPOSURE.getValue()));

            if (exposureTime > 0) {
                Logger.noOpLog("LLPCT", "ExposureTimeValueOverwritten - Original Value:" + exifData.getTagIntValue(ExifData.EXPOSURE_TIME) + " New value:" + exposureTime);
                // exposureTime is scaled as milliseconds. For example, 100 gives 100 * 1000 / 4 =
                // 25000 over 1000000, which is 0.025 s, a quarter of 0.1 s.
                exifData.setTagValue(ExifData.EXPOSURE_TIME, new Rational2((long) (exposureTime * 1000 / 4), 1000000));
                exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 1));
            } else {
                // No manual exposure time
                exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 3));
            }

            // Otherwise, set a shutter time / 4, and adjust iso only if we have a valid iso
        } else {
            // Only a manual exposure time reaches this branch, because the case with neither value
            // already returned. The ISO then comes from savedIsoValue when isoValue is exactly 0
            // and a saved value exists. Otherwise it comes from the EXIF.
            if (exposureTime > 0) {
                Logger.noOpLog("LLPCT", "ExposureTimeValueOverwritten - Original Value:" + exifData.getTagIntValue(ExifData.EXPOSURE_TIME) + " New value:" + exposureTime);
                exifData.setTagValue(ExifData.EXPOSURE_TIME, new Rational2((long) (exposureTime * 1000 / 4), 1000000));
                exifData.setTagValue(ExifData.EXIF_EXPOSURE_PROGRAM, new Short(ExifData.ExposureProgram.MANUAL_EXPOSURE.getValue()));

                if (isoValue > 0) {
                    exifData.setTagValue(ExifData.ISO, new Short((short) (isoValue / 4)));
                    Logger.noOpLog("LLPCT", "IsoValueOverwritten - Original Value:" + exifData.getTagIntValue(ExifData.ISO) + " New value:" + isoValue / 4);
                    exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 1));
                } else if ((isoValue == 0) && savedIsoValue != 0) {
                    // scale the fallback iso instead
                    exifData.setTagValue(ExifData.ISO, new Short((short) (savedIsoValue / 4)));
                    Logger.noOpLog("LLPCT", "IsoValueOverwritten - Original Value:" + exifData.getTagIntValue(ExifData.ISO) + " New value:" + savedIsoValue / 4);
                    exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 4));
                } else {
                    // This local again shadows the field and holds the ISO read back from EXIF
                    // before it is quartered.
                    int isoValue = exifData.getTagIntValue(ExifData.ISO);
                    exifData.setTagValue(ExifData.ISO, new Short((short) (isoValue / 4)));
                    exifData.setTagValue(ExifData.EXIF_EXPOSURE_MODE, new Short((short) 3));
                }
            }
        }
    }

    @Override
    void loadExif(byte[] jpegData) {
        super.loadExif(jpegData);

        // Dimension tags are written for both sources. Only the primary one also gets the night
        // scene type and the custom-render tag.
        exifData.setTagValue(ExifData.EXIF_WIDTH, new Long(width));
        exifData.setTagValue(ExifData.EXIF_HEIGHT, new Long(height));

        if (usePrimarySource) {
            exifData.setTagValue(ExifData.EXIF_SCENE_TYPE, Short.valueOf(ExifData.SceneType.NIGHT_SCENE.getValue()));
            exifData.setTagValue(ExifData.EXIF_CUSTOM_RENDER, new Short((short) 1));
        }
    }
}
