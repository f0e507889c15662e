package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Video metadata editor class. This class allows metadata to be read from
 * and written to a video file produced by the Android Media Recorder.
 * <p>
 * This class can parse only one track and thus will not work correctly on long
 * or sparsely allocated files and/or files with multiple tracks present.
 */
public class VideoMetadataEditor {
    // Raw video data. We allocate a 10 MB buffer beforehand.
    private byte[] buffer = new byte[10_000_000];

    // Input stream used to read file.
    private FileInputStream inputStream = null;

    private String filePath;

    /**
     * Only the path is stored here; nothing is read until getFrameRate fills the buffer.
     */
    public VideoMetadataEditor(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Removes the named tag from the metadata of the video file.
     *
     * @param tag name of the key to remove, e.g. "com.android.capture.fps"
     */
    public void removeTag(String tag) {
        // Kept only so the log messages in this class can name the tag.
        removedKey = tag;

        // Parse whole meta header
        KeysHeader keysHeader = new KeysHeader();
        // KeysHeader stops early on out-of-range sizes. That leaves entries empty or the ilst
        // header size at 0, so these checks turn a partial parse into a logged no-op.
        if (keysHeader.entryCount <= 0 ||
                keysHeader.entries.size() <= 0 ||
                keysHeader.ilst.headerSize <= 0) {
            Logger.error(LOG_TAG, removedKey + " was not removed from the video file");
            return;
        }

        // Key names are matched exactly against the bytes read from the file. Only the first match
        // is removed.
        for (int i = 0; i < keysHeader.entryCount; i++) {
            if (keysHeader.entries.get(i).name.toString().contentEquals(tag)) {
                removeKeyEntry(keysHeader, i);
                return;
            }
        }
    }

    /**
     * The function assumes that the file contains a single track, so that the video frame rate
     * can be computed by simply dividing the frame count by the video length.
     * @param recalculateFps If set to 'true', remove the stored fps tag from the file first.
     * @return Frame rate of the video file
     */
    public double getFrameRate(boolean recalculateFps) {

        File file = null;

        // A null or empty path leaves file null, so the method returns 0 without touching the
        // disk.
        if (filePath != null && filePath.length() != 0) {
            file = new File(filePath);
        }

        int timeScale = 0;
        int duration = 0;
        double fps = 0;

        if (file != null) {

            try {

                inputStream = new FileInputStream(file);
                FileChannel channel = inputStream.getChannel();
                long size = channel.size();

                // Best effort to load the whole file into memory for quick access with byte buffer.
                // The buffer is filled in a loop until it is full or the end of file is reached.
                int totalBytesRead = 0;
                // This fills at most the first 10 MB. Every offset found later is both a buffer
                // index and an absolute file position, which holds only because reading starts at
                // byte 0.
                while (totalBytesRead < buffer.length && totalBytesRead != size) {
                    int bytesRead = inputStream.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
                    totalBytesRead += bytesRead;
                }

                // removeTag writes through a separate RandomAccessFile and does not modify the
                // buffer. The mvhd and stsz lookups below therefore still see the original bytes.
                if (recalculateFps) {
                    // Remove the stored capture fps value from the file.
                    removeTag("com.android.capture.fps");
                }

                long startTime = System.nanoTime();

                // findAtom returns the index of the four-character type. In the 32-bit mvhd
                // layout, version/flags, creation time and modification time come before timescale
                // (+16) and duration (+20).
                int mvhdPosition = findAtom("mvhd",0);
                if (mvhdPosition > -1) {
                    // timeScale should be at offset 16 from the found 'mvhd' identifier
                    timeScale = readInt(mvhdPosition + 16);
                    // duration should be at offset 20 from the found 'mvhd' identifier
                    duration = readInt(mvhdPosition + 20);
                }

                int stszPos = findAtom("stsz", 0);
                if (stszPos > -1) {
                    // In stsz, version/flags and the fixed sample size come before the sample
                    // count at +12.
                    int sampleCount = readInt(stszPos + 12);
                    // The early return still runs the finally block, so the stream is closed.
                    if (duration == 0 || timeScale == 0) {
                        return 0.0;
                    }
                    // Example: 300 samples with timescale 1000 and duration 10000 gives 300 * 1000
                    // / 10000 = 30 fps.
                    fps = (double) (sampleCount * timeScale) / duration;
                } else {
                    // stsz was not in the first 10 MB. Each pass reads the next chunk, searches
                    // it, then skips another chunk, so alternate 10 MB blocks are examined.
                    fps = 0;
                    long scannedBytes = buffer.length;
                    while (stszPos == -1 && scannedBytes <= size) {
                        inputStream.read(buffer,0, buffer.length);
                        // Try to find values of metadata one more time: new buffer may
                        // contain these values.
                        if (duration == 0) {
                            // mvhd is looked up again only while no duration has been found, so an
                            // earlier value is never replaced.
                            mvhdPosition = findAtom("mvhd", 0);
                            if (mvhdPosition > -1) {
                                timeScale = readInt(mvhdPosition + 16);
                                duration = readInt(mvhdPosition + 20);
                            }
                        }

                        stszPos = findAtom("stsz", 0);
                        if (stszPos > -1) {
                            int sampleCount = readInt(stszPos + 12);
                            if (duration != 0 && timeScale != 0) {
                                fps = (double) (timeScale * sampleCount) / duration;
                            }
                        }
                        // In order to reduce time of looking for metadata skip 10 MBytes of data
                        // and then check whether metadata are present in file.
                        inputStream.skip(buffer.length);

                        long endTime = System.nanoTime();
                        long duration1 = endTime - startTime;
                        // The 500 ms budget is measured from startTime, so it includes the first
                        // search as well as the chunk loop.
                        if (duration1 > 500_000_000) {
                            break;
                        }
                        scannedBytes += buffer.length;
                    }
                }
            } catch (IOException e) {
                Logger.error(LOG_TAG, "Cannot read from " + filePath);
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {inputStream.close();} catch (IOException e) {
                    }
                }
            }
        }
        // Returns 0 when the file is absent, on IOException, or when stsz, timescale or duration
        // is not found.
        return fps;
    }

    /**
     * An ilst item's index is the 1-based number of its key, hence entryIndex + 1. The in-memory
     * fields are zeroed first because eraseTagData writes those values back to the file.
     */
    private void removeKeyEntry(KeysHeader headerList, int entryIndex) {
        KeyEntry entryToRemove = headerList.entries.get(entryIndex);
        List<IlstItem> items = headerList.ilst.items;
        for (int i = 0; i < headerList.entryCount; i++) {
            int itemIndex = items.get(i).index;
            if (itemIndex == entryIndex + 1) {
                entryToRemove.value = 0;
                entryToRemove.keySize = 0;

                // Only the first four data bytes are cleared, matching the four bytes eraseTagData
                // writes.
                for (int dataIndex = 0; dataIndex < 4; dataIndex++) {
                    items.get(i).atom.data[dataIndex] = 0;
                }
                items.get(i).atom.size = 0;
                items.get(i).atom.flags = 0;
                items.get(i).atom.locale = 0;

                eraseTagData(headerList, entryIndex, i);
                break;
            }
        }
    }

    /**
     * Every offset used here was taken from the buffer and is used directly as a file position.
     */
    private void eraseTagData(KeysHeader header, int entryIndex, int itemIndex) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            IlstItem ilstItem = header.ilst.items.get(itemIndex);
            DataAtom atom = ilstItem.atom;

            KeyEntry entry = header.entries.get(entryIndex);
            int nameLength = entry.name.toString().length();

            // Tag value
            raf.seek(entry.valueOffset);
            // Write 0 to file to cancel out tag value
            raf.writeInt(entry.value);

            // Tag name
            raf.seek(entry.keyOffset);
            for (int i = 0; i < nameLength; i++) {
                // Write 0 to file to cancel out tag name
                raf.writeByte(0x00);
            }

            // Tag size
            entry.keySize = 0;
            raf.seek(entry.sizeOffset);
            raf.writeInt(entry.keySize);

            // Set ilst item size and offset
            raf.seek(atom.offset - 4);
            raf.writeInt(0);
            raf.writeInt(atom.size);

            // Write ilst item data
            raf.writeInt(0);
            raf.writeInt(atom.flags);
            raf.writeInt(atom.locale);

            for (int i = 0; i < 4; i++) {
                raf.writeByte(atom.data[i]);
            }

            // Update number of keys
            raf.seek(header.entryCountOffset);
            // This is computed from the count parsed at construction, not re-read from the file.
            raf.writeInt(header.entryCount - 1);

            Logger.info(LOG_TAG, "Sucessfully removed " + removedKey);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Cannot write to file " + filePath);
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {raf.close();} catch (IOException e){}
            }
        }
    }

    /**
     * ByteBuffer defaults to big-endian, which matches MP4 integer fields. A position less than 4
     * bytes from the end of the buffer throws.
     */
    private int readInt(int position) {
        return ByteBuffer.wrap(buffer, position, 4).getInt();
    }

    /**
     * Linear search for the first byte-for-byte occurrence of the ASCII name, anywhere in the
     * buffer, including inside sample data. Returns -1 when there is no match.
     */
    private int findAtom(String atom, int startPosition) {
        int length = buffer.length - atom.length();
        int i = startPosition;
        for (; i < length; i++) {
            int j = 0;
            for (; j < atom.length(); j++) {
                if (buffer[i + j] != (byte) atom.charAt(j)) {
                    break;
                }
                if (j + 1 == atom.length()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Parses the "keys" atom and the ilst that directly follows it from the buffer. All parsing
     * happens in the constructor.
     */
    private class KeysHeader {
        private final String keysTag = "keys";
        private int keysSize;

        // For future use
        private byte version;
        private byte[] flags = new byte[3];

        private int entryCount;
        private List<KeyEntry> entries = new ArrayList<>();

        private KeyEntry currentEntry;
        private IlstAtom ilst = new IlstAtom();
        private int entryOffset = 0;

        // File position of the number of key entries
        private int entryCountOffset;

        KeysHeader() {
            int keysPos = findAtom(keysTag, 0);
            // The size field sits 4 bytes before the type, so keysPos must be at least 4.
            if (keysPos > 3) {
                keysSize = readInt(keysPos - 4);
                version = buffer[keysPos + 4];
                flags[0] = buffer[keysPos + 5];
                flags[1] = buffer[keysPos + 6];
                flags[2] = buffer[keysPos + 7];
                entryCountOffset = keysPos + 8;
                entryCount = readInt(entryCountOffset);

                // Only 1 to 9 entries are accepted. Otherwise entries stays empty and removeTag
                // aborts.
                if (entryCount > 0 && entryCount < 10) {
                    for (int i = 0; i < entryCount; i++) {

                        currentEntry = new KeyEntry();

                        // Size offset: 12
                        currentEntry.sizeOffset = keysPos + 12 + entryOffset;
                        // Each key entry has a 4-byte size and a 4-byte namespace before the name.
                        // Example: size 31 gives a 23-byte name, and entryOffset then advances by
                        // 31.
                        currentEntry.keySize = readInt(currentEntry.sizeOffset) - 8;

                        // Value offset: 16
                        currentEntry.valueOffset = keysPos + 16 + entryOffset;
                        currentEntry.value = readInt(currentEntry.valueOffset);

                        // Key offset: 20
                        currentEntry.keyOffset = keysPos + 20 + entryOffset;
                        // Returning here leaves ilst.headerSize at 0, which makes removeTag abort.
                        if (currentEntry.keySize <= 0 || currentEntry.keySize >= 100) {
                            Logger.error(LOG_TAG, "Key size is either null or exceeds permitted size of" + 100 + ". Aborting tag removal");
                            return;
                        }
                        for (int k = 0; k < currentEntry.keySize; k++) {
                            currentEntry.name.append((char) buffer[keysPos + 20 + k + entryOffset]);
                        }

                        entryOffset += 8 + currentEntry.keySize;
                        entries.add(currentEntry);
                    }
                } else {
                    Logger.error(LOG_TAG, "Number of entries is either null or exceeds permitted entry size of" + 10 + ". Aborting tag removal");
                }

                // The ilst is expected directly after the last key entry. The +8 below skips its
                // size and type.
                ilst.headerSize = readInt(keysPos + 12 + entryOffset);
                // Current offset is ilst header at keysPos + entry offset + 12
                int ilstOffset = keysPos + entryOffset + 12;
                // ilst offset now at first ilst entry
                ilstOffset += 8;
                for (int i = 0; i < entryCount; i++) {
                    IlstItem item = new IlstItem();
                    item.type = buffer[ilstOffset];
                    item.bytes[0] = buffer[ilstOffset + 1];
                    item.bytes[1] = buffer[ilstOffset + 2];
                    item.bytes[2] = buffer[ilstOffset + 3];
                    item.index = readInt(ilstOffset + 4);

                    DataAtom dataAtom = new DataAtom();
                    dataAtom.offset = ilstOffset + 8;
                    dataAtom.size = readInt(ilstOffset + 8);
                    // The 16 header bytes are size, type, flags and locale. Example: size 20
                    // leaves 4 data bytes.
                    int dataSize = dataAtom.size - 16;
                    dataAtom.flags = readInt(ilstOffset + 16);
                    dataAtom.locale = readInt(ilstOffset + 20);

                    if (dataSize <= 0 || dataSize >= 100) {
                        Logger.error(LOG_TAG, "Atom size is either null or exceedes permitted value of " + 100 + ". Aborting tag removal");
                        return;
                    }

                    dataAtom.data = new byte[dataSize];
                    // Offset into data
                    int k = 0;
                    for (; k < dataSize; k++) {
                        // Offset: 24
                        dataAtom.data[k] = buffer[ilstOffset + 24 + k];
                    }
                    item.atom = dataAtom;

                    // The next item is assumed to start immediately after this single data atom.
                    // The item's own size field is not consulted.
                    ilstOffset += 24 + k;
                    ilst.items.add(item);
                }
            } else {
                Logger.error(LOG_TAG, "Did not find  " + keysTag + " in video header");
            }

        }
    }

    /**
     * All offsets are absolute positions in both the buffer and the file.
     */
    private class KeyEntry {
        private int keySize;
        private int value;
        private int sizeOffset;
        private int valueOffset;
        private int keyOffset;
        private StringBuilder name = new StringBuilder();
    }

    /**
     * offset is the position of this atom's size field.
     */
    private class DataAtom {
        private final String atomType = "data";
        private int offset;
        private int size;
        private int flags;
        private int locale;
        private byte[] data;
    }

    private class IlstItem {
        private byte type;
        private byte[] bytes = new byte[3];
        private int index;
        private DataAtom atom;
    }

    private class IlstAtom {
        private final String atomName = "ilst";
        private int headerSize;
        private List<IlstItem> items = new ArrayList<>();
    }

    private String removedKey;
    private static final String LOG_TAG = "VMD";
}
