/*
 * Writes captured JPEG bytes as files under the public DCIM/Camera directory, then asks the media
 * scanner to index each written file. Names are built from a fixed "IMG" prefix and a local-time
 * timestamp. Burst shots add a caller-given prefix and a zero-padded index. The encoding and
 * writing itself is delegated to CameraUtils.saveJpegWithFormat.
 */
package com.garrobex.camera.system.camera.impl.Util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

public class ImageSaver {

    /**
     * Resolved once when the class loads, so every instance writes into the same directory.
     */
    private static final String photoDirectory =  Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM).toString() + "/Camera";

    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    private String getPhotoDirectory() {
        return photoDirectory;
    }

    /**
     * Fields are zero padded to a fixed width, so different times never produce the same string.
     * For example, month 1 and day 12 give "0112", and month 11 and day 2 give "1102".
     */
    private String getTimestamp() {
        Calendar c = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR))
            .append(String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1))
            .append(String.format(Locale.US, "%02d", c.get(Calendar.DATE)))
            .append("_")
            .append(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY)))
            .append(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)))
            .append(String.format(Locale.US, "%02d", c.get(Calendar.SECOND)))
            .append(String.format(Locale.US, "%03d", c.get(Calendar.MILLISECOND)));
        return sb.toString();
    }

    /**
     * Produces names like IMG_<timestamp>.jpg, and the length argument goes straight through to
     * saveJpegWithFormat.
     */
    public void saveJpeg(byte[] jpeg, String focusDistance, Size size, int length) {

        String filename = String.format("%s/%s_%s.jpg", getPhotoDirectory(), "IMG", getTimestamp());
        saveFile(jpeg,focusDistance,size,length,filename);
    }
    /**
     * Copies the whole buffer into an array, then rewinds it so the caller can read it again.
     * get(data) needs capacity bytes remaining, so the buffer must be at position 0 with limit
     * equal to capacity, or it throws BufferUnderflowException.
     */
    public  void saveBuffer(ByteBuffer byteBuffer, String focusDistance, int count, Size size, int length, String burstPrefix) {

        byte[] data = new byte[byteBuffer.capacity()];
        byteBuffer.get(data);
         saveJpegIndexed(data, focusDistance, count, size, length, burstPrefix);
        ((Buffer) byteBuffer).rewind();
    }


    public void saveJpegIndexed(byte[] jpeg, String focusDistance, int postBurstIndex, Size size, int burstCount, String bi) {

        // The index is padded to five digits: with prefix B and index 7, the name ends in
        // -B_00007.jpg.
        String filename = String.format("%s/%s_%s-%s_%05d.jpg", getPhotoDirectory(), "IMG", getTimestamp(), bi, postBurstIndex);
        saveFile(jpeg,focusDistance,size,burstCount,filename);

    }

    private void saveFile(byte[] jpeg, String focusDistance, Size size, int length, String filename) {

        // Nothing is scanned when the write reports failure.
        if (!CameraUtils.saveJpegWithFormat(jpeg, focusDistance, size, filename, length)) {
            return;
        }

        MediaScannerConnection.scanFile(context, new String[]{filename}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            }
        );
    }
}
