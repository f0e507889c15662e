/*
 * Image-data subclass whose close first frees destination image data through the panorama engine,
 * then zeroes its pointer before the parent close runs.
 */
package com.garrobex.morpho;

import com.jalravik.core.MorphoPanoramaGP;

public class	PanoramaMorphoImageDataEx extends	MorphoImageDataEx
{
	protected long	mDestImageDataPtr = 0;
	
	/**
	 * Constructor
	 */
	public PanoramaMorphoImageDataEx(int size, int sizeY, String	exif_text)
	{
		super(size, sizeY, exif_text);
	}

	@Override
	public void close() 
	{
		MorphoPanoramaGP.freeDestImageData(this);
		mDestImageDataPtr  = 0;
		super.close();
	}
}
