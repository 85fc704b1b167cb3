/*
 * Merges up to three images, picked as red, green and blue, into one RGB TIFF. run loads each
 * chosen file, stops unless checkValid accepts the set and a save path is given, then MergeStacks
 * builds the colour planes for RGBTiffEncoderMem and cleanup flushes the images. Slots 0, 1 and 2
 * of every array mean red, green and blue, and an unchosen colour stays null.
 */
package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;

import java.io.File;

public class RGB_File_Merge implements PlugIn{

	public void run(String arg) {
		File[] FChannels= getChannels();		
		
		ImagePlus[] IChannels= new ImagePlus[3];
		for (int i=0; i < 3; i++) {
			// A cancelled dialog leaves a null file, so that colour's slot stays null and is left
			// out of the merge.
			if (FChannels[i] != null) {
				IChannels[i]= new ImagePlus(FChannels[i].getAbsolutePath());
			}
		}
		if (!checkValid(IChannels)) {
			return;
		}
		File FSave= getSaveDirectory();
		if (FSave == null) {
			return;
		}
		MergeStacks(IChannels, FSave);
			
		IJ.showStatus("Finished Saving images");

		cleanup(IChannels);
	}

	/**
	 * All three dialogs are shown before any path is built; getFileName is null for a cancelled
	 * dialog, and the path joins the returned directory and name.
	 */
	public static File [] getChannels() {
		OpenDialog redDial= new OpenDialog("Red channel image", "");
		OpenDialog greenDial= new OpenDialog("Green channel image", "");
		OpenDialog blueDial= new OpenDialog("Blue channel image", "");			
		File []  FChannels= new File[3];
		if (redDial.getFileName() != null) {
			FChannels[0]= new File(redDial.getDirectory() + redDial.getFileName() );			
		}
		if (greenDial.getFileName() != null) {
			FChannels[1]= new File(greenDial.getDirectory() + greenDial.getFileName() );
		}
		if (blueDial.getFileName() != null) {
			FChannels[2]= new File(blueDial.getDirectory() + blueDial.getFileName() );
		}
			
		return FChannels;
	}
	
	public static File getSaveDirectory() {
		// The result is the output file itself, not a folder; the dialog proposes combined.tif.
		SaveDialog saveDial = new SaveDialog("Saving RGB merged image", "combined", ".tif");
		if (saveDial.getDirectory() != null && saveDial.getFileName() != null) {
			return new File(saveDial.getDirectory() + saveDial.getFileName());
		}
		IJ.error("No directory selected for files to be saved");
		return null;
	}
	
    public static boolean checkValid(ImagePlus [] IChannels) {
		// Reference size and slice count come from the last non-null slot, so blue wins over green
		// over red; a width still 0 means nothing was loaded.
		int stackSize = 0;
		int width = 0;
		int height = 0;
		for (int i = 0; i < 3; i++) {
			if (IChannels[i] != null) {
				width= IChannels[i].getWidth();
				height= IChannels[i].getHeight();
				stackSize = IChannels[i].getStackSize();
			}
		}
		if (width == 0) {
			IJ.error("There must be at least one 8-bit or RGB source stack.");
			return false;
		}
		// Every loaded image is compared with that reference: red 512x512 with blue 256x256 gives
		// a 256x256 reference, so red fails the size check.
		for (int i=0; i < 3; i++) {
			if (IChannels[i] != null) {
				if (IChannels[i].getStackSize() != stackSize) {
					IJ.error("The source stacks must all have the same number of slices.");
					return false;
				}
				if (IChannels[i].getType() != ImagePlus.GRAY8 && IChannels[i].getType() != ImagePlus.COLOR_RGB) {
					IJ.error("The source stacks must be 8-bit grayscale or RGB.");
					return false;
				}
				if (IChannels[i].getWidth() != width || IChannels[i].getHeight() != height) {
					IJ.error("The source stacks must have the same width and height.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the current processor of each image is read, so for a stack only the displayed slice is
	 * merged. An RGB image gives the slot its own channel of that colour, as ImageJ's merge does.
	 */
	public static void MergeStacks(ImagePlus[] image, File FSave) {

		int width = 0;
		int height = 0;
		byte[] rPixels;
		byte[] bPixels = null;
		byte[] gPixels = null;
		rPixels = null;
		if (image[0] != null) {
			 rPixels = image[0].getType() == ImagePlus.COLOR_RGB ? ((ColorProcessor)image[0].getProcessor()).getChannel(1)
					: (byte[])image[0].getProcessor().getPixels();
			 // With an inverted LUT low values look bright, so the values are flipped to keep the
			 // merged colour as the source looked.
			 if (image[0].getProcessor().isInvertedLut()) {
				 invert(rPixels);
			 }
			 // Size ends up from the last loaded slot; checkValid has already made all sizes
			 // equal.
			 width = image[0].getWidth();
			 height = image[0].getHeight();
		 }
		 if (image[1] != null) {
			 gPixels = image[1].getType() == ImagePlus.COLOR_RGB ? ((ColorProcessor)image[1].getProcessor()).getChannel(2)
					: (byte[])image[1].getProcessor().getPixels();
			 if (image[1].getProcessor().isInvertedLut()) {
				 invert(gPixels);
			 }
			 
			 width = image[1].getWidth();
			 height = image[1].getHeight();
		 }
		 if (image[2] != null) {
			 bPixels = image[2].getType() == ImagePlus.COLOR_RGB ? ((ColorProcessor)image[2].getProcessor()).getChannel(3)
					: (byte[])image[2].getProcessor().getPixels();
			 if (image[2].getProcessor().isInvertedLut()) {
				 invert(bPixels);
			 }
			 width = image[2].getWidth();
			 height = image[2].getHeight();
		 }
		 
		 RGBTiffEncoderMem saveTiff= new RGBTiffEncoderMem(width, height);
		 saveTiff.setRGB(rPixels, gPixels, bPixels);
		 System.out.println("Saving: " + FSave.getAbsolutePath());
		 saveTiff.write(FSave.getAbsolutePath());				 
					
	}

	public void cleanup(ImagePlus [] IChannels) {
		for (int i=0; i < 3; i++) {
			if (IChannels[i] != null) {
				IChannels[i].flush();
			}
		}
	}
	
	/**
	 * Works in place. The expression parses as (255 - v) & 255 with v a signed byte: 200 is stored
	 * as -56, 255 + 56 = 311, masked to 55, which is 255 - 200.
	 */
	static void invert(byte[] pixels) {
		for (int i=0; i<pixels.length; i++) {
			pixels[i] = (byte)(255-pixels[i]&255);
		}
	}	

}
