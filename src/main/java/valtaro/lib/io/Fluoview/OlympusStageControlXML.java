package valtaro.lib.io.Fluoview;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for stage mosaic settings. Every getter returns -1 unless the MosaicGeneral
 * signature attribute matched exactly.
 */
public class OlympusStageControlXML extends DefaultHandler
{
	private MosaicInfo[] _mosaicInfos = null;
	private int _timeDelay;
	private int _timeDuration;
	private int _numMosaics;
	private int _count = 0;
	private int _numChannels;
	private boolean _valid = false;
	
	public OlympusStageControlXML() 
	{
		super();
	}

	
    /**
     * Reads the general mosaic settings, the time settings and the settings
     * of each mosaic from the element's attributes.
     * 
     * @param namespaceURI
     *            The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being
     *            performed.
     * @param sName
     *            The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName
     *            The qualified name (with prefix), or the empty string if qualified names are not available.
     * @param attrs
     *            The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
     * @throws org.xml.sax.SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startElement
     */
    @Override
	public void startElement (String namespaceURI,
			String sName, // simple name
			String qName, // qualified name
			Attributes attrs
			) throws SAXException
			{
			//false means it is not a valid file format
			if(qName.trim().equals("MosaicGeneral"))
			{
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String attributeName = attrs.getQName(i);
					if (attributeName.trim().equals("numberMosaics"))
					{
						// A value that is not numeric throws NumberFormatException out of the
						// parse.
						_numMosaics = new Integer(attrs.getValue(i));
					}
					if (attributeName.trim().equals("signature"))
					{
						// This is the only place validity is set. Without this attribute the whole
						// file counts as invalid.
						_valid = attrs.getValue(i).equals("Stage Mosaic Olympus Fluoview");
					}
					if (attributeName.trim().equals("numberChannels"))
					{
						_numChannels = new Integer(attrs.getValue(i));
					}
				}
				// The array is sized from numberMosaics and must exist before any Mosaic element.
				// If the attribute is missing the size is 0, and any Mosaic element, or more of
				// them than declared, overruns the array.
				_mosaicInfos = new MosaicInfo[_numMosaics];
			}
			
			// Unlike MosaicGeneral, this name and Mosaic are matched without trimming.
			if (qName.equals("TimeInfo"))
			{
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String attributeName = attrs.getQName(i);
					if (attributeName.trim().equals("timeDelay"))
					{
						_timeDelay = new Integer(attrs.getValue(i));
					}
					if (attributeName.trim().equals("timeDuration"))
					{
						_timeDuration = new Integer(attrs.getValue(i));
					}					
				}
			}
			if (qName.equals("Mosaic"))
			{
				// _count moves on only in endElement, so all attributes of this element go into
				// the slot created here. A Mosaic before MosaicGeneral fails with a
				// NullPointerException.
				_mosaicInfos[_count] = new MosaicInfo();
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String attributeName = attrs.getQName(i);
					if (attributeName.trim().equals("numberX"))
					{
						_mosaicInfos[_count]._numImgsX = new Integer(attrs.getValue(i));
					}
					if (attributeName.trim().equals("numberY"))
					{
						_mosaicInfos[_count]._numImgsY = new Integer(attrs.getValue(i));
					}
					if (attributeName.trim().equals("numberZ"))
					{
						_mosaicInfos[_count]._numImgsZ = new Integer(attrs.getValue(i));
					}
					if (attributeName.trim().equals("overlapPerc"))
					{
						_mosaicInfos[_count]._overlapPerc = new Double(attrs.getValue(i));
					}
					if (attributeName.trim().equals("stepSizeUM"))
					{
						_mosaicInfos[_count]._stepSize = new Double(attrs.getValue(i));
					}
					if (attributeName.trim().equals("stageSizeX"))
					{
						_mosaicInfos[_count]._fovX = new Double(attrs.getValue(i));
					}
					if (attributeName.trim().equals("stageSizeY"))
					{
						_mosaicInfos[_count]._fovY = new Double(attrs.getValue(i));
					}
				}
			}
    }

    /**
     * Advances to the next mosaic when a Mosaic element ends.
     * 
     * @param namespaceURI
     *            The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being
     *            performed.
     * @param sName
     *            The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName
     *            The qualified name (with prefix), or the empty string if qualified names are not available.
     * @throws org.xml.sax.SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#endElement
     */
    @Override
	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) throws SAXException
    {
        if (qName.equals("Mosaic"))
		{
        	_count++;
		}
     }
    
    /**
     * Attributes missing from a Mosaic element leave the matching field at 0.
     */
    private class MosaicInfo
    {
    	public int _numImgsX;
		public int _numImgsY;
		public int _numImgsZ;
		public double _overlapPerc;
		public double _fovX;
		public double _fovY;
		public double _stepSize;
    	
		public MosaicInfo()
		{
			super();
		}
    }


	/**
	 * @return -1 if !_valid
	 * 	_numImgsX
	 */
	public int getNumberImagesX(int mosaic)
	{
		// mosaic must be in 0..getNumberMosaics()-1. Other indexes throw rather than return -1.
		return _valid ? _mosaicInfos[mosaic]._numImgsX : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	_numImgsY
	 */
	public int getNumberImagesY(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._numImgsY : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	_numImgsZ
	 */
	public int getNumberImagesZ(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._numImgsZ : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	_overlapPerc	percentage overlap
	 */
	public double getOverlapPercentage(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._overlapPerc : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	_stepSize	microns
	 */
	public double getZStepSize(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._stepSize : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	the field of view in x
	 */
	public double getFOVX(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._fovX : -1;
	}

	/**
	 * @return -1 if !_valid
	 * 	the field of view in y
	 */
	public double getFOVY(int mosaic)
	{
		return _valid ? _mosaicInfos[mosaic]._fovY : -1;
	}
	
	/**
	 * @return -1 if !_valid 	the value of the delay parameter
	 * 
	 */
	public int getTimeDelay()
	{
		return _valid ? _timeDelay : -1;
	}	
	/**
	 * @return -1 if !_valid 	the value of the duration parameter
	 * 
	 */
	public int getTimeDuration()
	{
		return _valid ? _timeDuration : -1;
	}	

	/**
	 * @return -1 if !_valid 	the number of mosaics in the xml file
	 * 
	 */
	public int getNumberMosaics()
	{
		return _valid ? _numMosaics : -1;
	}
	
	/**
	 * @return -1 if !_valid 	the number of Channels in the xml file
	 * 
	 */
	public int getNumberChannels()
	{
		return _valid ? _numChannels : -1;
	}
	/**
	 * @return true if _valid
	 */
	public boolean isValid()
	{
		return _valid;
	}
}
