package valtaro.lib.jai_io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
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

/**
 * This class reads the binary PGM sequences that PGMImageWriter writes: one P5 header, then every
 * image as bare pixel data of the same size.
 */
public class PGMImageReader extends ImageReader
{
	/**
	 * Package-private, as PGM2RGBPPM reads rows through this file directly.
	 */
	RandomAccessFile 	_input = null;
	// Where the first image starts, just past the header.
	long				_imagePos;

	int        _width = 0;
	int        _height = 0;
	int        _maxVal = 0;
	private int        _numImg = 0;

	// Two big-endian bytes per sample when maxval is over 255.
    int        _bpp = 1;
    
	public PGMImageReader( ImageReaderSpi originatingProvider)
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

	// Read the files header: "P5", then width, height and maxval, and exactly one whitespace byte.
	private void readMetadata() throws IOException
	{
		_input.seek( 0 );
		// Only the binary P5 variant is accepted; ASCII P2 is refused.
		if ( ( _input.read() != 'P' ) || ( _input.read() != '5' ) )
			throw new IOException( "Not a binary PGM (P5) file." );

		_width = readHeaderInt();
		_height = readHeaderInt();
		_maxVal = readHeaderInt();
		_bpp = ( _maxVal > 255 ) ? 2 : 1;
		// readHeaderInt consumed the single whitespace byte after maxval, so this is the first
		// pixel byte.
		_imagePos = _input.getFilePointer();

		// A partly written last image is not counted.
		_numImg = (int)( ( _input.length() - _imagePos ) / ( (long)_width * _height * _bpp ) );
	}

	// Reads one decimal number of the header, skipping whitespace and '#' comment lines before it.
	// The byte that ends the number is consumed too.
	private int readHeaderInt() throws IOException
	{
		int c = _input.read();
		while ( Character.isWhitespace( c ) || ( c == '#' ) )
		{
			// A comment runs to the end of its line, and the read after it continues the
			// whitespace skipping.
			if ( c == '#' )
				while ( ( c != '\n' ) && ( c != '\r' ) && ( c != -1 ) )
					c = _input.read();
			c = _input.read();
		}

		if ( ( c < '0' ) || ( c > '9' ) )
			throw new IOException( "Bad PGM header." );

		int value = 0;
		while ( ( c >= '0' ) && ( c <= '9' ) )
		{
			value = value * 10 + ( c - '0' );
			c = _input.read();
		}
		return value;
	}
	
	/**
	 * Sets input that is used by the reader and reads its header.  The input has to be a
	 * RandomAccessFile.  Images are read in any order whatever $seekForwardOnly says.
	 */
	public void setInput( Object $input, boolean $seekForwardOnly, boolean $ignoreMetadata )
	{
		// Refuses any input other than the provider's RandomAccessFile.
		super.setInput( $input, $seekForwardOnly, $ignoreMetadata );

		// A null input leaves the header fields of the previous input in place.
		_input = (RandomAccessFile)$input;
		if ( _input == null )
			return;

		try
		{
			readMetadata();
		}
		catch ( IOException e )
		{
			// setInput declares no checked exceptions, so a bad header is reported as
			// IllegalArgumentException.
			throw new IllegalArgumentException( "Bad input.  Unable to read the PGM header.", e );
		}
	}
	
	/**
	 * Returns the number of whole images in the file
	 * @param $allowSearch unused
	 */
	public int getNumImages( boolean $allowSearch )
	{
		return _numImg;
	}
	
	/**
	 * Gets width of a PGM file.
	 * @param   $imageIndex All images have the same size.
	 */
	public int getWidth( int $imageIndex ) throws IIOException
	{
		return _width;
	}
	
	/**
	 * Gets height of a PGM file.
	 * @param   $imageIndex All images have the same size.
	 */
	public int getHeight( int $imageIndex ) throws IIOException
	{
		return _height;
	}
	
	/**
	 * Greyscale, 8 bit, or 16 bit when maxval is over 255.
	 */
	public Iterator<ImageTypeSpecifier> getImageTypes( int $imageIndex )
	{
		List<ImageTypeSpecifier> l = new ArrayList<ImageTypeSpecifier>();
		
		if ( _bpp == 2 )
			l.add( ImageTypeSpecifier.createGrayscale( 16, DataBuffer.TYPE_USHORT, false ) );
		else
			l.add( ImageTypeSpecifier.createGrayscale( 8, DataBuffer.TYPE_BYTE, false ) );

		return l.iterator();
	}

	/**
	 * Reads image $imageIndex of the sequence.  Synchronized, as one reader and its file are
	 * shared by all tiles of a mosaic.
	 * @param   $imageIndex     The index of the image in the file.
	 * @param   $param   The read parameters, may be null.
	 */
	public synchronized BufferedImage read( int $imageIndex, ImageReadParam $param ) throws IOException
	{
		// All images share one type, so the types of image 0 serve every index.
		BufferedImage dst = getDestination( $param, getImageTypes( 0 ), _width, _height );
		DataBuffer buf = dst.getRaster().getDataBuffer();

		// The long cast keeps the offset from overflowing: image 100 of 4096 x 4096 at 2 bytes
		// starts 3,355,443,200 bytes in.
		_input.seek( _imagePos + (long)$imageIndex * _width * _height * _bpp );

		if ( _bpp == 2 )
		{
			byte[] bytes = new byte[ _width * _height * 2 ];
			_input.readFully( bytes );
			// ByteBuffer reads big-endian, the order PGMImageWriter writes.
			ByteBuffer.wrap( bytes ).asShortBuffer().get( ((DataBufferUShort)buf).getData() );
		}
		else
			_input.readFully( ((DataBufferByte)buf).getData() );

		return dst;
	}
}
