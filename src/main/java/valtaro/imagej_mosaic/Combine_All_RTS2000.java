package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.YesNoCancelDialog;
import ij.io.FileSaver;
import ij.plugin.PlugIn;

import java.io.File;
import java.lang.reflect.Array;

import valtaro.lib.mosaic.DisplacementUtil;
import valtaro.lib.util.ExtFileFilter;

/**
 * Batch variant of Combine_RTS2000: applies one set of offsets to every [-].tif stack in the selected
 * file's directory, or in its chan1, chan2 and chan3 subdirectories when the directory holds none,
 * saving each result beside its source.
 */
public class Combine_All_RTS2000 extends Combine_RTS2000 implements PlugIn {
	public void run(String arg) {
		boolean blending = false;
		File srcInput = getSrcFile();
		if (srcInput == null) {
			return;
		}
		File srcDir = srcInput.getParentFile();

		File[] fileArray = srcDir.listFiles(new ExtFileFilter("[-].tif"));
		File pieceFile = getPieceFile(srcDir.getPath());
		File ecdFile = getEcdFile(srcDir.getPath());
		File scoresFile = getScoresFile(srcDir.getPath());

		// The srcDir null check comes after srcDir.getPath() has already been called above, so it
		// cannot stop that call.
		if (!(pieceFile == null || ecdFile == null || srcDir == null)) {
			DisplacementUtil dispUtil = new DisplacementUtil();
			if (!dispUtil.readFiles(pieceFile, ecdFile)) {
				IJ.error(dispUtil.getError());
				return;
			}

			YesNoCancelDialog yncDial = new YesNoCancelDialog(IJ.getInstance(), "Blending images", "Would you like to blend the overlapping of images?\n(This will not necessarily improve the quality of the montage)");
			if (yncDial.yesPressed()) {
				blending = true;
			}
			if(yncDial.cancelPressed())
				return;
			
			// With no .tif files at the top level, each existing channel subdirectory is processed
			// on its own, all with the same displacement data.
			if (Array.getLength(fileArray) == 0) {
				File chan1 = new File(srcDir.getAbsolutePath() + File.separatorChar + "chan1");
				File chan2 = new File(srcDir.getAbsolutePath() + File.separatorChar + "chan2");
				File chan3 = new File(srcDir.getAbsolutePath() + File.separatorChar + "chan3");
				if (chan1.exists()) {
					File[] chan1Array = chan1.listFiles(new ExtFileFilter("[-].tif"));
					if (Array.getLength(chan1Array) != 0) {
						processFiles(chan1Array, dispUtil, scoresFile, blending);
					}
				}
				if (chan2.exists()) {
					File[] chan2Array = chan2.listFiles(new ExtFileFilter("[-].tif"));
					if (Array.getLength(chan2Array) != 0) {
						processFiles(chan2Array, dispUtil, scoresFile, blending);
					}
				}
				if (chan3.exists()) {
					File[] chan3Array = chan3.listFiles(new ExtFileFilter("[-].tif"));
					if (Array.getLength(chan3Array) != 0) {
						processFiles(chan3Array, dispUtil, scoresFile, blending);
					}
				}

				// The error appears only when none of the three subdirectories exist; existing but
				// empty ones end the run silently with "Done.".
				if (!chan3.exists() && !chan2.exists() && !chan1.exists()) {
					IJ.error("No files found to be combined.  Try Combine_RTS2000 instead");
					return;
				}
			} else {
				processFiles(fileArray, dispUtil, scoresFile, blending);
			}
			IJ.showStatus("Done.");
		}
	}

	/**
	 * Offsets come from the scores file or the plain displacements, never from auto-alignment,
	 * since no image is passed, so every stack in the batch shares one layout.
	 */
	public void processFiles(File[] fileArray, DisplacementUtil dispUtil, File scoresFile, boolean blending) {
		double[][][] offsetswXY = getOffsets(null, dispUtil, scoresFile, false);
		if (offsetswXY == null) {
			return;
		}
		for (int i = 0; i < Array.getLength(fileArray); i++) {
			ImagePlus imp = new ImagePlus(fileArray[i].getAbsolutePath());
			// A file that cannot be read, or has fewer slices than the mosaic has tiles, is skipped.
			if (imp.getStackSize() >= dispUtil.getNumberXImages() * dispUtil.getNumberYImages()) {
				ImagePlus newimage = combine(imp, dispUtil, offsetswXY, blending);
				FileSaver fs = new FileSaver(newimage);
				// The name is assumed to contain a dot, which the [-].tif filter supplies;
				// lastIndexOf would return -1 otherwise.
				int indDot = fileArray[i].getName().lastIndexOf('.');
				String baseName = fileArray[i].getName().substring(0, indDot);
				// Output is written as "-<base>C.tif" in the source's directory.
				fs.saveAsTiff(fileArray[i].getParent() + File.separatorChar + "-" + baseName + "C" + ".tif");
				newimage.flush();
			}
		}
	}
}
