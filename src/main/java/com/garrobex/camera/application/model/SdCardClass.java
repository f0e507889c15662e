/*
 * Memory card speed categories plus internal storage; no ids are attached, so only name or ordinal
 * identifies each one.
 */
package com.garrobex.camera.application.model;

public enum SdCardClass {
    CLASS_0,
    CLASS_2,
    CLASS_4,
    CLASS_6,
    CLASS_10,
    UHS1,
    INTERNAL
}
