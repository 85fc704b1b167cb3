/*
 * Builds one mosaic image from a tif stack whose slices are the tiles, stored row by row, so tile
 * column i in row j is slice 1 + i + j * nXImages. run finds the source stack, the Coordinate.txt
 * and ecd files and an optional scores.txt, and loads the first two into a DisplacementUtil. It
 * then picks tile offsets by cross-correlation, from the scores file, or from the loaded data
 * alone. combine pastes every tile into a larger canvas at those offsets, optionally averaging the
 * overlaps first.
 */
package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Array;

import valtaro.lib.mosaic.DisplacementUtil;

/**
 * This plugin asks by dialog for an image stack and the associated
 * Coordinate.txt and edgeout.ecd or *.ecd. The plugin displays the composite
 * calculated using the ecd and Coordinate.txt
 */
public class Combine_RTS2000 implements PlugIn {
	public void run(String arg) {
		File srcInput = getSrcFile();
		if (srcInput == null) {
			return;
		}
		File srcDir = srcInput.getParentFile();
		File pieceFile = getPieceFile(srcDir.getPath());
		File ecdFile = getEcdFile(srcDir.getPath());
		File scoresFile = getScoresFile(srcDir.getPath());
		// A null piece or ecd file means the user closed the file dialog; a null scores file is
		// allowed and only changes how offsets are computed.
		if (srcInput == null || pieceFile == null || ecdFile == null) {
			return;
		}
		DisplacementUtil dispUtil = new DisplacementUtil();
		// readFiles must succeed before any DisplacementUtil getter is used, since every later
		// step reads tile counts, maxima and displacements from it.
		if (!dispUtil.readFiles(pieceFile, ecdFile)) {
			IJ.error(dispUtil.getError());
			return;
		}
		ImagePlus origImg = new ImagePlus(srcInput.getAbsolutePath());
		/**
		 * Check the input before asking about auto-alignment
		 */
		if (origImg == null){
			IJ.error("Unable to open image file");
			return;
		}
		// A single slice cannot hold several tiles, so the image is rejected before any dialog is
		// shown.
		if (origImg.getStackSize() == 1) {
			IJ.error("File selected is not a stack");
			return;
		}

		boolean autoAlign = false;
		YesNoCancelDialog yncDial = new YesNoCancelDialog(IJ.getInstance(), "Auto-alignment", "Would you like trying to autoalign this montage?");
		if (yncDial.cancelPressed()){
			return;
		}
		if (yncDial.yesPressed()) {
			autoAlign = true;
		}
		// With autoAlign true and an image present this runs the cross-correlation pass; otherwise
		// offsets come from the scores file or the plain calculation.
		double[][][] offsetswXY = getOffsets(origImg, dispUtil, scoresFile, autoAlign);
		if (offsetswXY == null) {
			return;
		}

		// Saving is only offered when the cross-correlation pass has just altered the displacement
		// values.
		if (autoAlign) {
			yncDial = new YesNoCancelDialog(IJ.getInstance(), "Saving displacements", "Would you like to save the displacements?");
			if (yncDial.yesPressed()) {
				dispUtil.updateDisplacements();
				dispUtil.updateScores();
			}
		}

		boolean blend = false;

		yncDial = new YesNoCancelDialog(IJ.getInstance(), "Blending images", "Would you like to blend the overlapping of images?\n(This will not necessarily improve the quality of the montage)");
		if(yncDial.cancelPressed())
			return;
		if (yncDial.yesPressed()) {
			blend = true;
		}

		ImagePlus newImage = combine(origImg, dispUtil, offsetswXY, blend);
		newImage.show();
	}

	/**
	 * Returns null, after showing an error, when the dialog is cancelled or the name does not end
	 * in .tif.
	 */
	public File getSrcFile() {
		OpenDialog od = new OpenDialog("Select tif stack you want to combine", "");
		String strFileName = od.getFileName();
		String strDir = od.getDirectory();

		if (strFileName == null || strDir == null) {
			IJ.error("no file selected");
			return null;
		}
		if (!strFileName.endsWith(".tif")) {
			IJ.error("This plugin can only open files ending with a \".tif\"");
			return null;
		}
		return new File(strDir + strFileName);
	}

	/**
	 * Looks in szDir, then its parent, then asks the user, so a stack in /data/run/chan1 finds
	 * /data/run/Coordinate.txt. A file picked in the dialog is returned without an existence
	 * check.
	 */
	public File getPieceFile(String szDir) {
		if (szDir == null) {
			return null;
		}
		File pieceFile = new File(szDir + File.separatorChar + "Coordinate.txt");
		System.out.println(szDir + File.separatorChar + "Coordinate.txt");
		if (!pieceFile.exists()) {
			File parentDir = new File(szDir);
			pieceFile = new File(parentDir.getParent() + File.separatorChar + "Coordinate.txt");
		}
		if (!pieceFile.exists()) {
			OpenDialog od = new OpenDialog("Select Coordinate.txt", "");
			if (od.getFileName() == null || od.getDirectory() == null) {
				IJ.error("no piece file selected");
				return null;
			}

			pieceFile = new File(od.getDirectory() + od.getFileName());
		}
		return pieceFile;
	}

	/**
	 * Same three-step lookup as getPieceFile, for edgeout.ecd.
	 */
	public File getEcdFile(String szDir) {
		if (szDir == null) {
			return null;
		}
		File ecdFile = new File(szDir + File.separatorChar + "edgeout.ecd");
		if (!ecdFile.exists()) {
			File parentDir = new File(szDir);
			ecdFile = new File(parentDir.getParent() + File.separatorChar + "edgeout.ecd");
		}

		if (!ecdFile.exists()) {
			OpenDialog od = new OpenDialog("Select *.ecd file", "");
			if (od.getFileName() == null || od.getDirectory() == null) {
				IJ.error("no ecd file selected");
				return null;
			}
			ecdFile = new File(od.getDirectory() + od.getFileName());
		}
		return ecdFile;
	}
	/**
	 * The scores file is optional: no dialog is shown, and null is returned when neither szDir nor
	 * its parent has scores.txt.
	 */
	public File getScoresFile(String szDir) {
		if (szDir == null) {
			return null;
		}
		File scoresFile = new File(szDir + File.separatorChar + "scores.txt");
		if (!scoresFile.exists()) {
			File parentDir = new File(szDir);
			scoresFile = new File(parentDir.getParent() + File.separatorChar + "scores.txt");
		}
		if (!scoresFile.exists()) {
			return null;
		}
		return scoresFile;
	}
	
	/**
	 * Refines the neighbour displacements by cross-correlating each tile against the area it
	 * shares with its neighbour, recording one score per neighbour pair, then recomputes the total
	 * offsets from those scores.
	 */
	public double[][][] autoAlign(ImagePlus imgSrc, DisplacementUtil dispUtil) {
		double[][][] offsets = dispUtil.getOffsets();
		double[][][] displacementsX = dispUtil.getDisplacementsX();
		double[][][] displacementsY = dispUtil.getDisplacementsY();
		int nXImages = dispUtil.getNumberXImages();
		int nYImages = dispUtil.getNumberYImages();
		dispUtil.getMaxX();
		dispUtil.getMaxY();
		// One score per adjacent pair: nXImages - 1 horizontal pairs in each row and nYImages - 1
		// vertical pairs in each column.
		int[][] scoresX = new int[nYImages][nXImages - 1];
		int[][] scoresY = new int[nYImages - 1][nXImages];
		Autoalign Aligner = new Autoalign(imgSrc.getWidth(), imgSrc.getHeight());

		/**
		 * Calculating Y displacement by cross-correlation
		 */

		for (int i = 0; i < nXImages; i++) {
			for (int j = 0; j < nYImages - 1; j++) {
				// For column i, the tile in row j + 1 is compared with the area it shares with the
				// tile above it; with nXImages = 3, i = 1 and j = 0, the tile is slice 1 + 1 * 3 +
				// 1 = 5.
				byte[] byCommon = Aligner.getCommonAreaYLocal(offsets, displacementsX, displacementsY, i, j + 1, imgSrc, nXImages, nYImages);
				ByteProcessor ImgPrRef = new ByteProcessor(imgSrc.getWidth(), imgSrc.getHeight());
				ImgPrRef.setPixels(byCommon);
				Point tr = Aligner.getTranslation(ImgPrRef.createImage(), imgSrc.getStack().getProcessor(i + (j + 1) * nXImages + 1).createImage());
				// The measured shift is subtracted from the vertical displacement of pair j,
				// whereas the horizontal pass below adds its shift.
				displacementsY[i][j][0] -= tr.x;
				displacementsY[i][j][1] -= tr.y;
				scoresY[j][i] = Aligner.getLastScore();
			}
		}

		/**
		 * Calculating X displacement by cross-correlation
		 */

		for (int i = 0; i < nXImages - 1; i++) {
			for (int j = 0; j < nYImages; j++) {
				byte[] byCommon = Aligner.getCommonAreaXLocal(offsets, displacementsX, displacementsY, i + 1, j, imgSrc, nXImages, nYImages);
				ByteProcessor ImgPrRef = new ByteProcessor(imgSrc.getWidth(), imgSrc.getHeight());
				ImgPrRef.setPixels(byCommon);
				Point tr = Aligner.getTranslation(ImgPrRef.createImage(), imgSrc.getStack().getProcessor(i + 1 + j * nXImages + 1).createImage());
				// The result is stored under the right-hand tile's index i + 1, unlike
				// displacementsY, which uses the upper tile's row j.
				displacementsX[i + 1][j][0] += tr.x;
				displacementsX[i + 1][j][1] += tr.y;
				scoresX[j][i] = Aligner.getLastScore();
			}
		}

		/**
		 * Recalculating total offsets from the scores
		 */

		return dispUtil.calculateTotalOffsetsSmart(scoresX, scoresY);

	}
	/**
	 * The canvas is nMaxX + tile width wide and nMaxY + tile height high. A tile is pasted with
	 * its left edge at offset x and its top at nMaxY - offset y, so larger y offsets sit higher;
	 * nMaxY = 400 with y = 150 puts the top at row 250.
	 */
	public ImagePlus combine(ImagePlus imgSrc, DisplacementUtil dispUtil, double[][][] offsetswXY, boolean blend) {
		int nXImages = dispUtil.getNumberXImages();
		int nYImages = dispUtil.getNumberYImages();
		int nMaxX = dispUtil.getMaxX();
		int nMaxY = dispUtil.getMaxY();

		Autoalign Aligner = new Autoalign(imgSrc.getWidth(), imgSrc.getHeight());
		ImagePlus newImage;

		// Every pixel where the overlap area is nonzero becomes the mean of the two values, so 200
		// and 100 give 150. The result is written back into the source stack's own slices, and the
		// cast needs an 8-bit stack.
		if (blend) {
			for (int i = 0; i < nXImages; i++) {
				for (int j = 0; j < nYImages; j++) {
					byte[] byCommon = Aligner.getCommonArea(offsetswXY, i, j, imgSrc, nXImages, nYImages);
					ByteProcessor ImgPrRef = new ByteProcessor(imgSrc.getWidth(), imgSrc.getHeight());
					ImgPrRef.setPixels(byCommon);
					byte[] byOrig = (byte[]) imgSrc.getStack().getProcessor(1 + i + j * nXImages).getPixels();
					for (int y = 0; y < Array.getLength(byOrig); y++) {
						if (byCommon[y] != 0) {
							int nPixel1 = byCommon[y] & 0xff;
							int nPixel2 = byOrig[y] & 0xff;
							byOrig[y] = (byte) ((nPixel1 + nPixel2) / 2);
						}
					}
				}
				System.gc();
			}
			ByteProcessor newimageproc = new ByteProcessor(nMaxX + imgSrc.getWidth(), nMaxY + imgSrc.getHeight());
			// Rows are pasted from j = 0 upward, so later rows cover earlier ones where tiles
			// overlap.
			for (int j = 0; j < nYImages; j++) {
				for (int i = 0; i < nXImages; i++) {
					newimageproc.insert(imgSrc.getStack().getProcessor(1 + i + j * nXImages), (int) offsetswXY[i][j][0], nMaxY - (int) offsetswXY[i][j][1]);
				}
			}
			newImage = new ImagePlus("Combined", newimageproc);
		} else {
			ByteProcessor newimageproc = new ByteProcessor(nMaxX + imgSrc.getWidth(), nMaxY + imgSrc.getHeight());

			// Without blending, rows are pasted from the last row down, so lower j rows cover
			// higher ones. In both branches a higher column index covers a lower one.
			for (int j = nYImages - 1; j >= 0; j--) {
				for (int i = 0; i < nXImages; i++) {
					newimageproc.insert(imgSrc.getStack().getProcessor(1 + i + j * nXImages), (int) offsetswXY[i][j][0], nMaxY - (int) offsetswXY[i][j][1]);
				}
			}

			newImage = new ImagePlus("Combined", newimageproc);
		}
		return newImage;
	}

	/**
	 * Auto-alignment wins only when an image is supplied, then the scores file, then the default
	 * calculation. The result is null when the scores file cannot be used, and callers must stop
	 * then.
	 */
	public double[][][] getOffsets(ImagePlus imgSrc, DisplacementUtil dispUtil, File scoresFile, boolean bAutoAlign) {
		double[][][] offsetswXY;
		// Do autoalign
		if (bAutoAlign && (imgSrc != null)) {
			offsetswXY = autoAlign(imgSrc, dispUtil);
		}
		else if (scoresFile != null && scoresFile.exists()) {
			offsetswXY = dispUtil.calculateTotalOffsetsSmart(scoresFile);
			if (offsetswXY == null) {
				IJ.error("Score file is incorrect");
				return null;
			}
		} else {
			offsetswXY = dispUtil.calculateTotalOffsetsN();
		}
		return offsetswXY;
	}
}
