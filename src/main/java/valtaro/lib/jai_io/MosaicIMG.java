/*
 * Adapts an IMGImageReader to MosaicImageInterface. The constructor hands the file to the reader,
 * and the count and size queries pass straight through to it. getImage turns a (mosaic, channel,
 * x, y, z, time) coordinate into one flat image index, which the reader then loads. Spectral and
 * per-mosaic image-count queries return fixed values instead of reader data.
 */
package valtaro.lib.jai_io;

import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;

import javax.imageio.IIOException;

/**
 *  A MosaicImageInterface for the IMGImageReader
 */
public class MosaicIMG
implements MosaicImageInterface
{
	IMGImageReader _input;
	int _lastSequenceNumber = 1;

	public MosaicIMG(
		RandomAccessFile file)
	{
		_input = new IMGImageReader(new IMGImageReaderSpi());
		_input.setInput(file);
	}

	public BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z)
	throws IIOException
	{
		return getImage(m, c, x, y, z, 0);
	}

	/**
	 * The spectral index l is ignored, and the call is answered by the time-only overload.
	 */
	public BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z, 
		int t, 
		int l)
	throws IIOException
	{
		return getImage(m, c, x, y, z, t);
	}

	public BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z, 
		int t)
	throws IIOException
	{
		// A coordinate outside any of the reader's counts returns null instead of throwing.
		if((m >= 0) &&
			(m < _input.getNumMosaics()) &&
			(c >= 0) &&
			(c < _input.getNumChannels()) &&
			(t >= 0) &&
			(t < _input.getNumTimedSeries()) &&
			(x >= 0) &&
			(x < _input.getImgX(m)) &&
			(y >= 0) &&
			(y < _input.getImgY(m)) &&
			(z >= 0) &&
			(z < _input.getImgZ(m)))
		{
			//Calculate absolute sequence number of the mosaic
			int mosaicOffset = 0;
			// Images of earlier mosaics come first in the sequence, and each mosaic takes
			// X*Y*Z*channels slots. For example, a first mosaic of 2x3x1 tiles with 2 channels
			// places mosaic 1 at offset 12.
			for(int i = 0; i < m; i++)
			{
				mosaicOffset += _input.getImgX(i) * _input.getImgY(i) * _input.getImgZ(i) * _input.getNumChannels();
			}
			
			//Recall T and C are interweacing, so we stop advancing through one ...
			//   ... until we are done with the other
			int imageNum = t * _input.getNumPerTime() + //fully offset through the time elements
							mosaicOffset +              // offset through the mosaics
							c + (_input.getNumChannels() * (z + (_input.getImgZ(m) * (x + (_input.getImgX(m) * y)))));

			// Within a mosaic, channel varies fastest, then z, then x, then y. With 2 channels,
			// Z=1 and X=2, the coordinate c=1, z=0, x=1, y=1 gives 1 + 2*(0 + 1*(1 + 2*1)) = 7,
			// which becomes 19 after an offset of 12 at t=0.
			return _input.read(imageNum);
		}
		return null;
	}

	public int getNumberMosaics()
	throws IIOException
	{
		return (_input.getNumMosaics());
	}

	public int getTotalNumberImages() 
	throws IIOException
	{
		return _input.getTotalNumImages();
	}

	public int getNumberImages(int m)
	throws IIOException
	{
		return 1;
	}

	public int getNumberLambda(int m)
	throws IIOException
	{
		return 0;
	}

	public int getNumberImagesX(int m)
	throws IIOException
	{
		return _input.getImgX(m);
	}

	public int getNumberImagesY(int m)
	throws IIOException
	{
		return _input.getImgY(m);
	}

	public int getNumberImagesZ(int m)
	throws IIOException
	{
		return _input.getImgZ(m);
	}

	public int getNumberTimedSeries()
	throws IIOException
	{
		return _input.getNumTimedSeries();
	}

	/**
	 * Tile width and height both come from image 0 of the reader, so every mosaic is reported with
	 * that size.
	 */
	public int getWidth()
	throws IIOException
	{
		return _input.getWidth(0);
	}

	public int getHeight()
	throws IIOException
	{
		return _input.getHeight(0);
	}

	public double getOverlap(int m)
	throws IIOException
	{
		return _input.getOverlap(m);
	}

	public double getZDistUM(int m)
	throws IIOException
	{
		return _input.getZDist(m);
	}

	public double getXPixelResolutionUM()
	throws IIOException
	{
		return _input.getPixResolution();
	}

	public double getYPixelResolutionUM()
	throws IIOException
	{
		return _input.getPixResolution();
	}

	public int getNumberChannels(int m)
	throws IIOException
	{
		return _input.getNumChannels();
	}
}
