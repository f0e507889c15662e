/*
 * Builds and shows a debug dialog with checkboxes for settings dumping, frame analysis and an
 * artificial horizon, buttons that open HDR and low-light tuning dialogs, and a JPEG encoder
 * selector. The dialog is built on the first showDialog and reused afterwards, and dialogShowing
 * stops a repeated trigger from opening it again. Each checkbox change is broadcast to every
 * registered BackDoorListener. When a coordinator is present, its loaded-settings callback resyncs
 * the dump and horizon checkboxes from the debug snapshot.
 */
package com.garrobex.camera.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.controllers.BackdoorKeyDetector;
import com.garrobex.camera.ui.settings.ModeSnapshot;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * ListenerRegistry supplies the listeners collection that the checkbox callbacks iterate.
 */
public class BackDoorPresenter
        extends ListenerRegistry<BackDoorPresenter.BackDoorListener>
        implements BackdoorKeyDetector.BackdoorListener,
        CameraSettingsCoordinator.SettingsLoadedCallback {

    private Context context;
    private CheckBox dumpSettingsCheckbox;
    private CheckBox frameAnalysisCheckbox;
    private CheckBox artificialHorizonCheckbox;
    private Button hdrTuningButton;
    private Button lowLightTuningButton;
    private AlertDialog dialog;
    /**
     * Set before the dialog is built or shown. Every close path (Close button, cancel and both
     * tuning buttons) clears it through dismissDialog.
     */
    private boolean dialogShowing;
    private CameraSettingsCoordinator coordinator;
    private JpegEncoderSelection jpegEncoderSelection;
    private TuningSettingsPresenter hdrTuning;
    private TuningSettingsPresenter lowLightTuning;

    public BackDoorPresenter(Context context) {
        this.context = context;
    }

    public interface BackDoorListener {
        void onDumpSettingsChanged(boolean     isSelected);
        void onFrameAnalysisChanged(boolean    isSelected);
        void onArtificialHorizonChanged(boolean isSelected);
    }

    /**
     * The dialog is built only on the first call; later calls show the same instance.
     */
    public void showDialog() {
        dialogShowing = true;
        createDialog();
        dialog.show();
    }

    /**
     * Works even if no dialog has been built yet, and the flag is cleared either way.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialogShowing = false;
    }

    /**
     * Triggers that arrive while the dialog is open are only logged.
     */
    @Override
    public void onBackdoorTriggered() {
        if (dialogShowing) {
            CameraLog.log("BKD", "dialog already showing");
            return;
        }

        showDialog();
    }

    /**
     * Runs its body once. Later calls reuse the dialog, so the coordinator wiring below happens
     * only if a coordinator is set before the first build.
     */
    private void createDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, 5);

            builder.setTitle("Back Door");
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismissDialog();
                }
            });

            LayoutInflater factory = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the dialog builder hosts the view.
            View boxView = factory.inflate(R.layout.back_door_ui, null);
            builder.setView(boxView);

            TextView backDoorDumpSettingsLabel =
                    (TextView) boxView.findViewById(R.id.back_door_dump_settings_title);
            backDoorDumpSettingsLabel.setText(R.string.back_door_dump_settings_title);

            dumpSettingsCheckbox = (CheckBox)boxView.findViewById(R.id.back_door_dump_settings_checkbox);
            dumpSettingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Null entries in the registry are skipped.
                    for (BackDoorListener listener : listeners) {
                        if (listener != null) listener.onDumpSettingsChanged(isChecked);
                    }
                }
            });

            jpegEncoderSelection = (JpegEncoderSelection) boxView.findViewById(R.id.jpeg_encoder_selection);
            hdrTuningButton = (Button) boxView.findViewById(R.id.back_door_hdr_tuning_button);
            hdrTuningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a tuning presenter the button does nothing and this dialog stays
                    // open. Otherwise this dialog closes first, so only one of the two is shown.
                    if (hdrTuning == null) {
                        return;
                    }
                    dismissDialog();
                    hdrTuning.showDialog();
                }
            });

            lowLightTuningButton = (Button) boxView.findViewById(R.id.back_door_low_light_tuning_button);
            lowLightTuningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lowLightTuning == null) {
                        return;
                    }
                    dismissDialog();
                    lowLightTuning.showDialog();
                }
            });

            frameAnalysisCheckbox = (CheckBox)boxView.findViewById(R.id.frame_analysis_checkbox);
            frameAnalysisCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (BackDoorListener listener : listeners) {
                        if (listener != null) listener.onFrameAnalysisChanged(isChecked);
                    }
                }
            });

            artificialHorizonCheckbox = (CheckBox)boxView.findViewById(R.id.artificial_horizon_checkbox);
            artificialHorizonCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (BackDoorListener listener : listeners) {
                        if (listener != null) {
                            listener.onArtificialHorizonChanged(isChecked);
                        }
                    }
                }
            });

            // Registers for onLoaded and syncs the checkboxes now if settings are already enabled;
            // otherwise the sync waits for onLoaded.
            if (coordinator != null) {
                jpegEncoderSelection.setModel((SettingModel) coordinator.getJpegEncoderSetting());
                jpegEncoderSelection.setItemSelectedListener((SelectList.OnItemSelectedListener) coordinator.getJpegEncoderSetting());
                coordinator.addListener(this);
                if (coordinator.isEnabled()) {
                    syncCheckboxes();
                }
            }

            dialog = builder.create();
            // Back or outside-touch cancellation also resets dialogShowing.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissDialog();
                }
            });
        }
    }

    @Override
    public void onLoaded() {
        syncCheckboxes();
    }

    /**
     * Mode A drives the dump checkbox and mode C the horizon checkbox; frame analysis is not
     * synced. setChecked fires the change listeners when the state changes, so a sync also
     * notifies every BackDoorListener.
     */
    private void syncCheckboxes() {
        if (coordinator != null) {
            ModeSnapshot snapshot = coordinator.getDebugSettings();
            if (snapshot != null) {
                dumpSettingsCheckbox.setChecked(snapshot.getModeA() == ToggleMode.ON);
                artificialHorizonCheckbox.setChecked(snapshot.getModeC() == ToggleMode.ON);
            }
        }
    }

    /**
     * Closes each tuning dialog that exists, passing false.
     */
    public void disableTuningButtons() {
        if (hdrTuning != null) {
            hdrTuning.closeDialog(false);
        }
        if (lowLightTuning != null) {
            lowLightTuning.closeDialog(false);
        }
    }
}
