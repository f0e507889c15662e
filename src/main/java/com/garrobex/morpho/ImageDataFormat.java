package com.garrobex.morpho;

/**
 * Corresponds to the available Image Data Formats in MorphoImageData.
 *
 */
public enum ImageDataFormat
{
    /**
     * Format type: 4 bytes per pixel. Contains 8 bits of Alpha, Red, Green and Blue pixel data.
     * Format is 32 bits per pixel packed from high to low: ARGB.
     */
    ARGB8888,

    /**
     * Format type: 4 bytes per pixel. Contains 8 bits of Blue, Green, Red and Alpha pixel data.
     */
    BGRA8888,

    /**
     * Format type. Contains 5 bits of Red and Blue pixel data. 6 bits of Green.
     * Format is 16 bits per pixel packed from high to low: RGB565.
     *
     */
    RGB565,

    /**
     * Format type: 3 bytes per pixel. Contains 8 bits of Red, Green and Blue pixel data.
     */
    RGB888,

    /**
     * Format type: 4 bytes per pixel. Contains 8 bits of Red, Green, Blue and Alpha pixel data.
     */
    RGBA8888,

    /**
     * Format type. Contains separate planes for Y, U and V pixel data.
     * The Y plane is fully sampled, and the U and V planes are both sub sampled horizontally by 2.
     */
    YUV422_PLANAR,

    /**
     * Format type. Semi-planar format with two planes.
     * One fully-sampled Y plane and one half-horizontally and full-vertically sampled chroma plane.
     */
    YUV422_SEMIPLANAR,

    /** Format type. Contains 1 byte of U, 1 byte of Y, 1 byte of V then 1 byte of Y pixel data. */
    YUV422_UYVY,

    /** Format type. Contains 1 byte of U, 1 byte of V, 1 byte of Y then 1 byte of Y pixel data. */
    YUV422_UVYY,

    /** Format type. Contains 1 byte of Y, 1 byte of U, 1 byte of Y then 1 byte of V pixel data. */
    YUV422_YUYV,

    /** Format type. Contains 1 byte of V, 1 byte of U, 1 byte of Y then 1 byte of Y pixel data. */
    YUV422_VUYY,

    /** Format type. Contains 1 byte of Y, 1 byte of V, 1 byte of Y then 1 byte of U pixel data. */
    YUV422_YVYU,

    /** Format type. Contains 1 byte of Y, 1 byte of Y, 1 byte of U then 1 byte of V pixel data. */
    YUV422_YYUV,

    /** Format type. Contains 1 byte of V, 1 byte of Y, 1 byte of U then 1 byte of Y pixel data. */
    YUV422_VYUY,

    /** Format type. Contains 1 byte of Y, 1 byte of Y, 1 byte of V then 1 byte of U pixel data. */
    YUV422_YYVU,

    /**
     * Format type. Semi-planar format with two planes, sub-sample 4:2:0: a full Y plane, then one
     * interleaved chroma plane at half width and half height. Total size is width*height*3/2
     * bytes; for example, 640x480 gives 307200 bytes of Y plus 153600 bytes of chroma, 460800 in
     * all. MorphoImageData's three-argument constructor and getSampleBytes() both assume this
     * layout.
     */
    YUV420_SEMIPLANAR,

    /** Format type. Semi-planar format with two planes, YVU sub-sample 4:2:0. */
    YVU420_SEMIPLANAR,

    /** Format type. Semi-planar format with two planes, YVU sub-sample 4:2:2. */
    YVU422_SEMIPLANAR;

} //end enum ImageDataFormat
