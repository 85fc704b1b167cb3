package kdu;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for Kakadu's kdu_compress, made for this project (stubs/bin/kdu_compress runs it).
 * It takes the arguments MERGB_File_Merge passes,
 * {@code -i <ppm> -o <jp2> Creversible=yes Stiles={512,512} -flush_period 768},
 * and writes the binary 8-bit PPM (P6) as a lossless JPEG 2000 file with those tiles through
 * jai-imageio-jpeg2000. Any failure ends in an exception, so the exit status is not 0.
 */
public class KduCompress
{
	public static void main(String[] args) throws IOException
	{
		String input = null;
		String output = null;
		J2KImageWriteParam param = new J2KImageWriteParam();
		for(int i = 0; i < args.length; i++)
		{
			if(args[i].equals("-i"))
				input = args[++i];
			else if(args[i].equals("-o"))
				output = args[++i];
			else if(args[i].equals("Creversible=yes"))
				param.setLossless(true);
			else if(args[i].startsWith("Stiles={"))
			{
				String[] size = args[i].substring(8, args[i].length() - 1).split(",");
				param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
				param.setTiling(Integer.parseInt(size[1].trim()), Integer.parseInt(size[0].trim()), 0, 0);
			}
			// the flush period only bounds Kakadu's memory use
			else if(args[i].equals("-flush_period"))
				i++;
			else
				throw new IllegalArgumentException("Unknown argument " + args[i]);
		}

		BufferedImage image;
		try(ImageInputStream in = new FileImageInputStream(new File(input)))
		{
			if(in.read() != 'P' || in.read() != '6')
				throw new IOException(input + " is not a binary PPM (P6)");
			int width = number(in);
			int height = number(in);
			if(number(in) != 255)
				throw new IOException(input + " has samples over 8 bits");
			ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
			in.readFully(((DataBufferByte) raster.getDataBuffer()).getData());
			image = new BufferedImage(cm, raster, false, null);
		}

		new File(output).delete();
		J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
		try(ImageOutputStream out = new FileImageOutputStream(new File(output)))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		writer.dispose();
	}

	/**
	 * The next number of the PPM header, after white space and # comments; the one character
	 * after it is read as well.
	 */
	private static int number(ImageInputStream in) throws IOException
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
}
