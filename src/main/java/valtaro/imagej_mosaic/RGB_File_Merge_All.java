/*
 * Batch form of RGB_File_Merge: each picked file only names a folder, and every matching file in
 * that folder joins its colour's list. The lists are sorted by name and must match in length; then
 * the i-th file of each present list is merged into one RGB TIFF beside the sources, using the
 * inherited checkValid, MergeStacks and cleanup.
 */
package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

import valtaro.lib.util.ExtFileFilter;

public class RGB_File_Merge_All extends RGB_File_Merge implements PlugIn{

	private ImagePlus imp;
	private byte[] blank;
	
	public void run(String arg) {
		File [] FChannels= getChannels();
		// getChannels returns the red, green and blue picks; the slots below are filled in this
		// same order.
		File [] redFiles= getAllFiles(FChannels[0]);
		File [] greenFiles= getAllFiles(FChannels[1]);		
		File [] blueFiles= getAllFiles(FChannels[2]);
		
		int nNumber = 0;
		
		if ((nNumber=checkFileArrays(redFiles, greenFiles, blueFiles))==0 ) {
			return;
		}
		
		for (int i=0; i < nNumber; i++) {
			ImagePlus[] IChannels = new ImagePlus[3];
			File FSave = null;
			File Fok=null;
			if (redFiles != null ) {
				IChannels[0]= new ImagePlus(redFiles[i].getAbsolutePath());
				Fok=redFiles[i];
			}			
			if (greenFiles != null ) {
				IChannels[1]= new ImagePlus(greenFiles[i].getAbsolutePath());
				Fok=greenFiles[i];
			}
			if (blueFiles != null ) {
				IChannels[2]= new ImagePlus(blueFiles[i].getAbsolutePath());
				Fok=blueFiles[i];
			}
			// One invalid set ends the whole batch; sets merged before it stay written.
			if (!checkValid(IChannels)) {
				return;
			}
			if (Fok == null) { return; }

			// The output name keeps the text before the last "C." of the last present channel's
			// file: cell4C.tif gives cell4RGB.tif in that file's folder.
			int nInd = Fok.getName().lastIndexOf("C.");
			String baseName=Fok.getName().substring(0, nInd);
			FSave= new File(Fok.getParent(), baseName+"RGB.tif");
			 
			MergeStacks(IChannels, FSave);
			cleanup(IChannels);
		}
		
		IJ.showStatus("Finished Merging all files.");
	}

	File [] getAllFiles(File Forig) {
		if (Forig != null ) {
			String szDir= Forig.getParentFile().getAbsolutePath();
			File [] Ffiles=new File(szDir).listFiles(new ExtFileFilter("[-]C.tif"));
			Arrays.sort(Ffiles, new FileSortAlphabetical());
			return Ffiles;
		}
		return null;
	}

	int checkFileArrays(File [] red, File [] green, File []blue) {
		int nNumber=0;
		if (red != null ) {
			// The expected count comes from the last non-null list, green after blue after red; an
			// empty list leaves it 0 and stops the run.
			nNumber=Array.getLength(red);
		}
		if (blue != null ) {
			nNumber=Array.getLength(blue);
		}
		if (green != null ) {
			nNumber=Array.getLength(green);
		}
		if (nNumber == 0 ) {
			IJ.error("Error: No valid files found");
			return 0;
		}
		
		boolean bNumberError=false;
		
		if (red != null ) {
			if (Array.getLength(red) != nNumber) {
				bNumberError=true;
			}
		}
		if (blue != null ) {
			if (Array.getLength(blue) != nNumber) {
				bNumberError=true;
			}
		}
		if (green != null ) {
			if (Array.getLength(green) != nNumber) {
				bNumberError=true;
			}
		}
		if (bNumberError ) {
			IJ.error("Error: Directories contain different numbers of valid files");
			return 0;
		}
		
		return nNumber;
		
	}
	
	/**
	 * Orders names by String.compareTo, case-sensitive and character by character, so img10 sorts
	 * before img2; pairing by index relies on each colour's files sorting alike.
	 */
	public class FileSortAlphabetical implements Comparator  {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			return (f1.getName()).compareTo(f2.getName());
		}		
	}
}
