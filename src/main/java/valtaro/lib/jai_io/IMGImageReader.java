package valtaro.lib.jai_io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import valtaro.lib.io.RTS2000.nikonStruct;

/**
 * This class reads the binary IMG files taken from Nikon microscopes.
 */
public class IMGImageReader extends ImageReader
{
	RandomAccessFile 	_input = null;
	long				_imagePos;
	boolean 			_gotHeader = false;

	private int        _width = 0;
	private int        _height = 0;
	private int        _numImg = 0;

	private int        _lastIndex = 0;
    private int        _bpp = 1;
	
	// This class reads in the header and supplies all the meta-data info for the microscope.
	private nikonStruct		_metadata = null;
    
	public IMGImageReader( ImageReaderSpi originatingProvider)
	{
		super( originatingProvider );
	}
	
	/**
	 * This metadata is not used at this time... If the need arises, it will need to be implemented
	 */
	public IIOMetadata getStreamMetadata()
	{
		return null;
	}

	/**
	 * This metadata is not used at this time... If the need arises, it will need to be implemented
	 */
	public IIOMetadata getImageMetadata( int $imageindex )
	{
		return null;
	}

	// Read the files header
	private void readMetadata() throws IOException, IllegalStateException
	{
		if ( _gotHeader ) return;
		
		// Set before parsing, so a failed header read is not retried on later calls until setInput
		// clears the flag.
		_gotHeader = true;

		// All three header parts must parse, in this order, before any size or offset is taken;
		// any failure raises an IOException with the struct's last error.
		if ( (_metadata.getMainHeader()) && (_metadata.getSequenceHeader()) && (_metadata.getSequenceFooter()) )
        {
		    _numImg = _metadata.nCurNumImages;
		    _width = _metadata.nCurWidth;
		    _height = _metadata.nCurHeight;
		    // Bytes per pixel, e.g. a bit depth of 16 gives 2; depths under 8 give 0.
		    _bpp = _metadata.nCurBitDepth / 8;
		    _imagePos = _metadata.nCurImageOffset;
        }
		else
			throw new IOException( "Error: " + _metadata.getLastError() );
	}
	
	/**
	 * See the simpler setInput() for details
	 */
	public void setInput( Object $input )
	{
		setInput( $input, false, false );
	}
	
	/**
	 * See the simpler setInput() for details
	 */
	public void setInput( Object $input, boolean $isStreamable )
	{
		setInput( $input, $isStreamable, false );
	}
	
	/**
	 * Sets input that is used by the reader.  The input has to be a RandomAccessFile
	 * with a Nikon signature.
	 */
	public void setInput( Object $input, boolean $isStreamable, boolean $ignoreMetadata )
	{
		if ( ($input != null) && ($input instanceof RandomAccessFile) )
		{
		    try
            {
                // The signature check runs on the same file before this reader keeps it.
                if ( ! originatingProvider.canDecodeInput( $input ) )
                  throw new IllegalArgumentException( "Bad input.  File does not posess a Nikon signature." );
            }
            catch ( IOException e )
            {
                throw new IllegalArgumentException( "Bad input.  Unable to check whether file has a Nikon signature" );
            }
			
			// We haven't read the file yet!
			_gotHeader = false;
			
			_input = (RandomAccessFile)$input;
			_lastIndex = 0;
			
			// A new struct per input, so no header state carries over from an earlier file.
			_metadata = new nikonStruct( _input );

			try
            {
                // Forces the header to be parsed now, so a bad file fails here instead of on the
                // first read.
                getNumImages( false );
            }
            catch ( IIOException e )
            {
                // This should never happen!
                throw new IllegalArgumentException( "Robin, check this code.  Should not have reached this case." );
            }
		}
		else
		{
			throw new IllegalArgumentException( "Bad input.  input has to be a RandomAccessFile." );
		}
	}
	
	// This is called to make sure the image number requested is still available.
	private boolean checkIndex( int $index ) throws IIOException
	{
		checkIfMetadataWasRead();
		
		if ( $index < 0 )
			return false;
		if ( ( _numImg <= 0 ) || ( $index >= _numImg ) )
			return false;

		return true;
	}
	
	/**
	 * Returns the number of images a file has
	 * @param $allowSearch unused
	 */
	public int getNumImages( boolean $allowSearch ) throws IIOException
	{
		checkIfMetadataWasRead();
		_numImg = _metadata.nCurNumImages;
		return _numImg;
	}
	
	/**
	 * Gets width of an IMG file.
	 * @param   $imageIndex This is not used... I just needed an arguement to flesh out the inheritance.
	 */
	public int getWidth( int $imageIndex ) throws IIOException
	{
		checkIfMetadataWasRead();
		
		return _width;
	}
	
	/**
	 * Gets height of an IMG file.
	 * @param   $imageIndex This is not used... I just needed an arguement to flesh out the inheritance.
	 */
	public int getHeight( int $imageIndex ) throws IIOException
	{
		checkIfMetadataWasRead();
		
		return _height;
	}
	
	/**
	 * Decides what type of image will be returned: greyscale, 8 or 16 bits as in the file.
	 */
	public Iterator<ImageTypeSpecifier> getImageTypes( int $imageIndex ) throws IIOException
	{
		checkIfMetadataWasRead();
		
		ImageTypeSpecifier imageType = null;
		List<ImageTypeSpecifier> l = new ArrayList<ImageTypeSpecifier>();
		
		imageType = ImageTypeSpecifier.createGrayscale( 8 * _bpp, _bpp == 2 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE, false );
		l.add( imageType ); // add the type

		return l.iterator();
	}
	
	/**
	 * Like the regular read method, but this is just a wrapper for it.
	 */
	public BufferedImage read( int $imageIndex ) throws IIOException
	{
		return read( $imageIndex, null );
	}

	/**
	 * Reads the image in.  It assumes that the image is uncompressed.
	 * This is called by getTile() later on.
	 * @param   $imageIndex     The index of the image in the file.
	 * @param   $param   The read parameters, may be null.
	 */
	public BufferedImage read( int $imageIndex, ImageReadParam $param ) throws IIOException
	{
		byte[] byteArray;
		
		// Make sure our header was read earlier on and in setInput...
		checkIfMetadataWasRead();
		
		if ( ! checkIndex( $imageIndex ) )
			throw new IIOException( "Index is invalid" );
		// Only 8- and 16-bit images are read.
		if ( ( _metadata.nCurBitDepth != 8 ) && ( _metadata.nCurBitDepth != 16 ) )
			throw new IIOException( "Unsupported bit depth " + _metadata.nCurBitDepth );
		
		processImageStarted( $imageIndex );

		// Allows the caller to set a destination image through the read parameters.
		BufferedImage dst = getDestination( 
				$param, 
				getImageTypes( 0 ), 
               _width, 
               _height
			);
		
		// Hmm, this checks the parameters that were passed in...
		checkReadParamBandSettings( 
				$param, 
                1,
				dst.getSampleModel().getNumBands() 
			);
			
		WritableRaster dstRas = dst.getRaster();
		
		try
		{
			_input.seek(
					_imagePos + 						// Port of data in the image
					(long)$imageIndex * (long)(_width * _height) * _bpp 	// Seek to the correct image in the stack
			    );
			
			// 16-bit samples are read as bytes, high byte first, and then put in the raster.
			if ( dstRas.getDataBuffer() instanceof DataBufferUShort )
			{
				byteArray = new byte[_width * _height * 2];
				_input.readFully( byteArray );
				ByteBuffer.wrap( byteArray ).asShortBuffer().get( ((DataBufferUShort)dstRas.getDataBuffer()).getData() );
			}
			else
			{
			// The cast needs a byte-backed raster, which holds for the 8-bit gray type offered by
			// getImageTypes.
			DataBufferByte bbuf = (DataBufferByte)dstRas.getDataBuffer();
			byteArray = bbuf.getData();

		    // Fills the whole destination buffer, so its byte length sets how much is read; a
		    // short file throws EOFException, reported as an IIOException.
		    _input.readFully( byteArray );
			}

		    _lastIndex = $imageIndex;
		}
		catch ( IOException e )
		{
			throw new IIOException( "IOException occured while processing IMG file.", e );
		}

		// Tells any listeners the image is done
		processImageComplete();
		
		return dst;
	}
	
	/**
	 * Reads raw bytes from the current position of the IMG file.
	 * @param   $buffer    The byte array to read to.
	 */
	public int read( byte $buffer[] ) throws IIOException
	{
		checkIfMetadataWasRead();
		
		try
		{
		    // Reads from wherever the last seek or read left the file pointer; returns -1 at end
		    // of file.
		    int retVal = _input.read( $buffer );
		    return retVal;
		}
		catch ( IOException e )
		{
			throw new IIOException( "IOException occured while reading IMG file.", e );
		}
	}


	/********************* These functions obtain the header information *******************/

    public int getNumChannels() throws IIOException
    {
        checkIfMetadataWasRead();

        return _metadata.nCurNumChn;
    }

    public float getPixResolution() throws IIOException
    {
        checkIfMetadataWasRead();

        return _metadata.fPixResolution;
    }

    public int getNumMosaics() throws IIOException
    {
        checkIfMetadataWasRead();

        return _metadata.nCurNumMontages;
    }

    public int getImgX( int whichMontage ) throws IIOException
    {
        checkIfMetadataWasRead();

        // Out-of-range montage indices give -1 rather than an exception; the same holds in the
        // getters below.
        if ( ( whichMontage >= getNumMosaics() ) || ( whichMontage < 0 ) )
            return -1;
        
        return _metadata.montageInfo[whichMontage].nImgX;
    }    

    public int getImgY( int whichMontage ) throws IIOException
    {
        checkIfMetadataWasRead();

        if ( ( whichMontage >= getNumMosaics() ) || ( whichMontage < 0 ) )
            return -1;
        
        return _metadata.montageInfo[whichMontage].nImgY;
    }    

    public int getImgZ( int whichMontage ) throws IIOException
    {
        checkIfMetadataWasRead();
        
        if ( ( whichMontage >= getNumMosaics() ) || ( whichMontage < 0 ) )
            return -1;
        
        return _metadata.montageInfo[whichMontage].nImgZ;
    }    
    
    public double getOverlap( int whichMontage ) throws IIOException
    {
        checkIfMetadataWasRead();
        if ( ( whichMontage >= getNumMosaics() ) || ( whichMontage < 0 ) )
            return -1;
        
        return _metadata.montageInfo[whichMontage].dOverlap;
    }
    
	public double getZDist( int whichMontage ) throws IIOException
	{
		checkIfMetadataWasRead();
		
        if ( ( whichMontage >= getNumMosaics() ) || ( whichMontage < 0 ) )
            return -1;
		
		return _metadata.montageInfo[whichMontage].dzDist;
	}

	public int getTimeDelay() throws IIOException
	{
		checkIfMetadataWasRead();
		
		return _metadata.timeInfo.nTimeDelay;
	}

	public int getTimeDuration() throws IIOException
	{
		checkIfMetadataWasRead();
		
		return _metadata.timeInfo.nTimeDuration;
	}
    
    public int getTotalNumImages() throws IIOException
    {
        checkIfMetadataWasRead();

        return _metadata.nCurNumImages;
    }

    public int getNumPerTime() throws IIOException
    {
        checkIfMetadataWasRead();

        int nImagesPTime = 0;

    	for ( int m = 0; m < getNumMosaics(); ++m )
    		nImagesPTime += getImgX(m) * this.getImgY(m) * getImgZ(m) * getNumChannels();
    	return nImagesPTime;
    }

    public int getNumTimedSeries() throws IIOException
    {
        checkIfMetadataWasRead();

        // Integer division; a count below one full time point becomes 1 below, while zero images
        // gives 0. A zero per-time count throws ArithmeticException.
        int nTimeSeries = getTotalNumImages() / getNumPerTime();
        if ( ( nTimeSeries == 0 ) && ( getTotalNumImages() > 0 ) )
            nTimeSeries = 1;
        
        return nTimeSeries;
    }

    public int getNumSequences() throws IIOException
    {
        checkIfMetadataWasRead();

        return _metadata.nTotSeqNum;    	
    }

    // This is here for redundancy... it calls the header loading function only if the data hasn't been loaded.
	public void checkIfMetadataWasRead() throws IIOException
    {
    	try
    	{
        	readMetadata();
    	}
		catch ( IOException e )
		{
			throw new IIOException( "Error has occured while trying to read the header.", e );
		}
		catch ( IllegalArgumentException e )
		{
			throw new IIOException( "Error has occured while trying to read the header.  Argument was invalid.", e );
		}
	}

}
