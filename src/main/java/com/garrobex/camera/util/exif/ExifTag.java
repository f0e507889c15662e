package com.garrobex.camera.util.exif;

/**
 * A tag number with its value, made by ExifData.createTag and stored by ExifData.addTag.
 */
public class ExifTag {

    final int tagId;
    final Object value;

    ExifTag(int tagId, Object value) {
        this.tagId = tagId;
        this.value = value;
    }
}
