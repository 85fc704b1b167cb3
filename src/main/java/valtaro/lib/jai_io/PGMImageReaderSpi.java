package valtaro.lib.jai_io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Service provider for the PGM reader.  PGMImageWriterSpi names this class.
 *
 */
public class PGMImageReaderSpi extends ImageReaderSpi
{
	// This stuff should never be changed!
	static final 	String 		_vendorName = "NCMIR";
	static final 	String 		_version    = "0.1 beta";
									
	/**
	 * Reported as the plugin class name, so it has to be the fully qualified name of the class
	 * createReaderInstance returns.
	 */
	static final	String		_readerClassName = "valtaro.lib.jai_io.PGMImageReader";
    static final	String[] 	_suffixes = { "pgm" };
    static final	String[] 	_names    = { "pgm" };
    static final	String[] 	_MIMETYPES = { "image/x-portable-graymap" };
    /**
     * Pairs this reader with its writer for ImageIO lookups from reader to writer.
     */
    static final	String[]	_writerSpiNames = { "valtaro.lib.jai_io.PGMImageWriterSpi" };
    static final    boolean 	_suportsStandardStreamMetadataFormat = false;
    static final 	String 		_nativeStreamMetadataFormatName = null;
    static final 	String 		_nativeStreamMetadataFormatClassName = null;
    static final    String 		_nativeImageMetadataFormatName = null;
    static final    String 		_nativeImageMetadataFormatClassName = null;
    static final    boolean 	_supportsStandardImageMetadataFormat = false;
    static final    String[]	_extraImageMetadataFormatNames = null;
    static final    String[]	_extraImageMetadataFormatClassNames = null;
    static final 	String[]	_extraStreamMetadataFormatNames = null;
    static final 	String[]	_extraStreamMetadataFormatClassNames = null;
	
	/**
	 * The arguments follow the ImageReaderSpi constructor order; metadata formats are all declared
	 * unsupported.
	 */
	public PGMImageReaderSpi()
	{
		// The STANDARD_INPUT_TYPE passed here is replaced by getInputTypes, which
		// ImageReader.setInput checks.
		super(
			_vendorName,               			// vendorName
			_version,                  			// version
			_names,                    			// names
			_suffixes,                 			// suffixes
			_MIMETYPES,                			// MIMETypes
			_readerClassName, 	      			// readerClass
			STANDARD_INPUT_TYPE,       			// inputTypes
			_writerSpiNames,              		// writerSpiNames
			_suportsStandardStreamMetadataFormat, 
			_nativeStreamMetadataFormatName, 
			_nativeStreamMetadataFormatClassName, 
			_extraStreamMetadataFormatNames, 
			_extraStreamMetadataFormatClassNames, 
		    _supportsStandardImageMetadataFormat, 
			_nativeImageMetadataFormatName, 
		    _nativeImageMetadataFormatClassName, 
		    _extraImageMetadataFormatNames, 
		    _extraImageMetadataFormatClassNames 
		);
	}

	// This checks whether the file starts with the binary graymap magic "P5".
	public boolean canDecodeInput( Object $input ) throws IOException
	{
		// ImageIO.read on a File or stream hands over an ImageInputStream, so this reader is never
		// chosen there.
		if ( ! (( $input instanceof RandomAccessFile )) )
			return false;
		
		RandomAccessFile    inFile = (RandomAccessFile)$input;
		
		// The file position is put back where it was.
		long pos = inFile.getFilePointer();
		inFile.seek( 0 );
		// A file shorter than two bytes reads -1 and is refused.
		boolean isP5 = ( inFile.read() == 'P' ) && ( inFile.read() == '5' );
		inFile.seek( pos );
		return isP5;
	}
	
	// This gets the object types that can actually process this file type
	public Class[] getInputTypes()
	{
		// Replaces the inputTypes given to the constructor with RandomAccessFile alone.
		Class[]     objs = new Class[ 1 ];
		objs[0] = RandomAccessFile.class;
		return objs;
	}
	
	// This creates a PGM reader when called by the application.
	public ImageReader createReaderInstance( Object $source ) throws IOException
	{
		// The source is ignored; input is supplied later through setInput.
		return new PGMImageReader( this );
	}
	
	// Human-readable description of this reader.
	public String getDescription( Locale $locale )
	{
		return "PGM reader, a sequence of images after one header.  Supports only RandomAccessFile.";
	}
}
