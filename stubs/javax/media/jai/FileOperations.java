package javax.media.jai;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for JAI (javax.media.jai), made for this project: the file operations "fileload",
 * "filestore", "tiff" and "ImageWrite" that JAI.create hands on. TIFF goes through the JDK's
 * TIFF plug-in, JPEG 2000 through jai-imageio-jpeg2000; binary PNM is read and written here.
 */
final class FileOperations
{
	/**
	 * "fileload": the image of a TIFF (page 0) or of a binary PNM (P5 gray, P6 RGB; 8 or 16 bits),
	 * told apart by the file's first byte.
	 */
	static RenderedImage load(String path) throws IOException
	{
		try(ImageInputStream in = new FileImageInputStream(new File(path)))
		{
			// Any file not starting with 'P' is read as TIFF; JAI's fileload also detects BMP,
			// PNG, JPEG and more.
			if(in.read() != 'P')
				return tiffPage(in, 0);
			// Every PNM form but P6 is read as binary gray here; JAI also decodes the ASCII forms
			// and the P4 bitmap.
			int bands = in.read() == '6' ? 3 : 1;
			int width = pnmNumber(in);
			int height = pnmNumber(in);
			int type = pnmNumber(in) > 255 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
			ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
				false, false, Transparency.OPAQUE, type);
			WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
			DataBuffer data = raster.getDataBuffer();
			// 16-bit samples are stored high byte first, the stream's default order
			if(data instanceof DataBufferByte)
				in.readFully(((DataBufferByte) data).getData());
			else
				in.readFully(((DataBufferUShort) data).getData(), 0, data.getSize());
			return new BufferedImage(cm, raster, false, null);
		}
	}

	/**
	 * "filestore": format "pnm" writes binary PNM, anything else a TIFF: strips, or tiles of the
	 * image's tile size, JPEG-compressed for compression 7, with the extra images as further pages.
	 */
	static void store(RenderedImage image, String path, String format, Object encodeParam) throws IOException
	{
		if("pnm".equalsIgnoreCase(format))
		{
			writePnm(image, new File(path));
			return;
		}
		TIFFEncodeParam tiff = encodeParam == null ? new TIFFEncodeParam() : (TIFFEncodeParam) encodeParam;
		ImageWriter writer = jdkPlugin(ImageIO.getImageWritersByFormatName("tiff"));
		ImageWriteParam param = writer.getDefaultWriteParam();
		if(tiff.getWriteTiled())
		{
			param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
			param.setTiling(image.getTileWidth(), image.getTileHeight(), 0, 0);
		}
		// Only code 7 compresses here; any other code, PackBits or deflate too, is written
		// uncompressed, unlike JAI.
		if(tiff.getCompression() == 7)
		{
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("JPEG");
		}
		try(ImageOutputStream out = output(new File(path)))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(image, null, null), param);
			for(Iterator extra = tiff.getExtraImages(); extra != null && extra.hasNext(); )
				writer.writeToSequence(new IIOImage((RenderedImage) extra.next(), null, null), param);
			writer.endWriteSequence();
		}
		finally
		{
			writer.dispose();
		}
	}

	/**
	 * "tiff": page page of the TIFF read from seekableStream (a SeekableStream, which is an
	 * ImageInputStream). The stream stays open.
	 */
	static RenderedImage tiffPage(Object seekableStream, int page) throws IOException
	{
		ImageReader reader = jdkPlugin(ImageIO.getImageReadersByFormatName("tiff"));
		try
		{
			((ImageInputStream) seekableStream).seek(0);
			reader.setInput(seekableStream);
			return reader.read(page);
		}
		finally
		{
			reader.dispose();
		}
	}

	/**
	 * "ImageWrite": to the File output, format "pnm" as binary PNM, anything else as JPEG 2000
	 * with writeParam (a J2KImageWriteParam, or null for the defaults).
	 */
	static void write(RenderedImage image, Object output, String format, Object writeParam) throws IOException
	{
		if("pnm".equalsIgnoreCase(format))
		{
			writePnm(image, (File) output);
			return;
		}
		// Any format but "pnm" is written as JPEG 2000 here; JAI's ImageWrite uses the writer for
		// the format given.
		ImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
		try(ImageOutputStream out = output((File) output))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), (ImageWriteParam) writeParam);
		}
		finally
		{
			writer.dispose();
		}
	}

	/**
	 * Binary PNM: P5 for one band, P6 for three; the maximum value follows from the sample size,
	 * and samples over 8 bits take two bytes, high byte first. Read a band of tiles at a time.
	 */
	private static void writePnm(RenderedImage image, File file) throws IOException
	{
		int bits = image.getSampleModel().getSampleSize(0);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] samples = null;
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			out.writeBytes((image.getSampleModel().getNumBands() == 1 ? "P5" : "P6") + "\n" + width + " " + height + "\n" + ((1 << bits) - 1) + "\n");
			for(int y = image.getMinY(); y < image.getMinY() + height; y += image.getTileHeight())
			{
				Raster band = image.getData(new Rectangle(image.getMinX(), y, width, Math.min(image.getTileHeight(), image.getMinY() + height - y)));
				for(int row = y; row < y + band.getHeight(); row++)
				{
					samples = band.getPixels(image.getMinX(), row, width, 1, samples);
					for(int sample : samples)
						if(bits > 8)
							out.writeShort(sample);
						else
							out.write(sample);
				}
			}
		}
	}

	/**
	 * The next number of a PNM header, after white space and # comments; the one character after
	 * it is read as well.
	 */
	private static int pnmNumber(ImageInputStream in) throws IOException
	{
		int c;
		while(Character.isWhitespace(c = in.read()) || c == '#')
			if(c == '#')
				in.readLine();
		int value = 0;
		for(; c >= '0' && c <= '9'; c = in.read())
			value = value * 10 + c - '0';
		return value;
	}

	/**
	 * The JDK's own TIFF plug-in among those registered (jai-imageio brings another).
	 */
	private static <T> T jdkPlugin(Iterator<T> plugins)
	{
		T plugin = plugins.next();
		while(!"java.desktop".equals(plugin.getClass().getModule().getName()))
			plugin = plugins.next();
		return plugin;
	}

	/**
	 * A new file: FileImageOutputStream would keep the tail of a longer old one.
	 */
	private static ImageOutputStream output(File file) throws IOException
	{
		file.delete();
		return new FileImageOutputStream(file);
	}
}
