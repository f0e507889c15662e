/*
 * Static helpers for OpenGL ES 2.0 setup: compileShader returns a shader handle, linkProgram joins
 * two such handles into a program, and checkGlError logs a pending GL error. Both builders signal
 * failure by returning 0 after deleting the failed object, so callers must test for 0. Every call
 * goes to whatever GL context is current on the calling thread.
 */
package com.garrobex.camera.ui.viewfinder;

import android.opengl.GLES20;

import com.garrobex.camera.util.Logger;

/**
 * OpenGL utility functions.
 */
public final class GlUtil {

    /**
     * glGetError returns one error flag and clears it, so this reports at most one pending error
     * per call; it returns false and logs a warning when a flag was set.
     */
    public static boolean checkGlError(final String tag, final String op) {
        boolean isOk = true;
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            isOk = false;
            Logger.warn(tag, op + ": glError " + error);
        }

        return isOk;
    }

    public static int compileShader(final int type, final String shaderSrc, final String tag) {
        int shader = 0;

        shader = GLES20.glCreateShader(type);
        checkGlError(tag, "glCreateShader type = " + type);

        GLES20.glShaderSource(shader, shaderSrc);
        GLES20.glCompileShader(shader);

        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        // A compile status of 0 means failure; the info log is read out before the shader is
        // deleted and 0 is returned.
        if (compiled[0] == 0) {
            Logger.noOpLog(tag, "Could not compile shader " + type + ":");
            Logger.noOpLog(tag, " " + GLES20.glGetShaderInfoLog(shader));
            // No reason to keep a bad shader loaded. Clean it now.
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    public static int linkProgram(final int vertexShader, final int fragmentShader,
            final String tag) {

        int program = 0;

        program = GLES20.glCreateProgram();
        if (program == 0) {
            Logger.noOpLog(tag, "Could not create program");

        } else {
            GLES20.glAttachShader(program, vertexShader);
            checkGlError(tag, "glAttachVertexShader");

            GLES20.glAttachShader(program, fragmentShader);
            checkGlError(tag, "glAttachFragmentShader");

            // The shaders are detached right after linking. The linked program keeps its compiled
            // code, but the shader objects themselves are not deleted here.
            GLES20.glLinkProgram(program);
            GLES20.glDetachShader(program, vertexShader);
            GLES20.glDetachShader(program, fragmentShader);

            final int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);

            // Link status is 1 (GL_TRUE) on success; any other value deletes the program and
            // yields 0.
            if (linked[0] != 1) {
                Logger.noOpLog(tag, "Could not link program: ");
                Logger.noOpLog(tag, GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        return program;
    }

}
