package com.sun.media.jai.codec;

import java.util.Iterator;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * How "filestore" writes a TIFF: strips or tiles, the compression, and the pages after the first.
 */
public class TIFFEncodeParam implements ImageEncodeParam
{
	private Iterator _extraImages = null;
	private boolean _writeTiled = false;
	/**
	 * TIFF compression code: 1 none (the default), 7 JPEG.
	 */
	private int _compression = 1;

	/**
	 * The RenderedImages it returns are written as the pages after the first.
	 */
	public void setExtraImages(Iterator extraImages)
	{
		_extraImages = extraImages;
	}

	public Iterator getExtraImages()
	{
		return _extraImages;
	}

	/**
	 * Tiles of the image's own tile size when true, strips otherwise.
	 */
	public void setWriteTiled(boolean writeTiled)
	{
		_writeTiled = writeTiled;
	}

	public boolean getWriteTiled()
	{
		return _writeTiled;
	}

	public void setCompression(int compression)
	{
		_compression = compression;
	}

	public int getCompression()
	{
		return _compression;
	}
}
