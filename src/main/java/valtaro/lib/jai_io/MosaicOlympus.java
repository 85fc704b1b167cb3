/*
 * Reads a FluoView stage mosaic described by an XY stage log, where each (x, y) stage position is
 * a separate multipage TIFF. The constructor takes the tile size from the first directory of the
 * first listed file. It takes the channel count, Z count and pixel resolution from the page name
 * of that file's second directory, then derives the overlap percentage; all of these stay fixed
 * afterwards. getImage maps a channel and z slice to one page of the tile's file and decodes only
 * that page. Only one mosaic and one time point are reported.
 */
package valtaro.lib.jai_io;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import valtaro.lib.io.Fluoview.PageNameParser;
import valtaro.lib.io.Fluoview.XYLogParser;

/**
 *  Provides access to Olympus FluoView mosaic images.
 */
public class MosaicOlympus
implements MosaicImageInterface
{
	private static final int IMAGEDESCRIPTION = 270;
	private static final int PAGENAME = 285;
    private static final int TIFF_IMAGELENGTH = 257;
    private static final int TIFF_IMAGEWIDTH = 256;

	/**
	 * Supplies the tile counts in X and Y, the image file for each stage position, and the stage X
	 * dimension used for the overlap.
	 */
	private final XYLogParser _logParser;
	private final int _numChannels;
	private final int _numZ;
	private final String _unitsX;
	private final String _unitsY;
	private final float _dimX;
	private final float _dimY;
	private final float _overlap;
	private final int _width;
	private final int _height;

	public MosaicOlympus(
		File input)
	throws
		IllegalArgumentException, IOException
	{
		//Initialize the XYLogParser
		_logParser = new XYLogParser(input);

		//Locate the first image file.
		File firstImg  = _logParser.getFirstFile();

		if(firstImg == null)
			throw new IllegalArgumentException("There are no valid image files specified by the log file");

		System.out.println(firstImg.getAbsolutePath());

		//Open stream
		FileSeekableStream imgIn = new FileSeekableStream(firstImg);

		//Get Main IFD
		TIFFDirectory mainIFD = new TIFFDirectory(imgIn, 0);
		_width = (int) mainIFD.getFieldAsLong(TIFF_IMAGEWIDTH);
		_height = (int) mainIFD.getFieldAsLong(TIFF_IMAGELENGTH);

		//Now find the image's page name
		TIFFDirectory firstIFD = new TIFFDirectory(imgIn, 1);
		// Both directories are parsed before the stream is closed, so the later field reads on
		// them need no open stream.
		imgIn.close();
		TIFFField pageName = firstIFD.getField(PAGENAME);
		PageNameParser pnparse = new PageNameParser(pageName.getAsString(0));
	  _numChannels = pnparse.get_numC();
	  _numZ = pnparse.get_numZ();

		//We can't asign single values for this, maybe this should become an array...
		_dimX = (float)pnparse.get_xResolution() * _width;
		// _dimX and _dimY are the physical extent of one tile, computed as resolution times pixel
		// count; for 512 pixels at 0.5 per pixel that is 256. The overlap below is the share of
		// _dimX not covered by the log's X dimension, as a percentage: 230 against 256 gives (1 -
		// 230/256)*100, about 10.2.
		_dimY = (float)pnparse.get_yResolution() * _height;

		_unitsX = pnparse.get_xUnit();
		_unitsY = pnparse.get_yUnit();

		//Compute the overlap
		_overlap = (1-(_logParser.getDimensionX() / _dimX))*100;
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
		// Coordinates are checked against the reported counts, so m and t must both be 0. The X
		// and Y checks can themselves throw if the log gave no counts. Out-of-range input throws
		// instead of returning null.
		if(
			(m >= 0) && (m < getNumberMosaics()) &&
			(c >= 0) && (c < getNumberChannels(m)) &&
			(x >= 0) && (x < getNumberImagesX(m)) &&
			(y >= 0) && (y < getNumberImagesY(m)) &&
			(z >= 0) && (z < getNumberImagesZ(m)) &&
			(t >= 0) && (t < getNumberTimedSeries()))
		{
				// Each (x, y) position has its own file, and channel and z then select the page
				// within it.
				File imgFile = _logParser.getFile(x,y);
				try(FileSeekableStream stream = new FileSeekableStream(imgFile))
				{

					ParameterBlockJAI pb = new ParameterBlockJAI("tiff");

					pb.setParameter("stream", stream);
					// Pages keep all channels of one z slice together: with 3 channels, c=1 and
					// z=2 read page 1 + 2*3 = 7.
					pb.setParameter("page",c + (z * getNumberChannels(m)));			

					//Obtain Only the image requested.
					RenderedOp op = JAI.create("tiff", pb);

					// The copy returned does not need the stream, which is closed on return.
					return op.getAsBufferedImage();
				}
				catch(IOException ioe)
				{
					// I/O failures are rethrown as IIOException, with the original exception kept
					// as the cause.
					throw new IIOException(ioe.getMessage (), ioe);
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
		//Only a single mosaic is supported for this format
		return 1;

	}

	public int getTotalNumberImages() 
	throws
		IIOException
	{
		int sum = 0;
		// Sums X*Y*Z for each mosaic without multiplying in channels, so with a single mosaic this
		// equals getNumberImages(0).
		for(int i = 0; i < getNumberMosaics(); i++)
		{
			sum += getNumberImages(i);
		}

		return sum;
	}

	public int getNumberImages(int m)
	throws
		IIOException
	{
		return getNumberImagesX(m) * getNumberImagesY(m) * getNumberImagesZ(m);
	}

	public int getNumberLambda(int m)
	throws
		IIOException
	{
		//TODO: Not read from the file; always a single spectral element.
		return 1;
	}

	public int getNumberImagesX(int m)
	throws 
		IIOException
	{
		int retval = _logParser.getNumberImagesX();
		// A value of -1 from the parser marks a log that could not be read for counts and is
		// turned into an exception.
		if(retval == -1)
			throw new IIOException("XYSTAGE.LOG couldn't be parsed.");

		return retval;
	}

	public int getNumberImagesY(int m)
	throws 
		IIOException
	{
		int retval = _logParser.getNumberImagesY();
		if(retval == -1)
			throw new IIOException ("XYSTAGE.LOG couldn't be parsed.");

		return retval;
	}

	public int getNumberImagesZ(int m)
	throws 
		IIOException
	{
		return _numZ;
	}

	public int getNumberTimedSeries()
	throws
		IIOException
	{
		return 1;
	}

	public int getNumberChannels(int m)
	throws
		IIOException
	{
		return _numChannels;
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
		return _overlap;
	}
	
	public double getZDistUM(int mosaic)
	throws 
		IIOException
	{
		//TODO: Placeholder value.
		return 1.0;
	}

	public double getXPixelResolutionUM() 
	throws
		IIOException
	{
		//TODO: Placeholder value.
		return 1.0;
	}

	public double getYPixelResolutionUM()
	throws
		IIOException
	{
		//TODO: Placeholder value.
		return 1.0;
	}
}
