package valtaro.lib.jai_io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import valtaro.lib.io.RTS2000.nikonStruct;

/**
 * Service provider for the IMG reader.  We need this to register with Java.
 *
 */
public class IMGImageReaderSpi extends ImageReaderSpi
{
	// This stuff should never be changed!
	static final 	String 		_vendorName = "NCMIR";
	static final 	String 		_version    = "0.1 beta";
									
	static final	String		_readerClassName = "valtaro.lib.jai_io.IMGImageReader";
    static final	String[] 	_suffixes = { "img" };
    static final	String[] 	_names    = { "img" };
    static final	String[] 	_MIMETYPES = { "" };
    static final	String[]	_writerSpiNames = { "valtaro.lib.jai_io.IMGImageWriterSPI" };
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
	public IMGImageReaderSpi()
	{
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

	// This checks whether the file carries a Nikon signature.
	public boolean canDecodeInput( Object $input ) throws IOException
	{
		// Only RandomAccessFile is accepted; any other input, including null, returns false
		// without reading.
		if ( ! (( $input instanceof RandomAccessFile )) )
			return false;
		
		RandomAccessFile    inFile = (RandomAccessFile)$input;
		
		// Create an instance of the class 
		nikonStruct nikonMetadata = new nikonStruct( inFile );
		
		// Check the signature of the file.
		return nikonMetadata.checkSignature();
	}
	
	// This gets the object types that can actually process this file type
	public Class[] getInputTypes()
	{
		// Replaces the inputTypes given to the constructor with RandomAccessFile alone.
		Class[]     objs = new Class[ 1 ];
		objs[0] = RandomAccessFile.class;
		return objs;
	}
	
	// This creates an IMG reader when called by the application.
	public ImageReader createReaderInstance( Object $source ) throws IOException
	{
		// The source is ignored; input is supplied later through setInput.
		return new IMGImageReader( this );
	}
	
	// Human-readable description of this reader.
	public String getDescription( Locale $locale )
	{
		return "IMG reader, multiple images, and multiple sequences allowed.  Supports only RandomAccessFile.";
	}
}
