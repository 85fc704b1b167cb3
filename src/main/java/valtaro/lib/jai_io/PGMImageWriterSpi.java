/*
 * Describes the PGM writer to the Image I/O registry: the format name and suffix pgm, a MIME type,
 * the writer class name and the paired reader SPI. It accepts only ImageOutputStream outputs and
 * declares no metadata formats, which matches a writer whose metadata methods all return null.
 * canEncodeImage admits only single-band image types, and createWriterInstance returns a new
 * PGMImageWriter tied to this provider.
 */
package valtaro.lib.jai_io;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

/**
 * This class implements a ServiceProvider Interface for PGMImageWriter.
 */

public class PGMImageWriterSpi extends ImageWriterSpi {

	static final String _vendorName = "NCMIR";
	static final String _version = "0.1 beta";
	/**
	 * Fully qualified name that must match the class that createWriterInstance builds.
	 */
	static final String _writerClassName = "valtaro.lib.jai_io.PGMImageWriter";
	static final String [] _suffixes = {"pgm"};
	static final String [] _names = {"pgm"};
	static final String [] _MIMETYPES = {"image/x-portable-graymap"};
	static final String [] _readerSpiNames = 
		{"valtaro.lib.jai_io.PGMImageReaderSpi"};
	static final boolean _supportsStandardStreamMetadataFormat = false;
	/**
	 * These null and false values advertise no native, standard or extra metadata formats.
	 */
	static final String _nativeStreamMetadataFormatName = null;
	static final String _nativeStreamMetadataFormatClassName = null;
	static final String _nativeImageMetadataFormatName = null;
	static final String _nativeImageMetadataFormatClassName = null;
	static final boolean _supportsStandardImageMetadataFormat = false;
	static final String [] _extraImageMetadataFormatNames = null;
	static final String [] _extraImageMetadataFormatClassNames = null;
	static final String [] _extraStreamMetadataFormatNames = null;
	static final String [] _extraStreamMetadataFormatClassNames = null;
  
	public PGMImageWriterSpi() {
		super(_vendorName,
			  _version,
			  _names,
			  _suffixes,
			  _MIMETYPES,
			  _writerClassName,
			  STANDARD_OUTPUT_TYPE,
			  _readerSpiNames,
			  _supportsStandardStreamMetadataFormat,
			  _nativeStreamMetadataFormatName,
			  _nativeStreamMetadataFormatClassName,
			  _extraStreamMetadataFormatNames,
			  _extraStreamMetadataFormatClassNames,
			  _supportsStandardImageMetadataFormat,
			  _nativeImageMetadataFormatName,
			  _nativeImageMetadataFormatClassName,
			  _extraImageMetadataFormatNames,
			  _extraImageMetadataFormatClassNames);
	}
	
	/**
	 * Any type with exactly one band passes, whatever its sample size; a three-band RGB type is
	 * refused.
	 */
	public boolean canEncodeImage(ImageTypeSpecifier type) {	
		int bands = type.getNumBands();
		return (bands == 1); // only one band allowed in PGM image
	}
   
	/**
	 * The extension argument is ignored.
	 */
	public ImageWriter createWriterInstance(Object extension) 
			throws IOException {
		return new PGMImageWriter(this);
	}
	
	public String getDescription(Locale locale) {
		return "PGM writer class version 0.1 beta";
	}

}
