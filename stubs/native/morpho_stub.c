/*
 * Stand-in for the native Morpho libraries morpho_photosolid (MorphoImageData, MorphoImageDataEx,
 * MorphoPhotoSolid) and morpho_hdr (MorphoHDR), which cannot be had. The Maven build compiles this
 * one file into both libraries. Only the native methods that the HDR and low-light composers call
 * are here. Nothing is merged: HDR passes its first input (the normal exposure, which the composer
 * sorts first) through as the result, and low light passes its first frame through.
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

JNIEXPORT jint JNICALL Java_com_garrobex_morpho_MorphoImageData_nativeCopyData(
        JNIEnv *env, jclass cls, jlong input, jlong output, jint flag) {
    return copy_image((image_t *) (intptr_t) input, (image_t *) (intptr_t) output);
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

/* Settings and the water mark take no effect on a pass-through; they only need an engine. */
#define SETTER(cls, name, ...) \
    JNIEXPORT jint JNICALL Java_com_garrobex_morpho_##cls##_##name( \
            JNIEnv *env, jobject self, jlong engine, __VA_ARGS__) { \
        return engine != 0 ? 0 : -1; \
    }

SETTER(MorphoHDR, nativeAddWaterMask, jobject image, jint flags)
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

SETTER(MorphoPhotoSolid, nativeAddWaterMask, jobject image, jint mask)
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
