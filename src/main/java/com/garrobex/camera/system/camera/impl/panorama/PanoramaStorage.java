/*
 * Lays out the folders for one panorama session under DCIM/Panorama on external storage and saves
 * the session's input stills, a preview image and a parameter text file there. init must run
 * first: it stores the ContentResolver, fixes the session timestamp and creates the folders, and
 * every later path is built from that same timestamp. Each JPEG saved through saveJpegFile or
 * savePreviewBitmap is registered with the media store once it has been written.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.jalravik.core.MorphoPanoramaGP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

public class PanoramaStorage {

    private ContentResolver resolver;
    /**
     * Root, input, preview and still folders are set by createDirectories and stay null until init
     * runs.
     */
    private String rootDir;
    private String inputDir;
    private String previewDir;
    private String stillDir;
    /**
     * Fixed once per init, so every file of one session shares it; calling init again starts a new
     * set of session folders.
     */
    private String timestamp;

    public void init(final ContentResolver resolver) {
        // Stored before the folders exist; a null resolver is allowed and only turns off media
        // store registration.
        this.resolver = resolver;
        timestamp = createTimestamp();
        createDirectories();
    }

    /**
     * Fields are zero padded to a fixed width, so different times never produce the same string.
     * For example, month 1 then day 12 append "0112", and month 11 then day 2 append "1102".
     */
    private String createTimestamp() {
        Calendar calendar = Calendar.getInstance();
        StringBuffer timestamp = new StringBuffer();
        // Calendar.MONTH counts from 0, hence the +1; for example, the third month is written as
        // 03.
        timestamp.append(calendar.get(Calendar.YEAR))
            .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1))
            .append(String.format(Locale.US, "%02d", calendar.get(Calendar.DATE)))
            .append('_').append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
            .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))
            .append(String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)))
            .append(String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)));
        return timestamp.toString();
    }

    private void createDirectories() {
        final String dataPath = Environment.getExternalStorageDirectory().getPath();
        rootDir = dataPath + "/DCIM/Panorama";
        inputDir = rootDir + "/input";
        File inputDirFile = new File(inputDir);
        // mkdirs creates any missing parent folders; a failure is only logged, so later writes
        // into the folder may fail.
        if (!inputDirFile.exists() && !inputDirFile.mkdirs()) {
            CameraLog.logWarning("", inputDir + " not created");
        }
        // Each session gets input/<timestamp>/preview_img and input/<timestamp>/still_img under
        // the root.
        previewDir = String.format("%s/%s/%s", inputDir, timestamp, "preview_img");
        File previewDirFile = new File(previewDir);
        if (!previewDirFile.exists() && !previewDirFile.mkdirs()) {
            CameraLog.logWarning("", previewDir + " not created");
        }
        stillDir = String.format("%s/%s/%s", inputDir, timestamp, "still_img");
        final File stillDirFile = new File(stillDir);
        if (!stillDirFile.exists() && !stillDirFile.mkdirs()) {
            CameraLog.logWarning("", stillDir + " not created");
        }
    }

    public String getImageBasePath() {
        // Gives a prefix with no extension, rootDir/IMG_<timestamp>, to which callers add their
        // own suffix.
        return String.format("%s/%s%s", rootDir, "IMG_", timestamp);
    }

    public String getPreviewDirectory() {
        // Matches previewDir, with a trailing slash added.
        return String.format("%s/%s/%s/", inputDir, timestamp, "preview_img");
    }

    public void saveJpegFromBuffer(final ByteBuffer buf, final int index, final String format,
        final Size size, final int rotation) {
        // Copies capacity bytes starting at the current position, so the buffer must be at
        // position 0 with its limit at capacity; otherwise get throws BufferUnderflowException.
        final byte[] buffer = new byte[buf.capacity()];
        buf.get(buffer);
        saveJpegFile(buffer, index, format, size, rotation);
        // Put the buf back so the first element is at the start of the buffer
        buf.rewind();
    }

    public void saveJpegFile(final byte[] buffer, final int index, final String format, final Size size,
        final int rotation) {
        // The index is zero-padded to five digits, so index 7 is written as p_00007.jpg and names
        // sort in capture order up to 99999.
        String fileName = String.format("%s/%s/%s/p_%05d.jpg", inputDir, timestamp, "still_img",
            index);
        // The 0 and false passed here differ from the 1 and saveFlag that PanoramaComposer passes
        // for the final image. The two follow-up calls run only when saveJpeg returns 0.
        if (MorphoPanoramaGP.saveJpeg(fileName, buffer, format, size.getWidth(), size.getHeight(),
            0, false) == 0) {
            com.jalravik.utils.media.a.a(fileName, null, rotation);
            notifyMediaScanner(fileName);
        }
    }

    public void savePreviewBitmap(final Bitmap stillBitmap) {
        final String filePath = getImageBasePath() + "_preview_bitmap.jpg";
        try {
            FileOutputStream out = new FileOutputStream(new File(filePath));
            // JPEG at quality 90. The media store is told about the file only after the stream has
            // closed without an exception.
            stillBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            notifyMediaScanner(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeParamFile(final String paramPath, final MorphoPanoramaGP.InitParam initParam,
        final float[] sensorCorrect, final int threshold, final int motionlessThreshold,
        final int direction) {
        try {
            File file = new File(paramPath);
            // Opened in append mode, so a second call on the same path adds another block of lines
            // rather than replacing the first.
            FileWriter fw = new FileWriter(file, true);
            BufferedWriter writer = new BufferedWriter(fw);
            // Each line ends with a carriage return followed by the platform line separator that
            // %n produces.
            String content = String.format("build_model:%s\r%n", Build.MODEL);
            content += String.format("aovd:%f\r%n", initParam.angle_of_view_degree);
            content += String.format("use_thres:%d\r%n", threshold);
            content += String.format("motionless_thres:%d\r%n", motionlessThreshold);
            // sensorCorrect must hold at least three values, or this line throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
            content += String.format("sensor_correct:%f,%f,%f\r%n", sensorCorrect[0],
                sensorCorrect[1], sensorCorrect[2]);
            content += String.format("direction:%d\r%n", direction);
            content += String.format("direction_org:%d\r%n", initParam.direction);
            content += String.format("preview_shrink_ratio:%d\r%n", initParam.preview_shrink_ratio);
            content += String.format("preview_img_width:%d\r%n", initParam.preview_img_width);
            content += String.format("preview_img_height:%d\r%n", initParam.preview_img_height);
            content += String.format("dst_img_width:%d\r%n", initParam.dst_img_width);
            content += String.format("dst_img_height:%d\r%n", initParam.dst_img_height);
            content += String.format("output_rotation:%d\r%n",
                initParam.output_rotation);
            content += String.format("preview_width:%d\r%n", initParam.preview_width);
            content += String.format("preview_height:%d\r%n", initParam.preview_height);
            content += String.format("still_width:%d\r%n", initParam.still_width);
            content += String.format("still_height:%d\r%n", initParam.still_height);
            writer.write(content);
            writer.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyMediaScanner(final String path) {
        // Skipped when init was never called or was given a null resolver.
        if (resolver != null) {
            com.jalravik.utils.media.MediaStoreInserter.insertImage(resolver, path, "image/jpeg", 1);
        }
    }
}
