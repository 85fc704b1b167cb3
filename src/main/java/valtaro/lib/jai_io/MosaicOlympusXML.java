package valtaro.lib.jai_io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.xml.parsers.SAXParserFactory;

import valtaro.lib.io.Fluoview.OlympusStageControlXML;
import valtaro.lib.util.MosaicFileUtilities;

/**
 *  Provides access to Olympus FluoView stage mosaics described by an XML file
 *  (MosaicGeneral signature "Stage Mosaic Olympus Fluoview").
 *  The XML names no image files: the images are the pages of the multi-page TIFF
 *  with the XML's base name in the same folder (name.xml, name.tif), in the order
 *  MosaicIMG uses: time, mosaic, tile row y, tile column x, z, channel fastest.
 *  Width and height are those of page 0, the overlap is overlapPerc, the z distance
 *  stepSizeUM, the x and y pixel resolution stageSizeX / width and stageSizeY / height (of mosaic 0),
 *  and the number of time points the page count divided by the pages of one time point.
 */
public class MosaicOlympusXML
implements MosaicImageInterface
{
	private final OlympusStageControlXML _xml;
	private final ImageReader _input;
	private final int _numImages;
	private final int _numPerTime;
	private final int _width;
	private final int _height;

	public MosaicOlympusXML(
		File xml)
	throws
		IOException
	{
		_xml = new OlympusStageControlXML();
		try
		{
			// The OlympusStageControlXML object is the SAX handler and collects the mosaic
			// description. Any parse failure becomes an IOException naming the file.
			SAXParserFactory.newInstance().newSAXParser().parse(xml, _xml);
		}
		catch(Exception ex)
		{
			throw new IOException("Unable to read " + xml.getName() + ": " + ex.getMessage(), ex);
		}

		//The images are in the TIFF of the same base name
		File tiff = new File(xml.getParent(), MosaicFileUtilities.parseBaseName(xml) + ".tif");
		// next() throws NoSuchElementException when no TIFF reader is registered with ImageIO.
		_input = ImageIO.getImageReadersByFormatName("tiff").next();
		_input.setInput(ImageIO.createImageInputStream(tiff));
		// Passing true lets the reader scan the whole file to count its pages.
		_numImages = _input.getNumImages(true);
		_width = _input.getWidth(0);
		_height = _input.getHeight(0);

		// A time point holds the pages of all mosaics one after another, so its size is their sum.
		int perTime = 0;
		for(int m = 0; m < getNumberMosaics(); m++)
			perTime += getNumberImages(m);
		_numPerTime = perTime;
	}

	public BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z, 
		int t, 
		int l)
	throws 
		IIOException
	{
		// The lambda index is ignored, as getNumberLambda is always 1.
		return getImage(m, c, x, y, z, t);
	}

	public BufferedImage getImage(
		int m,
		int c,
		int x,
		int y,
		int z,
		int t)
	throws
		IIOException
	{
		if(
			(m >= 0) && (m < getNumberMosaics()) &&
			(c >= 0) && (c < getNumberChannels(m)) &&
			(x >= 0) && (x < getNumberImagesX(m)) &&
			(y >= 0) && (y < getNumberImagesY(m)) &&
			(z >= 0) && (z < getNumberImagesZ(m)) &&
			(t >= 0) && (t < getNumberTimedSeries()))
		{
			//Offset through the mosaics before m
			int mosaicOffset = 0;
			for(int i = 0; i < m; i++)
				mosaicOffset += getNumberImages(i);

			// Page of a tile within its mosaic, channel fastest. With 2 channels, 3 z slices and 4
			// columns, c=1, z=2, x=1, y=1 gives 1 + 2 * (2 + 3 * (1 + 4 * 1)) = 35, before the
			// mosaic and time offsets are added.
			int page = t * _numPerTime +
						mosaicOffset +
						c + (getNumberChannels(m) * (z + (getNumberImagesZ(m) * (x + (getNumberImagesX(m) * y)))));
			try
			{
				return _input.read(page);
			}
			catch(IOException ioe)
			{
				// Read errors are rethrown as IIOException to keep the declared exception type.
				throw new IIOException(ioe.getMessage(), ioe);
			}
		}
		throw new IIOException("Parameters are less than 0 or exceed what is permitted.");
	}

	public BufferedImage getImage(
		int m, 
		int c, 
		int x, 
		int y, 
		int z) 
	throws
		IIOException
	{
		//Forward the call to the other method.
		return getImage(m,c,x,y,z,0);
	}

	public int getNumberMosaics()
	throws
		IIOException
	{
		return _xml.getNumberMosaics();
	}

	public int getTotalNumberImages() 
	throws
		IIOException
	{
		return _numImages;
	}

	public int getNumberImages(int m)
	throws
		IIOException
	{
		// channels included: each tile and z slice holds one page per channel
		return getNumberImagesX(m) * getNumberImagesY(m) * getNumberImagesZ(m) * getNumberChannels(m);
	}

	public int getNumberLambda(int m)
	throws
		IIOException
	{
		return 1;
	}

	public int getNumberImagesX(int m)
	throws 
		IIOException
	{
		return _xml.getNumberImagesX(m);
	}

	public int getNumberImagesY(int m)
	throws 
		IIOException
	{
		return _xml.getNumberImagesY(m);
	}

	public int getNumberImagesZ(int m)
	throws 
		IIOException
	{
		return _xml.getNumberImagesZ(m);
	}

	public int getNumberTimedSeries()
	throws
		IIOException
	{
		// Integer division: pages beyond the last whole time point are not counted.
		return _numImages / _numPerTime;
	}

	public int getNumberChannels(int m)
	throws
		IIOException
	{
		// All mosaics share one channel count, so m is ignored.
		return _xml.getNumberChannels();
	}

	public int getWidth()
	throws
		IIOException
	{
		return _width;
	}

	public int getHeight()
	throws
		IIOException
	{
		return _height;
	}

	public double getOverlap(int m)
	throws
		IIOException
	{
		return _xml.getOverlapPercentage(m);
	}

	public double getZDistUM(int m)
	throws 
		IIOException
	{
		return _xml.getZStepSize(m);
	}

	public double getXPixelResolutionUM() 
	throws
		IIOException
	{
		// The field of view of mosaic 0 is used for every mosaic: 500 um over 1000 pixels gives
		// 0.5 um per pixel.
		return _xml.getFOVX(0) / _width;
	}

	public double getYPixelResolutionUM()
	throws
		IIOException
	{
		return _xml.getFOVY(0) / _height;
	}
}
