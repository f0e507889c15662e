/*
 * Runs a subclass's filterAllocation over images through RenderScript, keeping the costly objects
 * in static fields shared by every effect instance. filterBytes decodes JPEG bytes into a cached
 * mutable bitmap and copies it into a cached allocation. The subclass filters that allocation in
 * place, and the result is copied back. filter does the same directly on a caller's bitmap, using
 * a second allocation tracked by lastBitmapSize. Both create the context on first use unless
 * setRenderScript supplied one; clearCache drops the cached buffers, and getDuration sums their
 * byte sizes.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.Size;

import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.PerfEvent;
import com.garrobex.camera.util.PerfTracker;

import java.util.Arrays;

public abstract class RenderScriptEffect extends ShaderFilter {
    private static RenderScript renderScript;
    /**
     * Decode target of filterBytes and also the bitmap it returns, so the caller holds an object
     * that the next filterBytes call may decode over and that clearCache recycles.
     */
    private static Bitmap inputBitmap;
    private static Allocation inputAllocation;
    private static Allocation bitmapAllocation;
    private static BitmapFactory.Options decodeOptions;
    /**
     * Starts at 0x0, so the first filter call always creates bitmapAllocation; it is updated only
     * when one is created.
     */
    private static Size lastBitmapSize = new Size(0, 0);

    RenderScriptEffect(Context context) {
        super(context);
    }

    @Override
    public SceneMode getSettingValue() {
        return SceneMode.AUTO;
    }

    public static void setRenderScript(RenderScript script) {
        renderScript = script;
    }

    /**
     * Returns the shared context, which stays null until setRenderScript or the first filter call
     * assigns it.
     */
    public static RenderScript getName() {
        return renderScript;
    }

    /**
     * The context, decode options and lastBitmapSize survive. filter still rebuilds its allocation
     * afterwards, because a null allocation forces creation whatever the size.
     */
    public static void clearCache() {
        if (inputBitmap != null) {
            inputBitmap.recycle();
            inputBitmap = null;
        }

        if (inputAllocation != null) {
            inputAllocation = null;
        }

        if (bitmapAllocation != null) {
            bitmapAllocation = null;
        }
    }

    /**
     * Returns null when the context, bitmap or allocation cannot be made; those early returns also
     * skip the perf and END logs. If an exception escapes after decoding, the decoded but
     * unfiltered bitmap is returned.
     */
    @Override
    public Bitmap filterBytes(byte[] imageData) {
        Logger.info("CE", "applyEffect: BEGIN");
        PerfTracker.startCounter(PerfEvent.APPLY_EFFECT);
        Bitmap result = null;
        try {
            if (renderScript == null) {
                Logger.verbose("CE", "applyEffect: create renderscript context");
                renderScript = RenderScript.create(context);
                if (renderScript == null) {
                    Logger.error("CE", "applyEffect: can't create renderscript context");
                    return result;
                }
            }
            if (decodeOptions == null) {
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inMutable = true;
            }
            // -1 never matches a real size, so with no usable cached bitmap the allocation is
            // rebuilt below.
            int originalWidth = -1;
            int originalHeight = -1;
            if (inputBitmap != null) {
                if (inputBitmap.isRecycled()) {
                    inputBitmap = null;
                } else {
                    originalWidth = inputBitmap.getWidth();
                    originalHeight = inputBitmap.getHeight();
                }
            }
            try {
                Logger.verbose("CE", "applyEffect: decode jpeg (reuse input bitmap: " + (inputBitmap != null) + ")");
                decodeOptions.inBitmap = inputBitmap;
                // Cleared first so that a throwing decode leaves inputBitmap null and reaches the
                // retry. Null imageData fails the same way at imageData.length, fails again on
                // retry, and ends in a null return.
                inputBitmap = null;
                inputBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
            } catch (RuntimeException ex) {
                Logger.verbose("CE", "applyEffect: can't decode jpeg (will retry: " + (decodeOptions.inBitmap != null) + ")");
            }
            if (inputBitmap == null) {
                // Forces createFromBitmap on whatever bitmap is decoded next, even if its size
                // matches the previous one.
                inputAllocation = null;
                if (decodeOptions.inBitmap != null) {
                    // retry without reusing the previous bitmap
                    decodeOptions.inBitmap = null;
                    try {
                        Logger.verbose("CE", "applyEffect: (retry) decode jpeg");
                        inputBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
                    } catch (RuntimeException ex1) {
                    }
                }
                if (inputBitmap == null) {
                    Logger.error("CE", "applyEffect: can't decode jpeg");
                    return result;
                }
            }
            int width = inputBitmap.getWidth();
            int height = inputBitmap.getHeight();
            Logger.verbose("CE", "applyEffect: size: " + originalWidth + "x" + originalHeight + " -> " + width + "x" + height);
            // Example: a cached 4000x3000 bitmap followed by a 3000x4000 decode mismatches, so the
            // allocation is rebuilt rather than copied into.
            if (originalWidth != width || originalHeight != height) {
                inputAllocation = null;
            }
            if (inputAllocation == null) {
                Logger.verbose("CE", "applyEffect: (re)create input allocation");
                inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
                if (inputAllocation == null) {
                    Logger.error("CE", "applyEffect: can't create input allocation");
                    return result;
                }
            } else {
                Logger.verbose("CE", "applyEffect: copy input");
                inputAllocation.copyFrom(inputBitmap);
            }
            Logger.verbose("CE", "applyEffect: run renderscript");
            filterAllocation(inputAllocation, inputAllocation, renderScript, width, height);
            Logger.verbose("CE", "applyEffect: copy output");
            inputAllocation.copyTo(inputBitmap);
        } catch (RuntimeException ex) {
            // Exceptions from copying or filtering are logged and swallowed, and whatever
            // inputBitmap holds is still returned.
            Logger.info("CE", "applyEffect: OMG: " + ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
        }
        PerfTracker.logRuntime(PerfEvent.APPLY_EFFECT, "FILTER APPLIED");
        Logger.info("CE", "applyEffect: END");
        result = inputBitmap;
        return result;
    }

    @Override
    public Bitmap filter(Bitmap thumb) {
        Logger.info("CE", "applyEffect:bitmap BEGIN");
        PerfTracker.startCounter(PerfEvent.APPLY_EFFECT);
        Bitmap bitmap = null;
        if (thumb == null) {
            Logger.error("CE", "applyEffect:bitmap null bitmap");
        } else {
            try {
                if (renderScript == null) {
                    Logger.verbose("CE", "applyEffect:bitmap create renderscript context");
                    renderScript = RenderScript.create(context);
                    if (renderScript == null) {
                        Logger.error("CE", "applyEffect:bitmap can't create renderscript context");
                        return bitmap;
                    }
                }

                // Example: a 320x240 thumb after a 640x480 one drops bitmapAllocation and builds a
                // new one, while equal sizes reuse it through copyFrom.
                int originalWidth = lastBitmapSize.getWidth();
                int originalHeight = lastBitmapSize.getHeight();
                int width = thumb.getWidth();
                int height = thumb.getHeight();
                Logger.verbose("CE", "applyEffect:bitmap size: " + " -> " + width + "x" + height);
                if (originalWidth != width || originalHeight != height) {
                    bitmapAllocation = null;
                }
                if (bitmapAllocation == null) {
                    Logger.verbose("CE", "applyEffect:bitmap (re)create input allocation");
                    bitmapAllocation = Allocation.createFromBitmap(renderScript, thumb);
                    if (bitmapAllocation == null) {
                        Logger.error("CE", "applyEffect:bitmap can't create input allocation");
                        return bitmap;
                    }
                    lastBitmapSize = new Size(width, height);
                } else {
                    Logger.verbose("CE", "applyEffect:bitmap copy input");
                    bitmapAllocation.copyFrom(thumb);
                }
                Logger.verbose("CE", "applyEffect:bitmap run renderscript");
                filterAllocation(bitmapAllocation, bitmapAllocation, renderScript, width, height);
                Logger.verbose("CE", "applyEffect:bitmap copy output");
                bitmapAllocation.copyTo(thumb);
            } catch (RuntimeException ex) {
                Logger.info("CE", "applyEffect:bitmap => " + ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
            }
            PerfTracker.logRuntime(PerfEvent.APPLY_EFFECT, "FILTER APPLIED");
            Logger.info("CE", "applyEffect:bitmap END");
            bitmap = thumb;
        }
        return bitmap;
    }

    // Estimated memory use, with default sizes for buffers not yet allocated
    @Override
    public long getDuration() {
        // With nothing allocated, the estimate is 71912448 + 307200 + 71912448 = 144132096 bytes.
        // Each term becomes the real size once that buffer exists.
        long result = 0;
        if (inputAllocation != null) {
            result += inputAllocation.getBytesSize();
        } else {
            result += 71912448L;
        }
        if (bitmapAllocation != null) {
            result += bitmapAllocation.getBytesSize();
        } else {
            result += 640 * 480 * 1;
        }
        if (inputBitmap != null) {
            result += inputBitmap.getAllocationByteCount();
        } else {
            result += 71912448L;
        }
        return result;
    }
}
