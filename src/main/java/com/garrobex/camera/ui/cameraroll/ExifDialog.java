/*
 * Dialog that shows EXIF details for one LocalData item in a photo, video or panorama layout.
 * bindData reads the values from the item's ExifData into fields. A show method then swaps in its
 * layout, and the fill methods write those values into whichever TextViews that layout has.
 * bindData must run before any fill method, because fileName and sExifData are used without a null
 * check. The last bound item, its ExifData and the size text are static, so they are shared by
 * every instance.
 */
package com.garrobex.camera.ui.cameraroll;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.exif.ExifData;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shows EXIF details for one LocalData item. The static fields hold the last bound data, and the
 * fill and show methods work on this dialog.
 */
public class ExifDialog extends Dialog {
    /**
     * Raw values from ExifData, set by bindData; for most of them a null value leaves the matching
     * TextView as the layout defined it.
     */
    private Object iso;
    private Object focalLength;
    private Object aperture;
    private Object whiteBalance;
    private Object exposureTime;
    private Object customRendered;
    private Object dateCreated;
    private Object imageWidth;
    private Object imageHeight;
    private Object make;
    private Object path;
    private Object sizeBytes;
    private Object model;
    private Context context;
    private Object videoDuration;
    private Object fileName;
    /**
     * Most recent formatted file size in MB; it is static, so every instance shares it.
     */
    private static String sFileSizeText;

    private static ExifData sExifData;
    /**
     * Always this dialog; the fill and show methods find their views through it.
     */
    private Dialog sharedDialog;
    private static LocalData sData;

    /**
     * The panorama layout is the starting content; a show method may replace it.
     */
    public ExifDialog(Context ctx) {
        super(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);
        setContentView(R.layout.exif_panorama_dialog);
        context = ctx;
        // The dialog that this instance's fill and show methods target.
        sharedDialog = this;
    }

    /**
     * Creates a preview holder from the item and reads every value from it; if the context or the
     * data is null, nothing is read and the previous values stay.
     */
    public void bindData(LocalData data) {
        sData = data;
        if (context != null && sData != null) {
            sExifData = sData.createPreviewHolder(context);
            iso = sExifData.getValue(108);
            focalLength = sExifData.getValue(103);
            aperture = sExifData.getValue(105);
            whiteBalance = sExifData.getValue(104);
            exposureTime = sExifData.getValue(107);
            customRendered = sExifData.getValue(109);
            dateCreated = sExifData.getValue(3);
            imageWidth = sExifData.getValue(5);
            imageHeight = sExifData.getValue(6);
            make = sExifData.getValue(100);
            path = sExifData.getValue(200);
            sizeBytes = sExifData.getValue(10);
            model = sExifData.getValue(101);
            videoDuration = sExifData.getValue(8);

            // The path value is cut after its last slash, so /a/b/img.jpg gives img.jpg; a path
            // without a slash is kept whole, because lastIndexOf returns -1.
            String fullPath = sExifData.getValue(200).toString();
            fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OK button, if the current layout has one, cancels the dialog.
        Button dialogButton = (Button) sharedDialog.findViewById(R.id.dialogButtonOK);
        if (dialogButton != null) {
            dialogButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharedDialog.cancel();
                }
            });
        }
    }

    /**
     * Writes the file name, date, resolution, make, path, size and model; any view missing from
     * the current layout is skipped.
     */
    public void fillGeneralFields() {
        TextView fileNameTextView = (TextView) sharedDialog.findViewById(R.id.exif_filename);
        if (fileNameTextView != null) {
            fileNameTextView.setText(fileName.toString());
        }

        TextView dateCreatedText = (TextView) sharedDialog.findViewById(R.id.EXIF_DATE_CREATED);
        if (dateCreatedText != null && dateCreated != null) {
            dateCreatedText.setText(dateCreated.toString());
        }

        TextView imageResolutionText = (TextView) sharedDialog.
                findViewById(R.id.EXIF_IMAGE_RESOLUTION);
        if (imageResolutionText != null) {
            // A missing width or height shows as n/a, for example 4000 x n/a.
            String imageWidthText = (imageWidth != null ? imageWidth.toString() : "n/a");
            String imageHeightText = (imageHeight != null ? imageHeight.toString() : "n/a");
            imageResolutionText.setText(imageWidthText + " x " + imageHeightText);
        }

        TextView makeText = (TextView) sharedDialog.findViewById(R.id.EXIF_MAKE);
        if (makeText != null && make != null) {
            makeText.setText(make.toString());
        }

        TextView imagePathText = (TextView) sharedDialog.findViewById(R.id.EXIF_PATH);
        if (imagePathText != null && path != null) {
            imagePathText.setText(path.toString());
        }

        TextView imageSizeText = (TextView) sharedDialog.findViewById(R.id.EXIF_IMAGE_SIZE);
        if (imageSizeText != null && sizeBytes != null) {
            // Bytes are divided by 1048576 to get MiB, rounded half up to one decimal and stripped
            // of trailing zeros: 3670016 bytes gives 3.5, and 2097152 bytes gives 2.0, shown as 2.
            Double fileBytes = ((Number) sizeBytes).doubleValue();
            Double fileMbBytes = fileBytes / 1048576;
            BigDecimal bigDecimalSize = new BigDecimal(fileMbBytes.toString());
            bigDecimalSize = bigDecimalSize.setScale(1, RoundingMode.HALF_UP);
            sFileSizeText = bigDecimalSize.stripTrailingZeros().toPlainString();
            imageSizeText.setText(sFileSizeText + context.getResources().getString(R.string.exif_mb));
        }

        TextView modelText = (TextView) sharedDialog.findViewById(R.id.EXIF_MODEL);
        if (modelText != null && model != null) {
            modelText.setText(model.toString());
        }
    }

    public void fillCaptureFields() {
        TextView isoText = (TextView) sharedDialog.findViewById(R.id.EXIF_ISO);
        if (isoText != null && iso != null) {
            isoText.setText(iso.toString());
        }

        TextView focalLengthText = (TextView) sharedDialog.findViewById(R.id.EXIF_FOCAL_LENGTH);
        if (focalLengthText != null && focalLength != null) {
            focalLengthText.setText(focalLength.toString() + context.getResources().
                    getString(R.string.exif_mm));
        }

        TextView apertureText = (TextView) sharedDialog.findViewById(R.id.EXIF_APERTURE);
        if (apertureText != null && aperture != null) {
            apertureText.setText("f/" + aperture.toString());
        }

        TextView whiteBalanceText = (TextView) sharedDialog.findViewById(R.id.EXIF_WHITE_BALANCE);
        if (whiteBalanceText != null && whiteBalance != null) {
            // A white balance whose text is 0 shows as auto; any other value shows as manual.
            whiteBalanceText.setText(whiteBalance.toString().equals("0") ?
                    R.string.wb_auto : R.string.wb_manual);
        }

        TextView exposureTimeText = (TextView) sharedDialog.findViewById(R.id.EXIF_EXPOSURE_TIME);
        if (exposureTimeText != null && exposureTime != null) {
            exposureTimeText.setText(exposureTime.toString());
        }

        TextView flashText = (TextView) sharedDialog.findViewById(R.id.EXIF_FLASH);
        if (flashText != null) {
            // Flash is read straight from sExifData, and the text is set only when the flag is
            // set; otherwise the layout's own text stays.
            ExifData.ExifFlag flashOn = (ExifData.ExifFlag) sExifData.getValue(102);
            if (flashOn != null && flashOn.isSet()) {
                flashText.setText(R.string.flash_yes);
            }
        }

        TextView customRenderedText = (TextView) sharedDialog.
                findViewById(R.id.EXIF_CUSTOM_RENDERED);
        if (customRenderedText != null) {
            if (customRendered != null) {
                // Values 1, 2 and 3 map to low light, HDR and panorama, any other value shows as
                // unknown, and a missing value shows as normal.
                switch (customRendered.toString()) {
                    case "1":
                        customRenderedText.setText(R.string.cr_low_light);
                        break;
                    case "2":
                        customRenderedText.setText(R.string.cr_hdr);
                        break;
                    case "3":
                        customRenderedText.setText(R.string.cr_panorama);
                        break;
                    default:
                        customRenderedText.setText(R.string.unknown);
                        break;
                }
            } else {
                customRenderedText.setText(R.string.cr_normal);
            }
        }
    }

    /**
     * Switches to the photo layout, then fills the capture fields and the general fields.
     */
    public void showPhotoLayout() {
        sharedDialog.setContentView(R.layout.exif_dialog);
        if (sharedDialog != null) {
            fillCaptureFields();
            fillGeneralFields();
        }
    }

    /**
     * Switches to the video layout, fills the general fields and sets the rendered-mode text to
     * video mode.
     */
    public void showVideoLayout() {
        if (sharedDialog != null) {
            // Video duration is written only when a value was bound.
            sharedDialog.setContentView(R.layout.exif_video_dialog);
            fillGeneralFields();

            TextView customRenderedText = (TextView) sharedDialog.
                    findViewById(R.id.EXIF_CUSTOM_RENDERED);
            if (customRenderedText != null) {
                customRenderedText.setText(R.string.video_mode);
            }

            TextView videoDurationText = (TextView) sharedDialog.
                    findViewById(R.id.EXIF_VIDEO_DURATION);
            if (videoDurationText != null && videoDuration != null) {
                videoDurationText.setText(videoDuration.toString());
            }
        }
    }

    /**
     * Switches to the panorama layout, which gets only the general fields.
     */
    public void showPanoramaLayout() {
        if (sharedDialog != null) {
            sharedDialog.setContentView(R.layout.exif_panorama_dialog);
            fillGeneralFields();
        }
    }
}
