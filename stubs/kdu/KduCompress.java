package kdu;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;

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
			// Only these four arguments are accepted and any other throws, while kdu_compress
			// itself takes many more options.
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

		// the JAI stand-in's file operations read the PPM and write the JPEG 2000 file
		new File(output).delete();
		ParameterBlockJAI pb = new ParameterBlockJAI("ImageWrite", "rendered");
		pb.addSource(JAI.create("fileload", input));
		pb.setParameter("Output", new File(output));
		pb.setParameter("Format", "jpeg2000");
		pb.setParameter("WriteParam", param);
		JAI.create("ImageWrite", pb);
	}
}
