/*
 * Shows the first-run introduction as a carousel of pages: an intro with a skip button, a hardware
 * page, a geolocation opt-in, an SD card opt-in only when a mounted removable volume is found, and
 * a camera settings summary. Checkbox choices are written straight to the app's preferences.
 * finishWithResult later reads them back and copies them, together with a launch number of 2, into
 * the settings coordinator before finishing. The coordinator and the permission controller come in
 * statically through setHandlers. A location denial unticks the geolocation box, and while the SD
 * page exists a media receiver keeps its checkbox in step with mount events.
 */
package com.garrobex.camera.ui.coordination;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.DisplayState;
import com.garrobex.camera.application.model.IntOption;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.processing.PermissionController;
import com.garrobex.camera.ui.presenters.FirstUsageCameraSettingsView;
import com.garrobex.camera.ui.presenters.FirstUsageTextButton;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import java.io.File;

public class FirstUsageActivity extends Activity implements PermissionController.PermissionListener {
    /**
     * Static so that setHandlers can set them before any instance exists. usageEventHub is cleared
     * in onDestroy, so a later instance listens for permissions only if setHandlers runs again.
     */
    private static CameraSettingsCoordinator settingsBinder;
    private static PermissionController   usageEventHub;

    /**
     * The current live instance, set in onCreate and cleared in onDestroy; null when none is
     * running.
     */
    private static FirstUsageActivity instance;
    private ViewCarousel carousel;
    private CameraApplication app;
    private BroadcastReceiver mediaReceiver;
    private boolean hasExternalSd = false;
    /**
     * Makes the SD-check state a single write for each activity instance.
     */
    private boolean sdCheckRecorded = false;
    private CheckBox geoCheckBox;
    private CheckBox sdCheckBox;
    /**
     * Carousel position of the SD page, which is 3 when present because it follows the intro,
     * hardware and geolocation pages; -1 otherwise.
     */
    private int sdSlideIndex = -1;
    private int finishResult = -1;

    public static FirstUsageActivity getInstance() {
        return (instance);
    }
    
    static void setHandlers(CameraSettingsCoordinator settingsBinder, PermissionController usageEventHub) {
        FirstUsageActivity.settingsBinder = settingsBinder;
        FirstUsageActivity.usageEventHub= usageEventHub;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Decided once at creation. The SD page is added or left out on this value and is not
        // added later if a card appears.
        hasExternalSd = hasRemovableStorage();
        app = (CameraApplication) getApplication();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }

        setContentView(R.layout.first_usage_carousel);

        carousel = (ViewCarousel)findViewById(R.id.carousel_intro);
        ArrayAdapter<View> adapter = new ArrayAdapter<View>(this, 0);

        View introPage = getLayoutInflater().inflate(R.layout.first_usage_slide_app_intro, null);
        FirstUsageTextButton introSkipButton = (FirstUsageTextButton) introPage.findViewById(R.id.intro_skip_button);
        introSkipButton.setButtonText(R.string.first_usage_intro_skip);
        introSkipButton.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(Activity.RESULT_FIRST_USER);
            }
        });
        adapter.add(introPage);
        LinearLayout infoPage = (LinearLayout) getLayoutInflater().inflate(R.layout.first_usage_slide_hardware, null);

        // The hardware page gets its own image and text only on devices this check accepts;
        // elsewhere the layout's defaults stay. The text depends on whether the device runs
        // Marshmallow or later.
        if (DeviceUtils.isPrivOrMercuryDevice()) {
            ImageView hardwareImage = (ImageView) infoPage.findViewById(R.id.hardware_image);
            hardwareImage.setImageResource(R.drawable.hardware_info);

            TextView textView = (TextView) infoPage.findViewById(R.id.hardware_description);

            if (DeviceUtils.isMarshmallowOrLater()) {
                textView.setText(R.string.first_usage_photo_info);
            } else {
                textView.setText(R.string.first_usage_photo_info_no_manual);
            }
        }

        adapter.add(infoPage);

        LinearLayout geoPage = (LinearLayout) getLayoutInflater().inflate(R.layout.first_usage_slide_geo_sd, null);
        geoCheckBox = (CheckBox)geoPage.findViewById(R.id.intro_enable_checkbox);
        // The box starts from the stored preference and each toggle is saved at once, so leaving
        // the intro early keeps whatever was chosen.
        geoCheckBox.setChecked(isGeolocationEnabled());
        geoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveGeolocation(isChecked);
            }
        });
        adapter.add(geoPage);

        if (hasExternalSd) {
            // Reuses the geolocation layout, swapping the image, header, content and checkbox text
            // for the SD card.
            LinearLayout sdCardPage = (LinearLayout) getLayoutInflater().inflate(R.layout.first_usage_slide_geo_sd, null);
            ((ImageView) sdCardPage.findViewById(R.id.firstusage_slide3_image)).setImageResource(R.drawable.ic_sd_card);
            ((TextView) sdCardPage.findViewById(R.id.firstusage_slide3_header)).setText(R.string.first_usage_sd_header);
            ((TextView) sdCardPage.findViewById(R.id.firstusage_slide3_content)).setText(R.string.first_usage_sd_content);
            sdCheckBox = (CheckBox)sdCardPage.findViewById(R.id.intro_enable_checkbox);
            sdCheckBox.setText(R.string.first_usage_enable_sd);
            sdCheckBox.setChecked(isSdCardEnabled());
            sdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    saveSdCard(isChecked);
                }
            });
            adapter.add(sdCardPage);
            // The receiver is registered only together with the SD page, since it drives
            // sdCheckBox; onDestroy unregisters it.
            registerMediaReceiver();
            sdSlideIndex = 3;
        }

        FirstUsageCameraSettingsView summaryPage = new FirstUsageCameraSettingsView(this);
        summaryPage.setCoordinator(settingsBinder);

        adapter.add(summaryPage);

        carousel.setAdapter(adapter);
        carousel.setOverlayOptions(15);

        TextView completeButton = (TextView)carousel.findViewById(R.id.slidesOverlayButtonOkGotIt);

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(Activity.RESULT_FIRST_USER);
            }
        });
        carousel.addListener(new ViewCarousel.CarouselListener() {
            private int lastSelectedPage = -1;

            @Override
            public void onPageSelected(int page) {
            }

            @Override
            public void onScrolled(int fromPage, float offset, int offsetPixels) {
                // Acts only when a scroll comes to rest, at offset 0.
                if (offset == 0) {
                    // Settling on the SD page records, once, that it was displayed.
                    if (hasExternalSd && (fromPage == sdSlideIndex)) {
                        saveSdCheckState(true);
                    }

                    // A second settle on the last page finishes the intro
                    if ((fromPage == (carousel.getPageCount() - 1)) && (fromPage == lastSelectedPage)) {
                        finishWithResult(Activity.RESULT_FIRST_USER);
                    }

                    // Remembered after the checks, so the last-page test compares against the
                    // previous settle. For example, with five pages a first settle on page 4 only
                    // stores it, and a second settle there finishes.
                    lastSelectedPage = fromPage;
                }
            }

            @Override
            public void onScrollStateChanged(int state) {
            }

            @Override
            public void onOverlayUpdated(int alpha) {
            }
        });
        // Registers for permission changes so that onPermissionChanged can untick geolocation.
        if( usageEventHub != null ) {
            usageEventHub.addListener((PermissionController.PermissionListener)this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( usageEventHub != null ) {
            usageEventHub.removeListener(this);
            usageEventHub = null;
        }

        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        instance = null;
    }

    private void finishWithResult(int result) {
        // Reads back the preferences the pages wrote, with defaults where unset, and applies them
        // to the coordinator's settings. The launch number is set to 2 on every finish, and
        // ADVANCED_MODE feeds both the advanced and the pro mode settings. Without a coordinator,
        // only the result is set and the activity finishes.
        finishResult = result;

        int defaultMode = app.getPreferences().getInt("ADVANCED_MODE", CameraMode.getDefault().getValue());
        Integer geolocationValue = app.getPreferences().getInt("GEOLOCATION", ToggleMode.OFF.getValue());
        Integer sdCardValue = app.getPreferences().getInt("SDCARD", ToggleMode.OFF.getValue());
        Integer displayStateValue = app.getPreferences().getInt("SDCK", DisplayState.getDefault().getValue());

        if (settingsBinder != null) {
            settingsBinder.getLaunchNumberSetting().setSelectedValue(new IntOption(2));

            settingsBinder.getAdvancedModeSetting().setSelectedValue(CameraMode.fromValue(defaultMode));
            settingsBinder.getProModeSetting().setSelectedValue(CameraMode.fromValue(defaultMode));
            settingsBinder.getGeolocationSetting().setSelectedValue(ToggleMode.fromValue(geolocationValue));
            settingsBinder.getSdcardSetting().setSelectedValue(ToggleMode.fromValue(sdCardValue));
            settingsBinder.getSdckSetting().setSelectedValue(DisplayState.fromValue(displayStateValue));

        }

        setResult(finishResult);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Stores the settings and sets RESULT_FIRST_USER before the default back handling runs.
        finishWithResult(Activity.RESULT_FIRST_USER);
        super.onBackPressed();
    }

    private boolean isGeolocationEnabled() {
        // A missing preference counts as off.
        return ToggleMode.isOn(ToggleMode.fromValue(app.getPreferences().getInt("GEOLOCATION",
                ToggleMode.OFF.getValue())));
    }

    private boolean isSdCardEnabled() {
        return ToggleMode.isOn(ToggleMode.fromValue(app.getPreferences().getInt("SDCARD",
                ToggleMode.OFF.getValue())));
    }

    private void saveGeolocation(boolean enabled) {
        SharedPreferences.Editor editor = app.getPreferences().edit();

        editor.putInt("GEOLOCATION", enabled ?
                ToggleMode.ON.getValue() : ToggleMode.OFF.getValue());
        editor.apply();
    }

    private void saveSdCard(boolean enabled) {
        SharedPreferences.Editor editor = app.getPreferences().edit();

        editor.putInt("SDCARD", enabled ?
                ToggleMode.ON.getValue() : ToggleMode.OFF.getValue());
        editor.apply();
    }

    private void saveSdCheckState(boolean enabled) {
        // Only the first call on each instance writes; later calls, with either value, do nothing.
        if (!sdCheckRecorded) {
            DisplayState state = enabled ? DisplayState.STATE_DISPLAYED : DisplayState.STATE_NOT_DISPLAYED;
            SharedPreferences.Editor editor = app.getPreferences().edit();

            editor.putInt("SDCK", state.getValue());
            editor.apply();
            sdCheckRecorded = true;
        }
    }

    private boolean hasRemovableStorage() {
        boolean removable = false;

        // Walks the app's external file directories in order and stops at the first removable one;
        // the answer is whether that volume is mounted. Null or empty entries are skipped, and
        // with no removable volume the answer is false.
        for (File location : getExternalFilesDirs(null)) {
            if (location != null) {
                String path = location.getPath();

                if (path != null && path.length() > 0) {
                    File storageVolume = new File(path);

                    if (Environment.isExternalStorageRemovable(storageVolume)) {
                        removable = Environment.getExternalStorageState(new File(path)).equals(Environment.MEDIA_MOUNTED);
                        break;
                    }
                }
            }
        }

        return (removable);
    }

    @Override
    public void onEssentialDenied() {
       
    }

    @Override
    public void onPermissionChanged(PermissionController.Category category, boolean granted) {
        // Only a location denial acts. Unticking the box also fires its change listener, which
        // saves geolocation as off. Grants leave the box as it is.
        if (category == PermissionController.Category.LOCATION) {
            if (!granted) {
                geoCheckBox.setChecked(false);
            }
        }
    }

    private void registerMediaReceiver() {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mounted enables the SD box; each of the other filtered actions (removed, shared,
                // unmounted, eject) disables it.
                updateSdCheckBox(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);

        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file-scheme URI for the volume, so the filter needs this data
        // scheme to match them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
    }

    /**
     * Disabling also unticks and dims the box and saves SD as off directly; when the box was
     * ticked, the uncheck also fires its listener, which saves the same value.
     */
    private void updateSdCheckBox(boolean available) {
        sdCheckBox.setEnabled(available);

        if (available) {
            sdCheckBox.setAlpha(1);
        } else {
            sdCheckBox.setChecked(false);
            saveSdCard(false);
            sdCheckBox.setAlpha(0.4f);
        }
    }
}
