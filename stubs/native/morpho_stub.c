/*
 * Stand-in for the native Morpho libraries morpho_photosolid (MorphoImageData, MorphoImageDataEx,
 * MorphoPhotoSolid), morpho_hdr (MorphoHDR), morpho_jpeg (MorphoJpegEngine) and
 * morpho_memory_allocator (NativeMemoryAllocator), which cannot be had. The Maven build compiles this
 * one file into the four libraries (morpho_jpeg with MORPHO_JPEG, linked to the machine's libjpeg;
 * morpho_memory_allocator with MORPHO_MEMORY). Only the native methods that the HDR and low-light
 * composers, the panorama stills, the thumbnails and JPEG encoding of composed and filtered photos call are here. Nothing is merged: HDR passes its
 * first input (the normal exposure, which the composer sorts first) through as the result, and low
 * light passes its first frame through. The JPEG engine encodes its input image with libjpeg and
 * writes the EXIF tags set on it (orientation and text tags).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width;
    int height;
    unsigned char *data;
    jlong size;
    int owns;
} image_t;

typedef struct {
    image_t *result;
    int added;
} engine_t;

static image_t *new_image(jint width, jint height) {
    image_t *image = calloc(1, sizeof(image_t));
    if (image != NULL) {
        image->width = width;
        image->height = height;
    }
    return image;
}

static jlong wrap_buffer(JNIEnv *env, jint width, jint height, jobject buffer) {
    image_t *image = new_image(width, height);
    if (image != NULL && buffer != NULL) {
        image->data = (*env)->GetDirectBufferAddress(env, buffer);
        image->size = (*env)->GetDirectBufferCapacity(env, buffer);
    }
    return (jlong) (intptr_t) image;
}

static jlong new_buffer(jint width, jint height, jint size, const jbyte *copy, jsize copy_size) {
    image_t *image = new_image(width, height);
    if (image == NULL || size <= 0) {
        free(image);
        return 0;
    }
    image->data = calloc(1, (size_t) size);
    if (image->data == NULL) {
        free(image);
        return 0;
    }
    image->size = size;
    image->owns = 1;
    if (copy != NULL) {
        memcpy(image->data, copy, (size_t) (copy_size < size ? copy_size : size));
    }
    return (jlong) (intptr_t) image;
}

static jint destroy(jlong handle) {
    image_t *image = (image_t *) (intptr_t) handle;
    if (image == NULL) {
        return -1;
    }
    if (image->owns) {
        free(image->data);
    }
    free(image);
    return 0;
}

static jint copy_image(image_t *from, image_t *to) {
    if (from == NULL || to == NULL || from->data == NULL || to->data == NULL) {
        return -1;
    }
    if (from != to) {
        memcpy(to->data, from->data, (size_t) (from->size < to->size ? from->size : to->size));
    }
    return 0;
}

/* The image handle that MorphoImageData keeps in its mImageDataPtr field. */
static image_t *image_of(JNIEnv *env, jobject imageData) {
    if (imageData == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, imageData);
    jfieldID field = (*env)->GetFieldID(env, cls, "mImageDataPtr", "J");
    return (image_t *) (intptr_t) (*env)->GetLongField(env, imageData, field);
}

static jint buffer_size(jint width, jint height) {
    return width * height * 3 / 2;
}

/* MorphoImageData and MorphoImageDataEx */

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoImageDataEx_nativeCreateImageDataEx(
        JNIEnv *env, jobject self, jint width, jint height, jstring format, jobject buffer) {
    return wrap_buffer(env, width, height, buffer);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoImageDataEx_nativeCreateImageDataExAndBuffer(
        JNIEnv *env, jobject self, jint width, jint height, jstring format, jint size) {
    return new_buffer(width, height, size, NULL, 0);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoImageDataEx_nativeCreateImageDataExAndBufferWithCopy(
        JNIEnv *env, jobject self, jint width, jint height, jint pixelStride, jint channelStride,
        jstring format, jint size, jbyteArray bytes) {
    jsize length = bytes != NULL ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *copy = bytes != NULL ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    jlong handle = new_buffer(width, height, size, copy, length);
    if (copy != NULL) {
        (*env)->ReleaseByteArrayElements(env, bytes, copy, JNI_ABORT);
    }
    return handle;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageDataEx_nativeDestroyImageDataEx(
        JNIEnv *env, jobject self, jlong handle) {
    return destroy(handle);
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageDataEx_nativeDestroyImageDataExAndBuffer(
        JNIEnv *env, jobject self, jlong handle) {
    return destroy(handle);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoImageData_nativeCreateImageData(
        JNIEnv *env, jobject self, jint width, jint height, jstring format, jobject buffer) {
    return wrap_buffer(env, width, height, buffer);
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageData_nativeDestroyImageData(
        JNIEnv *env, jobject self, jlong handle) {
    return destroy(handle);
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageData_nativeCopyData(
        JNIEnv *env, jclass cls, jlong input, jlong output, jint flag) {
    return copy_image((image_t *) (intptr_t) input, (image_t *) (intptr_t) output);
}

/* Every rate-th pixel of a YUV420 semi-planar image, in an outw x outh image of the same layout. */
JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageData_nativeGetSampleBytes(
        JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint outw, jint outh, jint rate) {
    image_t *image = (image_t *) (intptr_t) handle;
    if (image == NULL || image->data == NULL || rate <= 0 || (*env)->GetArrayLength(env, data) < buffer_size(outw, outh)) {
        return -1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *chroma = image->data + image->width * image->height;
    for (int y = 0; y < outh; y++) {
        for (int x = 0; x < outw; x++) {
            out[y * outw + x] = (jbyte) image->data[y * rate * image->width + x * rate];
        }
    }
    for (int y = 0; y < outh / 2; y++) {
        for (int x = 0; x < outw / 2; x++) {
            out[outw * outh + y * outw + 2 * x] = (jbyte) chroma[y * rate * image->width + 2 * x * rate];
            out[outw * outh + y * outw + 2 * x + 1] = (jbyte) chroma[y * rate * image->width + 2 * x * rate + 1];
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    return 0;
}

/* Engine instances shared by MorphoHDR and MorphoPhotoSolid */

static jlong allocate(jint size) {
    return (jlong) (intptr_t) malloc(size > 0 ? (size_t) size : 1);
}

static jlong new_engine(void) {
    return (jlong) (intptr_t) calloc(1, sizeof(engine_t));
}

static jint finalize_engine(jlong engine, jlong buffer) {
    free((void *) (intptr_t) engine);
    free((void *) (intptr_t) buffer);
    return 0;
}

/* The merge buffer and the instance's end, alike for both engines. */
#define ENGINE(cls) \
    JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_##cls##_nativeAllocate(JNIEnv *env, jclass c, jint size) { \
        return allocate(size); \
    } \
    JNIEXPORT jint JNICALL Java_com_garrobex_morpho_##cls##_nativeFinalize( \
            JNIEnv *env, jobject self, jlong engine, jlong buffer) { \
        return finalize_engine(engine, buffer); \
    }

ENGINE(MorphoHDR)
ENGINE(MorphoPhotoSolid)

/* MorphoHDR */

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeGetBufferSize(
        JNIEnv *env, jclass cls, jint width, jint height, jstring format) {
    return buffer_size(width, height);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeInitializeWithNativeBuffer(
        JNIEnv *env, jclass cls, jlong buffer, jint size, jint align) {
    return new_engine();
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeInitializeWithDirectBuffer(
        JNIEnv *env, jclass cls, jobject buffer, jint size, jint align) {
    return new_engine();
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeMergeEx(
        JNIEnv *env, jobject self, jlong engine, jobject output, jobjectArray inputs, jint flags) {
    if (engine == 0 || inputs == NULL || (*env)->GetArrayLength(env, inputs) == 0) {
        return -1;
    }
    return copy_image(image_of(env, (*env)->GetObjectArrayElement(env, inputs, 0)), image_of(env, output));
}

/* The water mark: a light block over the lower right eighth of each side of the image. */
static jint stamp(JNIEnv *env, jlong engine, jobject imageData) {
    image_t *image = image_of(env, imageData);
    if (engine == 0 || image == NULL || image->data == NULL) {
        return -1;
    }
    unsigned char *chroma = image->data + image->width * image->height;
    for (int y = image->height - image->height / 8; y < image->height; y++) {
        for (int x = image->width - image->width / 8; x < image->width; x++) {
            image->data[y * image->width + x] = 235;
            chroma[(y / 2) * image->width + x] = 128;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeAddWaterMask(
        JNIEnv *env, jobject self, jlong engine, jobject image, jint flags) {
    return stamp(env, engine, image);
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeAddWaterMask(
        JNIEnv *env, jobject self, jlong engine, jobject image, jint mask) {
    return stamp(env, engine, image);
}

/* Settings take no effect on a pass-through; they only need an engine. */
#define SETTER(cls, name, ...) \
    JNIEXPORT jint JNICALL Java_com_garrobex_morpho_##cls##_##name( \
            JNIEnv *env, jobject self, jlong engine, __VA_ARGS__) { \
        return engine != 0 ? 0 : -1; \
    }

SETTER(MorphoHDR, nativeSetImageFormat, jstring format)
SETTER(MorphoHDR, nativeSetGhostDetectionSensitivityLevel, jint level)
SETTER(MorphoHDR, nativeSetGhostRemovalStrengthLevel, jint level)
SETTER(MorphoHDR, nativeSetReliableRectRateThreshold, jint level)
SETTER(MorphoHDR, nativeSetGhostRateThreshold, jint level)
SETTER(MorphoHDR, nativeSetFMColorCorrectionLevels, jint contrast, jint saturation)
SETTER(MorphoHDR, nativeSetZoom, jdouble zoom)

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoHDR_nativeGetMergeStatus(JNIEnv *env, jobject self, jlong engine) {
    return engine != 0 ? 0 : -1;
}

/* MorphoPhotoSolid */

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeGetBufferSize(
        JNIEnv *env, jclass cls, jint width, jint height, jint saveFormat, jstring layout) {
    return buffer_size(width, height);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_createNativeInstanceWithNativeBuffer(
        JNIEnv *env, jclass cls, jlong buffer, jint size, jint width, jint height) {
    return new_engine();
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_createNativeInstanceWithDirectBuffer(
        JNIEnv *env, jclass cls, jobject buffer, jint size, jint width, jint height) {
    return new_engine();
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeStartEx(
        JNIEnv *env, jobject self, jlong engine, jobject result, jint count, jint cores) {
    engine_t *solid = (engine_t *) (intptr_t) engine;
    if (solid == NULL) {
        return -1;
    }
    solid->result = image_of(env, result);
    solid->added = 0;
    return solid->result != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeAddImageEx(
        JNIEnv *env, jobject self, jlong engine, jobject image) {
    engine_t *solid = (engine_t *) (intptr_t) engine;
    if (solid == NULL || solid->result == NULL) {
        return -1;
    }
    jint status = solid->added == 0 ? copy_image(image_of(env, image), solid->result) : 0;
    solid->added++;
    return status;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeGetResult(JNIEnv *env, jobject self, jlong engine) {
    engine_t *solid = (engine_t *) (intptr_t) engine;
    return solid != NULL && solid->added > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoPhotoSolid_nativeReset(JNIEnv *env, jobject self, jlong engine) {
    engine_t *solid = (engine_t *) (intptr_t) engine;
    if (solid == NULL) {
        return -1;
    }
    solid->added = 0;
    return 0;
}

SETTER(MorphoPhotoSolid, nativeSetImageFormat, jstring format)
SETTER(MorphoPhotoSolid, nativeSetNumberOfMergeImages, jint count)
SETTER(MorphoPhotoSolid, nativeSetObjBlurCorrectionLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetLumaNoiseReductionLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetChromaNoiseReductionLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetSharpnessEnhanceLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetSaturationLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetGainLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetGammaLevel, jint level)
SETTER(MorphoPhotoSolid, nativeSetContrastLevel, jint level)

#ifdef MORPHO_MEMORY
/* NativeMemoryAllocator (morpho_memory_allocator): direct buffers on the native heap */
JNIEXPORT jobject JNICALL Java_com_jalravik_utils_NativeMemoryAllocator_allocateBuffer(JNIEnv *env, jclass cls, jint size) {
    void *memory = size > 0 ? malloc((size_t) size) : NULL;
    return memory != NULL ? (*env)->NewDirectByteBuffer(env, memory, size) : NULL;
}

JNIEXPORT jint JNICALL Java_com_jalravik_utils_NativeMemoryAllocator_freeBuffer(JNIEnv *env, jclass cls, jobject buffer) {
    if (buffer == NULL) {
        return -1;
    }
    free((*env)->GetDirectBufferAddress(env, buffer));
    return 0;
}
#endif

#ifdef MORPHO_JPEG
/* MorphoJpegEngine: encoding (function 128) of a MorphoImageData into a JPEG with libjpeg */
#include <stdio.h>
#include <jpeglib.h>

#define ENCODE 128
#define OUTPUT_FULL ((jint) 0x80000008)
#define MAX_TAGS 8

typedef struct {
    int function;
    char format[32];
    int quality;
    int orientation;
    int tag_count;
    int tags[MAX_TAGS];
    char values[MAX_TAGS][64];
    image_t *input;
    unsigned char *output;
    jlong capacity;
    jint size;
} jpeg_engine_t;

static jpeg_engine_t *jpeg_of(jlong handle) {
    return (jpeg_engine_t *) (intptr_t) handle;
}

/*
 * Where red, green and blue lie in an RGBA8888 pixel: the bytes of an ARGB_8888 bitmap's pixels, which a
 * device lays out R G B A and the graphics library the app runs on here may lay out otherwise. Found once
 * from one pixel of a bitmap copied out as the encoders copy theirs; R G B A if that fails.
 */
static int rgba_at[3] = {-1, 1, 2};

static void find_rgba_order(JNIEnv *env) {
    if (rgba_at[0] >= 0) {
        return;
    }
    rgba_at[0] = 0;
    unsigned char pixel[4] = {0};
    jclass bitmaps = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configs = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (bitmaps != NULL && configs != NULL) {
        jobject argb = (*env)->GetStaticObjectField(env, configs,
                (*env)->GetStaticFieldID(env, configs, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmaps, (*env)->GetStaticMethodID(env, bitmaps,
                "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, argb);
        if (bitmap != NULL) {
            (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmaps, "eraseColor", "(I)V"), (jint) 0xFF302010);
            (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmaps, "copyPixelsToBuffer",
                    "(Ljava/nio/Buffer;)V"), (*env)->NewDirectByteBuffer(env, pixel, 4));
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    for (int i = 0; i < 4; i++) {
        for (int k = 0; k < 3; k++) {
            if (pixel[i] == 0x30 - 0x10 * k) {
                rgba_at[k] = i;
            }
        }
    }
}

/* One row of the input as RGB, for the pixel layouts the encoders hand in (filtered bitmaps, composed frames). */
static int to_rgb(const jpeg_engine_t *e, int y, unsigned char *rgb) {
    const image_t *in = e->input;
    int w = in->width;
    for (int x = 0; x < w; x++) {
        int r, g, b;
        if (strcmp(e->format, "RGBA8888") == 0) {
            const unsigned char *p = in->data + ((size_t) y * w + x) * 4;
            r = p[rgba_at[0]];
            g = p[rgba_at[1]];
            b = p[rgba_at[2]];
        } else if (strcmp(e->format, "RGB565") == 0) {
            const unsigned char *p = in->data + ((size_t) y * w + x) * 2;
            int v = p[0] | (p[1] << 8);
            r = ((v >> 11) & 31) * 255 / 31;
            g = ((v >> 5) & 63) * 255 / 63;
            b = (v & 31) * 255 / 31;
        } else if (strcmp(e->format, "YUV420_SEMIPLANAR") == 0 || strcmp(e->format, "YVU420_SEMIPLANAR") == 0) {
            const unsigned char *c = in->data + (size_t) w * in->height + (size_t) (y / 2) * w + (x & ~1);
            int luma = in->data[(size_t) y * w + x];
            int u = (e->format[1] == 'U' ? c[0] : c[1]) - 128;
            int v = (e->format[1] == 'U' ? c[1] : c[0]) - 128;
            r = luma + (1402 * v) / 1000;
            g = luma - (344 * u + 714 * v) / 1000;
            b = luma + (1772 * u) / 1000;
        } else {
            return -1;
        }
        rgb[x * 3] = (unsigned char) (r < 0 ? 0 : r > 255 ? 255 : r);
        rgb[x * 3 + 1] = (unsigned char) (g < 0 ? 0 : g > 255 ? 255 : g);
        rgb[x * 3 + 2] = (unsigned char) (b < 0 ? 0 : b > 255 ? 255 : b);
    }
    return 0;
}

static void put16(unsigned char *p, int v) {
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
}

static void put32(unsigned char *p, unsigned int v) {
    put16(p, (int) (v & 0xFFFF));
    put16(p + 2, (int) (v >> 16));
}

/* Writes one IFD of the given tags (sorted) at *at; long text values go to *data. */
static void put_ifd(const jpeg_engine_t *e, unsigned char *tiff, int *at, int *data, int exif,
                    int orientation, int sub_ifd) {
    int order[MAX_TAGS], n = 0;
    for (int i = 0; i < e->tag_count; i++) {
        if ((e->tags[i] >= 0x8000) == exif) {
            int j = n++;
            while (j > 0 && e->tags[order[j - 1]] > e->tags[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
    }
    int count = n + (orientation ? 1 : 0) + (sub_ifd ? 1 : 0);
    unsigned char *p = tiff + *at;
    put16(p, count);
    p += 2;
    if (orientation) {
        put16(p, 0x0112);
        put16(p + 2, 3);
        put32(p + 4, 1);
        put32(p + 8, (unsigned int) orientation);
        p += 12;
    }
    for (int k = 0; k < n; k++) {
        const char *value = e->values[order[k]];
        unsigned int length = (unsigned int) strlen(value) + 1;
        put16(p, e->tags[order[k]]);
        put16(p + 2, 2);
        put32(p + 4, length);
        if (length <= 4) {
            memset(p + 8, 0, 4);
            memcpy(p + 8, value, length);
        } else {
            put32(p + 8, (unsigned int) *data);
            memcpy(tiff + *data, value, length);
            *data += (int) length;
        }
        p += 12;
    }
    if (sub_ifd) {
        put16(p, 0x8769);
        put16(p + 2, 4);
        put32(p + 4, 1);
        put32(p + 8, (unsigned int) sub_ifd);
        p += 12;
    }
    put32(p, 0);
    *at = (int) (p + 4 - tiff);
}

/* The EXIF segment: orientation and the text tags in IFD0, the Exif IFD's text tags under it. */
static void write_exif(j_compress_ptr cinfo, const jpeg_engine_t *e) {
    static const int exif_orientation[] = {1, 6, 3, 8};
    int orientation = e->orientation >= 0 && e->orientation < 4 ? exif_orientation[e->orientation] : 0;
    int exif_tags = 0;
    for (int i = 0; i < e->tag_count; i++) {
        exif_tags += e->tags[i] >= 0x8000;
    }
    unsigned char segment[6 + 8 + 2 * (2 + 12 * (MAX_TAGS + 2) + 4) + MAX_TAGS * 64];
    unsigned char *tiff = segment + 6;
    memcpy(segment, "Exif\0\0", 6);
    memcpy(tiff, "II*\0", 4);
    put32(tiff + 4, 8);
    int ifd0_entries = (e->tag_count - exif_tags) + (orientation ? 1 : 0) + (exif_tags ? 1 : 0);
    int exif_at = 8 + 2 + 12 * ifd0_entries + 4;
    int data = exif_at + (exif_tags ? 2 + 12 * exif_tags + 4 : 0);
    int at = 8;
    put_ifd(e, tiff, &at, &data, 0, orientation, exif_tags ? exif_at : 0);
    if (exif_tags) {
        put_ifd(e, tiff, &at, &data, 1, 0, 0);
    }
    jpeg_write_marker(cinfo, JPEG_APP0 + 1, segment, (unsigned int) (6 + data));
}

static jint encode(jpeg_engine_t *e) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned char *out = NULL;
    unsigned long size = 0;
    unsigned char *row = malloc((size_t) e->input->width * 3);
    if (row == NULL) {
        return -1;
    }
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &out, &size);
    cinfo.image_width = (JDIMENSION) e->input->width;
    cinfo.image_height = (JDIMENSION) e->input->height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, e->quality, TRUE);
    cinfo.write_JFIF_header = FALSE;
    jpeg_start_compress(&cinfo, TRUE);
    write_exif(&cinfo, e);
    jint status = 0;
    while (status == 0 && cinfo.next_scanline < cinfo.image_height) {
        status = to_rgb(e, (int) cinfo.next_scanline, row);
        JSAMPROW rows[1] = {row};
        jpeg_write_scanlines(&cinfo, rows, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(row);
    if (status == 0) {
        if ((jlong) size > e->capacity) {
            status = OUTPUT_FULL;
        } else {
            memcpy(e->output, out, size);
            e->size = (jint) size;
        }
    }
    free(out);
    return status;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeGetBufferSize(
        JNIEnv *env, jclass cls, jstring format, jint inW, jint inH, jint outW, jint outH, jint function) {
    return (jint) sizeof(jpeg_engine_t);
}

JNIEXPORT jlong JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeInitialize(
        JNIEnv *env, jobject self, jobject buffer, jobject callback) {
    jpeg_engine_t *e = calloc(1, sizeof(jpeg_engine_t));
    if (e != NULL) {
        e->quality = 90;
        e->orientation = -1;
    }
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetFunction(
        JNIEnv *env, jobject self, jlong handle, jint function) {
    if (jpeg_of(handle) == NULL) {
        return -1;
    }
    jpeg_of(handle)->function = function;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetImageFormat(
        JNIEnv *env, jobject self, jlong handle, jstring format) {
    jpeg_engine_t *e = jpeg_of(handle);
    if (e == NULL || format == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, format, NULL);
    snprintf(e->format, sizeof(e->format), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, format, chars);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetEncodeParams(
        JNIEnv *env, jobject self, jlong handle, jint sampling, jint sampling2, jint restart, jint quality, jint unused) {
    if (jpeg_of(handle) == NULL) {
        return -1;
    }
    /* The quality comes scaled to 0..256. */
    jpeg_of(handle)->quality = quality * 100 / 256;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetExifTagUint16(
        JNIEnv *env, jobject self, jlong handle, jint tag, jint value) {
    if (jpeg_of(handle) == NULL || tag != 0x0112) {
        return -1;
    }
    jpeg_of(handle)->orientation = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetExifTagString(
        JNIEnv *env, jobject self, jlong handle, jint tag, jstring value) {
    jpeg_engine_t *e = jpeg_of(handle);
    if (e == NULL || value == NULL || e->tag_count == MAX_TAGS) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    e->tags[e->tag_count] = tag;
    snprintf(e->values[e->tag_count++], sizeof(e->values[0]), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetInputImage(
        JNIEnv *env, jobject self, jlong handle, jobject image) {
    jpeg_engine_t *e = jpeg_of(handle);
    if (e == NULL) {
        return -1;
    }
    e->input = image_of(env, image);
    return e->input != NULL && e->input->data != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeSetOutputData(
        JNIEnv *env, jobject self, jlong handle, jobject buffer) {
    jpeg_engine_t *e = jpeg_of(handle);
    if (e == NULL || buffer == NULL) {
        return -1;
    }
    e->output = (*env)->GetDirectBufferAddress(env, buffer);
    e->capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return e->output != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeStart(JNIEnv *env, jobject self, jlong handle) {
    jpeg_engine_t *e = jpeg_of(handle);
    return e != NULL && e->function == ENCODE && e->input != NULL && e->output != NULL ? 0 : -1;
}

/* The whole image is encoded in one step, which completes the progress (0x7FFF). */
JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeProcess(
        JNIEnv *env, jobject self, jlong handle, jintArray progress) {
    jpeg_engine_t *e = jpeg_of(handle);
    if (e == NULL || e->input == NULL || e->output == NULL) {
        return -1;
    }
    find_rgba_order(env);
    jint status = encode(e);
    jint done = 0x7FFF;
    (*env)->SetIntArrayRegion(env, progress, 0, 1, &done);
    return status;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeGetOutputSize(JNIEnv *env, jobject self, jlong handle) {
    return jpeg_of(handle) != NULL ? jpeg_of(handle)->size : 0;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeStop(JNIEnv *env, jobject self, jlong handle) {
    return jpeg_of(handle) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoJpegEngine_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    free(jpeg_of(handle));
    return 0;
}
#endif
