/*
 * Shows a modal tuning dialog in one of two modes, fixed when the presenter is built. In HDR mode
 * the fields mirror a ShotParameters object read from and written to a StorageClassHolder. In
 * LOWLIGHT mode they mirror static fields of CameraConfig. The dialog is built lazily on the first
 * showDialog and then reused; its values are refreshed on every show and whenever the holder
 * reports a new storage class. OK applies the values and, only if that succeeds, notifies the
 * registered TuningListeners. Cancel or a back press closes the dialog without writing anything.
 */
package com.garrobex.camera.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.camera.R;
import com.garrobex.camera.system.camera.impl.CameraConfig;
import com.garrobex.camera.system.model.ShotParameters;
import com.garrobex.camera.ui.settings.StorageClassHolder;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class TuningSettingsPresenter
        extends ListenerRegistry<TuningSettingsPresenter.TuningListener>
        implements StorageClassHolder.StorageClassListener {
    private Context context;
    private AlertDialog dialog;
    /**
     * True while the dialog is on screen. showDialog refuses a second show while it is set;
     * closeDialog and the cancel listener clear it.
     */
    private boolean dialogShowing;
    /**
     * Both the source and the destination of HDR values. It may be null: then the HDR fields show
     * zeros and OK always fails.
     */
    private StorageClassHolder hdrController;
    private SelectCheckBox saveImagesCheckBox;
    private NumericaInputEdit evDeltaEdit;
    private NumericaInputEdit isoGateEdit;
    private NumericaInputEdit widthBorderEdit;
    private NumericaInputEdit heightBorderEdit;
    private NumericaInputEdit overExposedThresholdEdit;
    private NumericaInputEdit overExposedRateEdit;
    private NumericaInputEdit underExposedThresholdEdit;
    private NumericaInputEdit underExposedRateEdit;
    private NumericaInputEdit ghostDetectionEdit;
    private NumericaInputEdit ghostRemovalEdit;
    private NumericaInputEdit validRectEdit;
    private NumericaInputEdit ghostRateEdit;
    private NumericaInputEdit colorContrastEdit;
    private NumericaInputEdit colorSaturationEdit;
    private NumericaInputEdit zoomRatioEdit;

    private NumericaInputEdit lumaNoiseEdit;
    private NumericaInputEdit chromaNoiseEdit;
    private NumericaInputEdit sharpnessEdit;
    private NumericaInputEdit saturationEdit;
    private NumericaInputEdit gainEdit;
    private NumericaInputEdit gammaEdit;
    private NumericaInputEdit contrastEdit;


    private View generalSettingsLayout;
    private View hdrTuningLayout;
    private View morphoHdrTuningLayout;
    private View morphoLowlightTuningLayout;
    private TextView generalSettingsTitle;
    private TextView hdrAnalysisSettingsTitle;
    private TextView morphoHdrSettingsTitle;
    private CheckBox lowLightEnableCheckBox;

    private NumericaInputEdit blurCorrectionEdit;
    /**
     * Set only in the constructor. It picks which sections the dialog shows and which store is
     * read and written.
     */
    private TuningMode mode;

    enum TuningMode {
        HDR,
        LOWLIGHT
    }

    TuningSettingsPresenter(Context context, TuningMode mode, StorageClassHolder hdrController) {
        this.context = context;
        this.mode = mode;
        this.hdrController = hdrController;
    }

    @Override
    public void onStorageClassChanged(ShotParameters sc) {
        // Before buildDialog runs, the control fields are still null, so a refresh then would
        // fail; the first build calls populateControls itself.
        if (dialog != null) {
            populateControls(); // refresh the controls once the dialog has been created
        }
    }

    public interface TuningListener {
        void onApplied();
    }

    public void showDialog() {
        if (dialogShowing) {
            Logger.noOpLog("HTN", "dialog already showing");
            return;
        }
        // The flag is set before building, so a repeated call during the same show returns early.
        dialogShowing = true;
        buildDialog();
        dialog.show();
    }

    public void closeDialog(boolean apply) {
        // Does nothing unless the dialog exists and is showing, so a second close after a cancel
        // or a repeated tap has no effect.
        if (dialog == null || !dialogShowing) {
            return;
        }
        boolean okay = false;
        // Cancel passes false here, so nothing is written and no listener is called.
        if (apply) {
            okay = applySettings();
            if (!okay) {
                // A rejected apply still closes the dialog. The user sees the toast, and the edits
                // are not stored.
                Toast.makeText(context, "Invalid Settings", Toast.LENGTH_LONG).show();
            }
        }
        dialog.dismiss();
        if (okay) {
            // Listeners from the ListenerRegistry base hear onApplied only after a successful
            // apply; null entries are skipped.
            for (TuningListener listener : listeners) {
                if (listener != null) {
                    listener.onApplied();
                }
            }
        }
        dialogShowing = false;
    }

    private void buildDialog() {
        // Everything in this branch runs once per presenter. Later calls take the else branch and
        // only reload values, so edits abandoned with Cancel are replaced by the stored values.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("Tuning Settings");
            // Both buttons go through closeDialog, so applying, the toast, notification and the
            // showing flag are all handled in one place.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(true);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(false);
                }
            });

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.tuning_ui, null);
            builder.setView(root);

            // These section views are kept so that the mode switch below can hide the ones that do
            // not apply.
            generalSettingsLayout = root.findViewById(R.id.general_settings_layout);
            hdrTuningLayout = root.findViewById(R.id.hdr_tuning_layout);
            morphoHdrTuningLayout = root.findViewById(R.id.mopho_hdr_tuning_layout);
            morphoLowlightTuningLayout = root.findViewById(R.id.mopho_lowlight_tuning_layout);
            generalSettingsTitle = (TextView) root.findViewById(R.id.general_settings_title);
            hdrAnalysisSettingsTitle = (TextView) root.findViewById(R.id.hdr_analysis_settings_title);
            morphoHdrSettingsTitle = (TextView) root.findViewById(R.id.morpho_hdr_settings_title);

            saveImagesCheckBox = (SelectCheckBox) root.findViewById(R.id.general_settings_item_1);
            saveImagesCheckBox.setTitle("Save input images and logs");

            evDeltaEdit = (NumericaInputEdit) root.findViewById(R.id.general_settings_item_2);
            evDeltaEdit.setEditTile("EV delta for HDR AUTO (between 0.0 and 2.0)");

            isoGateEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_1);
            isoGateEdit.setEditTile("ISO gate value for HDR");

            widthBorderEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_2);
            widthBorderEdit.setEditTile("Width border rate to crop (%) (between 0 and 100)");
            widthBorderEdit.setRange(0,100);

            heightBorderEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_3);
            heightBorderEdit.setEditTile("Height border rate to crop (%) (between 0 and 100)");
            heightBorderEdit.setRange(0,100);

            overExposedThresholdEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_4);
            overExposedThresholdEdit.setEditTile("Over Exposed threshold (between 0 and 255)");
            overExposedThresholdEdit.setRange(0,255);

            overExposedRateEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_5);
            overExposedRateEdit.setEditTile("Over Exposed rate threshold (%) (between 0 and 100)");
            overExposedRateEdit.setRange(0,100);

            underExposedThresholdEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_6);
            underExposedThresholdEdit.setEditTile("Under Exposed threshold (between 0 and 255)");
            underExposedThresholdEdit.setRange(0,255);

            underExposedRateEdit = (NumericaInputEdit) root.findViewById(R.id.hdr_analysis_settings_item_7);
            underExposedRateEdit.setEditTile("Under Exposed rate threshold (%) (between 0 and 100)");
            underExposedRateEdit.setRange(0,100);

            ghostDetectionEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_1);
            ghostDetectionEdit.setEditTile("Ghost Detection Sensitivity level (between 0 and 10)");

            ghostRemovalEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_2);
            ghostRemovalEdit.setEditTile("Ghost Removal Strength level (between 0 and 10)");

            validRectEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_3);
            validRectEdit.setEditTile("Valid Input Image Rect threshold (%) (between 0 and 100)");

            ghostRateEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_4);
            ghostRateEdit.setEditTile("Ghost Rate threshold (%) (between 0 and 100)");

            colorContrastEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_5);
            colorContrastEdit.setEditTile("Color Contrast for color correction (between 0 and 500)");

            colorSaturationEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_6);
            colorSaturationEdit.setEditTile("Color Saturation for color correction (between 0 and 500)");

            zoomRatioEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_hdr_settings_item_7);
            zoomRatioEdit.setEditTile("Zoom Ratio");

            lowLightEnableCheckBox = (CheckBox) root.findViewById(R.id.mopho_lowlight_tuning_enable);
            // The enable box writes the static CameraConfig.enabled the moment it is toggled, not
            // on OK, so Cancel does not undo it. In LOWLIGHT mode, applySettings writes values
            // only while it is true.
            lowLightEnableCheckBox.setChecked(CameraConfig.enabled);
            lowLightEnableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.info("HTN", "BuildConfig Debug: false");
                    CameraConfig.enabled = isChecked;
                }
            });

            blurCorrectionEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_blurCorrectionLevel);
            blurCorrectionEdit.setEditTile("BlurCorrectionLevel (0(off) ~ 7 )");
            blurCorrectionEdit.setRange(0, 7);

            lumaNoiseEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_lumaNoiseReductionLevel);
            lumaNoiseEdit.setEditTile("lumaNoiseReductionLevel (0 (off) ~ 7)");
            lumaNoiseEdit.setRange(0, 7);

            chromaNoiseEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_chromaNoiseReductionLevel);
            chromaNoiseEdit.setEditTile("ChromaNoiseReductionLevel (0 (off) ~ 7)");
            chromaNoiseEdit.setRange(0, 7);

            sharpnessEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_sharpnessEnhanceLevel);
            sharpnessEdit.setEditTile("SharpnessEnhanceLevel 0(off) ~ 10000");
            sharpnessEdit.setRange(0, 10000);

            saturationEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_saturationLevel);
            saturationEdit.setEditTile("SaturationLevel (0~ 4096)");
            saturationEdit.setRange(0, 4096);

            gainEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_gainLevel);
            gainEdit.setEditTile("GainLevel (0(off) ~ 1000)");
            gainEdit.setRange(0, 1000);

            gammaEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_gammaLevel);
            gammaEdit.setEditTile("GammaLevel (0 ~ 1000)");
            gammaEdit.setRange(0, 1000);

            contrastEdit = (NumericaInputEdit) root.findViewById(R.id.morpho_lowlight_settings_item_contrastLevel);
            contrastEdit.setEditTile("ContrastLevel (0(off) ~ 2000)");
            contrastEdit.setRange(0, 2000);

            // Fills the controls before the dialog is created, so the first show already displays
            // current values.
            populateControls();

            // Visibility is set only here, at build time. That is enough because mode never
            // changes after the constructor and the dialog is reused.
            switch (mode) {
                case HDR: morphoLowlightTuningLayout.setVisibility(View.GONE);break;
                case LOWLIGHT : generalSettingsLayout.setVisibility(View.GONE);
                    hdrTuningLayout.setVisibility(View.GONE);
                    morphoHdrTuningLayout.setVisibility(View.GONE);
                    break;
            }
            dialog = builder.create();
            // A back press or an outside touch cancels without applying. Clearing dialogShowing
            // lets showDialog open the dialog again later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialogShowing) {
                        dialogShowing = false;
                        TuningSettingsPresenter.this.dialog.dismiss();
                    }
                }
            });
        } else {
            // already created, just need to update the values
            populateControls();
        }
    }

    private void populateControls() {
        Logger.noOpLog("HTN", "populateControls");
        // Copies the holder's ShotParameters into the fields, one getter per field. applySettings
        // writes with the same pairing; if either list changes, the other must change with it, or
        // values shift between fields on each round trip.
        if (mode == TuningMode.HDR) {
            // With no holder, or one not yet initialized, there is nothing to show, so the HDR
            // fields are zeroed instead.
            if (hdrController == null || !hdrController.isInitialized()) {
                clearControls();
                return;
            }
            ShotParameters sc = hdrController.getStorageClass();
            saveImagesCheckBox.setSelected(sc.isActive());
            evDeltaEdit.setValue(sc.getScale());
            isoGateEdit.setValue(sc.getPreviewWidth());
            widthBorderEdit.setValue(sc.getPreviewHeight());
            heightBorderEdit.setValue(sc.getPictureWidth());
            overExposedThresholdEdit.setValue(sc.getPictureHeight());
            overExposedRateEdit.setValue(sc.getVideoWidth());
            underExposedThresholdEdit.setValue(sc.getVideoHeight());
            underExposedRateEdit.setValue(sc.getThumbWidth());
            ghostDetectionEdit.setValue(sc.getThumbHeight());
            ghostRemovalEdit.setValue(sc.getMinZoom());
            validRectEdit.setValue(sc.getMaxZoom());
            ghostRateEdit.setValue(sc.getMinExposure());
            colorContrastEdit.setValue(sc.getMaxExposure());
            colorSaturationEdit.setValue(sc.getJpegQuality());
            zoomRatioEdit.setValue(sc.getZoomRatio());
        }
        // LOWLIGHT mode reads the static CameraConfig values whether or not CameraConfig.enabled
        // is set.
        if (mode == TuningMode.LOWLIGHT) {
            blurCorrectionEdit.setValue(CameraConfig.minBurst);
            lumaNoiseEdit.setValue(CameraConfig.burstSize);
            chromaNoiseEdit.setValue(CameraConfig.retryLimit);
            sharpnessEdit.setValue(CameraConfig.shutterDelayMs);
            saturationEdit.setValue(CameraConfig.focusTimeoutMs);
            gainEdit.setValue(CameraConfig.zoomStepMs);
            gammaEdit.setValue(CameraConfig.pollIntervalMs);
            contrastEdit.setValue(CameraConfig.offsetValue);
       }
    }

    /**
     * Resets only the HDR checkbox and HDR fields to zero; the low-light fields are left as they
     * are. Only the HDR branch of populateControls calls it.
     */
    private void clearControls() {
        saveImagesCheckBox.setSelected(false);
        evDeltaEdit.setValue(0);
        isoGateEdit.setValue(0);
        widthBorderEdit.setValue(0);
        heightBorderEdit.setValue(0);
        overExposedThresholdEdit.setValue(0);
        overExposedRateEdit.setValue(0);
        underExposedThresholdEdit.setValue(0);
        underExposedRateEdit.setValue(0);
        ghostDetectionEdit.setValue(0);
        ghostRemovalEdit.setValue(0);
        validRectEdit.setValue(0);
        ghostRateEdit.setValue(0);
        colorContrastEdit.setValue(0);
        colorSaturationEdit.setValue(0);
        zoomRatioEdit.setValue(0);
    }

    /**
     * Returns true only when something was written. In LOWLIGHT mode with CameraConfig.enabled
     * set, it writes eight static values. In HDR mode with a holder, it stores a new
     * ShotParameters if the holder accepts it. Example: LOWLIGHT with the enable box cleared
     * matches neither branch, so it returns false and closeDialog shows Invalid Settings.
     */
    private boolean applySettings() {
        boolean applied = true;

        if (CameraConfig.enabled && mode == TuningMode.LOWLIGHT) {
            // Each value is stored as soon as it is read; nothing here checks it beyond what the
            // edit field itself enforces.
            CameraConfig.minBurst  = blurCorrectionEdit.getIntValue();
            CameraConfig.burstSize = lumaNoiseEdit.getIntValue();
            CameraConfig.retryLimit = chromaNoiseEdit.getIntValue();
            CameraConfig.shutterDelayMs = sharpnessEdit.getIntValue();
            CameraConfig.focusTimeoutMs = saturationEdit.getIntValue();
            CameraConfig.zoomStepMs = gainEdit.getIntValue();
            CameraConfig.pollIntervalMs = gammaEdit.getIntValue();
            CameraConfig.offsetValue = contrastEdit.getIntValue();
            Toast.makeText(context, "Low light tuning parameters has been set",
                    Toast.LENGTH_LONG).show();
        } else if (hdrController != null && mode ==  TuningMode.HDR) {
            // A new object is filled from every field, so isSupported judges the complete set of
            // values rather than one changed value.
            ShotParameters sc = new ShotParameters();
            sc.setActive(saveImagesCheckBox.isSelected());
            // evDelta and zoom ratio are read as doubles; every other field is read as an int.
            sc.setScale(evDeltaEdit.getDoubleValue());
            sc.setPreviewWidth(isoGateEdit.getIntValue());
            sc.setPreviewHeight(widthBorderEdit.getIntValue());
            sc.setPictureWidth(heightBorderEdit.getIntValue());
            sc.setPictureHeight(overExposedThresholdEdit.getIntValue());
            sc.setVideoWidth(overExposedRateEdit.getIntValue());
            sc.setVideoHeight(underExposedThresholdEdit.getIntValue());
            sc.setThumbWidth(underExposedRateEdit.getIntValue());
            sc.setThumbHeight(ghostDetectionEdit.getIntValue());
            sc.setMinZoom(ghostRemovalEdit.getIntValue());
            sc.setMaxZoom(validRectEdit.getIntValue());
            sc.setMinExposure(ghostRateEdit.getIntValue());
            sc.setMaxExposure(colorContrastEdit.getIntValue());
            sc.setJpegQuality(colorSaturationEdit.getIntValue());
            sc.setZoomRatio(zoomRatioEdit.getDoubleValue());
            // On rejection the holder keeps its previous parameters, and the next show reloads
            // those into the fields.
            if (hdrController.isSupported(sc)) {
                hdrController.setStorageClass(sc);
            } else {
                applied = false;
            }
        } else {
            applied = false;
        }
        return applied;
    }
}
