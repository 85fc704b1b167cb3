/*
 * Writes single-band images to an ImageOutputStream as binary PGM (P5). setOutput must supply the
 * stream first; then write or writeToSequence emits a text header followed by the raw samples.
 * write just delegates to writeToSequence, so both paths share the header flag and the image
 * counter. The header goes out only once per output stream, and setOutput with a non-null stream
 * clears that flag, so later images in a sequence add pixel data alone. Metadata is not supported,
 * and every metadata method returns null.
 */
package valtaro.lib.jai_io;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class implements an ImageWriter which writes a PGM file.
 */
public class PGMImageWriter extends ImageWriter {
	 
	ImageOutputStream _stream = null;
	private static final int SPACE =32;
	int [] _buffer;
	/**
	 * Index passed to processImageStarted; it counts images across all outputs, since setOutput
	 * never resets it.
	 */
	int _numImagesWritten = 0;
	/**
	 * Set once the P5 header has gone to the current stream; setOutput clears it when given a
	 * non-null output.
	 */
	boolean _hasWrittenHeader = false;
	
	public PGMImageWriter(ImageWriterSpi spi) {
		super(spi);
	}

	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
		return null;
	}

	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier specifier, 
			ImageWriteParam param) {
		return null; 
	}

	public IIOMetadata convertStreamMetadata(IIOMetadata inputMetadata,
			ImageWriteParam param) {
			return null;
	}

	public IIOMetadata convertImageMetadata(IIOMetadata inputMetadata,
                                         ImageTypeSpecifier specifier,
                                         ImageWriteParam param) {
  		return null;
	}

	public void write(IIOMetadata streamMetadata, IIOImage image, 
			ImageWriteParam param) throws IOException {
		writeToSequence(image, param);
	}
	
	public void writeToSequence(IIOImage image, ImageWriteParam param) 
			throws IOException {
		try {
			processImageStarted(_numImagesWritten);
			writeHeader(image);
			// Requests the full image bounds so that one Raster covers every tile of the image.
			Raster src = image.getRenderedImage().getData(
				new Rectangle(0, 0, image.getRenderedImage().getWidth(),
					image.getRenderedImage().getHeight()));
			DataBuffer db = src.getDataBuffer();
			if (db instanceof DataBufferByte) {
				byte[] pixels = ((DataBufferByte) db).getData();
				_stream.write(pixels);
			} else if (db instanceof DataBufferUShort) {
				short[] pixels = ((DataBufferUShort) db).getData();
				// Writes two bytes per sample, in the byte order set on the stream.
				_stream.writeShorts(pixels, 0, pixels.length);
			} else if (db instanceof DataBufferShort) {
				short[] pixels = ((DataBufferShort) db).getData();
				_stream.writeShorts(pixels, 0, pixels.length);
			} else {
				// Used for any other buffer type: each sample is masked to its low eight bits, so
				// an int sample of 300 is written as 44.
				int[] pixels = src.getPixels(0, 0, src.getWidth(),
					src.getHeight(), (int[]) null);
				for (int i = 0; i < pixels.length; i++) {
					_stream.write(0xff & pixels[i]);
				}
			}
			_numImagesWritten++;
			processImageComplete();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new IOException("Illegal state exception in"+
			" write sequence: " + e.getMessage());
		}
	}

	public void prepareWriteSequence(IIOMetadata streamMetadata) 
			throws IOException {
	}

	public void endWriteSequence() throws IOException {}

	public boolean canWriteSequence() {
		return true;
	}

	/**
	 * Emits P5, a newline, the width, a space, the height, a space, a newline, then the maximum
	 * value and a newline, so a 640x480 8-bit image gives P5 / 640 480 / 255. Does nothing if the
	 * header has already gone to this stream.
	 */
	private void writeHeader(IIOImage image)  throws IllegalStateException,
			IOException{
		if (!_hasWrittenHeader) {
			// a stream has to have been provided
			if (_stream != null) {
				int [] bitDepth = 
					image.getRenderedImage().getSampleModel().getSampleSize();
				if (bitDepth.length > 1) {
					throw new IllegalStateException("Image given as paramter"+ 
						" to writeHeader has more than 1 band.");
				}
				_stream.write('P');
				_stream.write('5');
				_stream.write('\n');
				writeInteger(_stream, image.getRenderedImage().getWidth());
				_stream.write(SPACE);
				writeInteger(_stream, image.getRenderedImage().getHeight());
				_stream.write(SPACE);
				_stream.write('\n');
				// Maximum sample value comes from the band's bit depth: 8 bits gives 255 and 16
				// bits gives 65535.
				writeInteger(_stream, ((1 << bitDepth[0]) - 1));
				_stream.write('\n');
				_hasWrittenHeader = true;
			} else {
				throw new IllegalStateException("Call setOutput with"
					+" valid parameter prior to calling this method.");
			}
		}
	}

	/**
	 * A null output clears the stream without throwing, while any non-null value that is not an
	 * ImageOutputStream is rejected.
	 */
	public void setOutput(Object output) throws IllegalArgumentException {
		super.setOutput(output);
		if (output != null) {
			if (!(output instanceof ImageOutputStream)) {
				throw new IllegalArgumentException("Output is not"
					+" an ImageOutputStream.");
			} else
				_stream = (ImageOutputStream) output;
			_hasWrittenHeader = false;
		} else {
			_stream = null;
		}
    }       

	public ImageWriteParam getDefaultWriteParam() {
		return new ImageWriteParam (getLocale());
	} 

	/**
	 * Writes the decimal digits of i as bytes in the platform default charset.
	 */
	private void writeInteger(ImageOutputStream output, int i) 
			throws IOException {
		output.write(Integer.toString(i).getBytes());
	}	
		 
}
