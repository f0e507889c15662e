/*
 * Reports buffer sizes in bytes for a given frame width and height. Preview buffers use the YUV
 * 4:2:0 helper in YuvUtils. HDR and solid-photo buffers are sized by the Morpho libraries, and the
 * solid size also depends on a frame count.
 */
package com.garrobex.camera.system.camera;

import com.garrobex.camera.system.camera.impl.capture2.YuvUtils;
import com.garrobex.morpho.ImageDataFormat;
import com.garrobex.morpho.MorphoHDR;
import com.garrobex.morpho.MorphoPhotoSolid;

/**
 * @brief Provide buffer sizes for a given frame size.
 */
public class BufferSizes {
    /**
     * Enum name string passed to both Morpho sizing calls, so HDR and solid buffers are sized for
     * the same YVU420 semi-planar layout; the preview size does not use it.
     */
    private static String dataFormat = ImageDataFormat.YVU420_SEMIPLANAR.name();

    public static long getPreviewBufferSize(int w, int h) {
        return YuvUtils.getYuv420BufferSize(w, h);
    }

    public static long getHdrBufferSize(int w, int h) {
        return MorphoHDR.getBufferSize(w, h, dataFormat);
    }

    public static long getSolidBufferSize(int w, int h, int frameCount) {
        return MorphoPhotoSolid.getBufferSize(w, h, frameCount, dataFormat);
    }
}
