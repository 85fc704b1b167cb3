/*
 * Reads a chosen .img file through MosaicIMG and shows two image stacks, channel 0 as "red" and
 * channel 1 as "green". Tiles are added with z changing fastest, then x, then y, then mosaic, then
 * time point, so each slice's place in both stacks follows that nesting. Each tile is converted
 * from a RenderedImage to an ImageJ processor while the file is open.
 */
package valtaro.lib.io.RTS2000;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.RandomAccessFile;

import valtaro.lib.jai_io.MosaicIMG;

public class IMG_Reader_test implements PlugIn{


	public void run(String arg){
	 	String szDirectory, szFileName; //directory and file name of the file to open
	 	
		OpenDialog ODdial=new OpenDialog("Open *.img file...", arg);
  		
  		szDirectory = ODdial.getDirectory();
  		szFileName = ODdial.getFileName();
		File input = new File(szDirectory + File.separatorChar + szFileName);
			  	
  		if (szFileName==null)
  			return;  		
  			
		IJ.showStatus("Opening:"+szDirectory+szFileName+"...");
  		
		// The file stays open only while the stacks are filled; every tile has already been turned
		// into a processor by the time the try block closes it.
		try(RandomAccessFile file = new RandomAccessFile(input,"r")){		

			MosaicIMG imgReader = new MosaicIMG(file);
			
			ImageStack rStack = new ImageStack(imgReader.getWidth(), imgReader.getHeight());
			ImageStack gStack = new ImageStack(imgReader.getWidth(), imgReader.getHeight());
			
			System.out.println(imgReader.getNumberTimedSeries());
			
			for(int t = 0; t < imgReader.getNumberTimedSeries(); t++)
			{
				for(int m = 0; m < imgReader.getNumberMosaics(); m++)
				{
					// Tile counts come from each mosaic, whose layouts may differ.
					for(int y = 0; y < imgReader.getNumberImagesY(m); y++)
					{
						for(int x = 0; x < imgReader.getNumberImagesX(m); x++)
						{
							for(int z = 0; z < imgReader.getNumberImagesZ(m); z++){
								rStack.addSlice("",convRenderedImage2ImageProcessor(imgReader.getImage(m, 0, x, y, z, t)));
								gStack.addSlice("",convRenderedImage2ImageProcessor(imgReader.getImage(m, 1, x, y, z, t)));
							}
						}						
					}
				}
			}
			

			//show red and green image
			ImagePlus imp = new ImagePlus("red",rStack);
			ImagePlus imp1 = new ImagePlus("green",gStack);
			imp.show();
			imp1.show();
		

		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Wraps 8-bit tile data in a ByteProcessor using the buffer's array as it is, and copies
	 * unsigned 16-bit data into a new array for a ShortProcessor; any other buffer type gives
	 * null.
	 */
	public ImageProcessor convRenderedImage2ImageProcessor(RenderedImage img)
	{
		DataBuffer data = img.getData().getDataBuffer();
		Object o = null;
		
		if(data.getDataType() == DataBuffer.TYPE_BYTE && data instanceof DataBufferByte)
		{
			o = new ByteProcessor(img.getWidth(), img.getHeight(), ((DataBufferByte) data).getData(), null);
		} 
		else if(data.getDataType() == DataBuffer.TYPE_USHORT && data instanceof DataBufferUShort)
		{
			short[] copiedData = new short[((DataBufferUShort) data).getData().length];
			System.arraycopy(((DataBufferUShort) data).getData(), 0, copiedData, 0, ((DataBufferUShort) data).getData().length);
			o = new ShortProcessor(img.getWidth(), img.getHeight(), copiedData, null);
		}
		
		return (ImageProcessor)o;		
	}}
