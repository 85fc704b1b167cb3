package valtaro.lib.jai_io;

import java.awt.image.BufferedImage;

import javax.imageio.IIOException;

/**
 * Provides a uniform way to access mosaic images.
 */


public interface MosaicImageInterface
{
	/**
	 * Obtains a BufferedImage corrisponding to the specified coordinate,
	 * including a spectral element.
	 */
	BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z, 
		int t, 
		int l)
	throws IIOException;

	/** Queries for an image corresponding to the specified parameters,
	 * including a time element.
	 */
	BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z, 
		int t)
	throws IIOException;
	
	/**
	 * Obtains an image corresponding to the spefified coordinate
	 * at the first time element.
	 * 
	 * @return BufferedImage
	 */
	BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z)
	throws IIOException;


	/**
	 * Provides the number of mosaics present in a given file.
	 */
	int getNumberMosaics()
	throws IIOException;
	
	/**
	 * Provides the total number of images in a given mosaic image file.
	 */
	int getTotalNumberImages()
	throws IIOException;

	/**
	 * Provides the number of images in a given mosaic
	 */
	int getNumberImages(int m)
	throws IIOException;
	
	/**
	 * Provides the number of spectral elements per spatial element.
	 */
	int getNumberLambda(int m)
	throws IIOException;
	
	/**
	 * Provides the number of channels per spatial element.
	 */
	int getNumberChannels(int m)
	throws IIOException;

	/**
	 * Provides the number of images in the X direction, in the specified mosaic
	 */
	int getNumberImagesX(int m)
	throws IIOException;

	/**
	 * Provides the number of images in the Y direction, in the specified mosaic
	 */
	int getNumberImagesY(int m)
	throws IIOException;

	/**
	 * Provides the number of images in the Z direction, in the specified mosaic
	 */
	int getNumberImagesZ(int m)
	throws IIOException;

	/**
	 * Provides the number of time series elements present.
	 */
	int getNumberTimedSeries()
	throws IIOException;

	/**
	 * Provides the number of pixels per mosaic element in the X direction.
	 */
	int getWidth()
	throws IIOException;

	/**
	 * Provides the number of pixels per mosaic element in the Y direction
	 */
	int getHeight()
	throws IIOException;
	
	/**
	 * Provides the overlap between the mosaic elements.
	 */
	double getOverlap(int m)
	throws IIOException;
	
	/**
	 * Provides the physical distance between z slices in the mosaics
	 * Specified in microns.
	 */
	double getZDistUM(int m)
	throws IIOException;
	
	/** 
	 * Provides the physical number of microns per x pixel.
	 */
	double getXPixelResolutionUM()
	throws IIOException;
	
	/**
	 * Provides the number of microns per pixel in the y direction
	 */
	double getYPixelResolutionUM()
	throws IIOException;
}
