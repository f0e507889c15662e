/*
 * Empty callback interface that declares no methods for implementers.
 */
package com.garrobex.morpho;

public interface	MorpoJpegEngineCallback
{
}
