package valtaro.lib.jai_io;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;

/**
 * METiffObj wraps the common operations for reading and writing
 * multipage TIFF images.
 */
public class METiffObj
{
	//class variables
	private File m_file = null;
	/**
	 * Stays 0 until open() or addImage() sets it; getHeight() returns -1 while no input stream is
	 * open.
	 */
	private long m_nHeight = 0;
	private long m_nWidth = 0;
	/**
	 * -1 after open() when the first directory has no tile width or height tag.
	 */
	private long m_nTileWidth = 0;
	private long m_nTileHeight = 0;
	private int m_nImages = 0;
	private int m_nCurPage = 0;
	private FileSeekableStream m_inputStream;
	private PlanarImage m_currentImage;
	@SuppressWarnings("unused")
	private long [] m_nIFDOffsets;
	private ColorModel m_ColorModel;
	private SampleModel m_SampleModel;
	
	private static final int TIFF_IMAGELENGTH = 257;
	private static final int TIFF_IMAGEWIDTH = 256;	
	private static final int TIFF_TILEWIDTH = 322;
	private static final int TIFF_TILEHEIGHT = 323;
	/**
	 * Holds every page in order; saveFile() writes element 0 as the main image and the rest as
	 * extra pages.
	 */
	private Vector m_VImages = new Vector(100, 100);
		
	public boolean open(String filePath)
	{
		//Initialize the File Object
		m_file = new File(filePath);
		// Only clears fields; it does not return early, so the FileSeekableStream constructor
		// below runs for a missing file as well.
		if(!m_file.exists())
		{
			m_inputStream = null;
			m_currentImage = null;
			m_ColorModel = null;
			m_SampleModel = null;
			m_nImages = 0;
		}
		
		//Open File
		try
		{
			m_inputStream = new FileSeekableStream(m_file);
			// Counts every directory, but dimensions and tiling are read from directory 0 only.
			m_nImages = TIFFDirectory.getNumDirectories(m_inputStream);
			
			//Get Image Dimensions
			TIFFDirectory td = new TIFFDirectory(m_inputStream,0);
			m_nHeight = td.getFieldAsLong(TIFF_IMAGELENGTH);
			m_nWidth = td.getFieldAsLong(TIFF_IMAGEWIDTH);
			// The catch here assumes a missing tile tag shows up as a NullPointerException from
			// getFieldAsLong.
			try
			{
				m_nTileWidth = td.getFieldAsLong(TIFF_TILEWIDTH);
				m_nTileHeight = td.getFieldAsLong(TIFF_TILEHEIGHT);
			}
			catch(NullPointerException npe)
			{
				m_nTileWidth = -1;
				m_nTileHeight = -1;
			}
			
			//Test Tiling
			boolean tw = td.isTagPresent(TIFF_TILEWIDTH);
			boolean th = td.isTagPresent(TIFF_TILEHEIGHT);
			if(tw && th)
				System.out.println("Tiled image detected");
			
			//Extract Image Offsets
			m_nIFDOffsets = new long[m_nImages];
			
			// Each page becomes a JAI "tiff" image that shares the one stream, so the stream must
			// stay open until flush().
			for(int i = 0; i < m_nImages; i++)
			{
				td = new TIFFDirectory(m_inputStream,i);
				m_nIFDOffsets[i] = td.getIFDOffset();

				//Dump Images into Vector
				ParameterBlock pb = new ParameterBlock();
				pb.add(m_inputStream);
				pb.add(null);
				pb.add(i);
				// Pages are appended, so calling open() twice without flush() leaves the earlier
				// pages at the front of the vector.
				m_VImages.add(JAI.create("tiff",pb));
				
			}
			// Both models come from page 0 and are taken as valid for every page.
			m_ColorModel = ((PlanarImage)m_VImages.elementAt(0)).getColorModel();
			m_SampleModel = ((PlanarImage)m_VImages.elementAt(0)).getSampleModel();
		}
		catch(IOException e)
		{
			System.out.println("Exception occured: " + e.getMessage());
			e.printStackTrace();
			return(false);
		}
		return(true);
	}
	
	/**
	 * Get Height of images stored in Multipage TIFF
	 * 
	 * @return long
	 */
	public long getHeight()
	{
		if(m_inputStream == null)
			return(-1);
		return(m_nHeight);		
	}
	
	/**
	 * Get Width of images stored in Multipage TIFF
	 * 
	 * @return long
	 */
	public long getWidth()
	{
		if(m_inputStream == null)
			return(-1);
		return(m_nWidth);		
	}
	
	/**
	 * Get tile width of images stored in Multipage TIFF (only if tiled)
	 * 
	 * @return long
	 */
	public long getTileWidth()
	{
		if(m_inputStream == null)
			return(-1);
		return(m_nTileWidth);		
	}
	
	/**
	 * Get tile height of images stored in Multipage TIFF (only if tiled)
	 * 
	 * @return long
	 */
	public long getTileHeight()
	{
		if(m_inputStream == null)
			return(-1);
		return(m_nTileHeight);		
	}
	
	/**
	 * Select new page to read from
	 * 
	 * @param newPage
	 * @return boolean
	 */
	public boolean selectPage(int newPage)
	{
		// A page outside 0..m_nImages-1 leaves the current page unchanged.
		if(newPage >= 0 && newPage < m_nImages)
		{
			m_currentImage = (PlanarImage)m_VImages.elementAt(newPage);
		}
		else
			return(false);
		return(true);
	}
	
	/**
	 * Returns the number of TIFF images stored in this multipage TIFF
	 * 
	 * @return int
	 */
	public int getNumImages()
	{
		return(m_nImages);
	}
	
	/**
	 * Returns the current page
	 * 
	 * @return PlanarImage
	 */	
	public PlanarImage getAsPlanar()
	{
		if(m_currentImage == null)
			return(null);
		return(m_currentImage);
	}
	
	/**
	 * Selects the new page, then returs the page.
	 * 
	 * @param newPage
	 * @return PlanarImage
	 */
	public PlanarImage getAsPlanar(int newPage)
	{
		if(!selectPage(newPage))
			return(null);
		return(m_currentImage);
	}
	
	/**
	 * Adds a page to the current MTT object.
	 * 
	 * @param ri
	 * @return true - if successful
	 */
	public boolean addImage(RenderedImage ri)
	{
		// The first image sets the height, width and models that every later image is checked
		// against.
		if(m_nImages == 0)
		{
			//Add First Image.  Accept all Sample Models, etc...
			m_nHeight = ri.getHeight();
			m_nWidth = ri.getWidth();
			m_ColorModel = ri.getColorModel();
			m_SampleModel = ri.getSampleModel();
		}
		else
		{
			//Test fields against supplied data
			if(ri.getHeight() != m_nHeight || ri.getWidth() != m_nWidth)
				return(false);
			// The image is rejected when its SampleModel or its ColorModel differs from page 0.
			if(!ri.getSampleModel().equals(((RenderedImage)m_VImages.elementAt(0)).getSampleModel()))
				return(false);
			if(!ri.getColorModel().equals(((RenderedImage)m_VImages.elementAt(0)).getColorModel()))
				return(false);
		}
		
		//Add Image
		m_VImages.add(new RenderedImageAdapter(ri));
		m_nImages++;
		
		return(true);
	}
	
	/**
	 * Saves MTT Object to file
	 * 
	 * @param szNewName
	 * @return boolean
	 */
	public boolean saveFile(String szNewName)
	{
		TIFFEncodeParam teParm = new TIFFEncodeParam();
	
		// Skips element 0 because it is passed as the source below; the remaining elements are
		// written as extra pages.
		Iterator VIit = m_VImages.iterator();
		//Rid of first element
		VIit.next();
		teParm.setExtraImages(VIit);
			
		//Parameter Block
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(m_VImages.elementAt(0));
		pb.add(szNewName);
		pb.add("tiff");
		pb.add(teParm);
		
		RenderedImage ri = JAI.create("filestore",pb);
		
		// "filestore" returns the stored image, and null when it failed.
		if(ri == null)
		    return(false);
		
		return(true);
	}
	
	/**
	 * Flushes all Image and attributes.
	 * Reinitializes object
	 * 
	 * @throws IOException
	 */
	public void flush()
	throws IOException
	{
		// No stream is open when the pages were only added, or when flush() is called twice.
		if(m_inputStream != null)
			m_inputStream.close();
		m_currentImage = null;
		m_inputStream = null;
		m_VImages = null;
		m_ColorModel = null;
		m_SampleModel = null;
		m_nImages = 0;
		m_nHeight = 0;
		m_nWidth = 0;
		System.gc();
		// A fresh vector is needed because open() and addImage() append to m_VImages.
		m_VImages = new Vector(100,100);
	}
	
	/**
	 * getColorModel
	 * 
	 * Returns the ColorModel of tiff objects
	 */
	public ColorModel getColorModel()
	{
		return(m_ColorModel);
	}
	
	/**
	 * Returns the SampleModel of the tiff objects
	 * 
	 * @return SampleModel
	 */
	public SampleModel getSampleModel()
	{
		return(m_SampleModel);
	}
	
	
} //End of METiffObj Class Object
