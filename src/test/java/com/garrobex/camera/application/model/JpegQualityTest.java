/*
 * Checks that JpegQuality.fromValue returns standard quality for 75 and fine quality for 80.
 */
package com.garrobex.camera.application.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JpegQualityTest {

    @Test
    public void fromValueMatchesStoredQualityOrFallsBackToFine() {
        assertEquals(JpegQuality.IQ_STANDARD, JpegQuality.fromValue(75));
        assertEquals(JpegQuality.IQ_FINE, JpegQuality.fromValue(80));
    }
}
