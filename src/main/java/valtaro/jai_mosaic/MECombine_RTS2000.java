package valtaro.jai_mosaic;

import com.sun.media.jai.codec.TIFFEncodeParam;

import ij.IJ;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.geom.Point2D;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.imageio.ImageReader;
import javax.media.jai.JAI;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import valtaro.lib.gui.AlignAndStitchPnl;
import valtaro.lib.gui.ProgressDlg;
import valtaro.lib.jai_io.MEMosaic;
import valtaro.lib.jai_io.PGMImageReader;
import valtaro.lib.jai_io.PGMImageReaderSpi;
import valtaro.lib.mosaic.DisplacementUtil;
import valtaro.lib.mosaic.metadata.SupplementaryFileHelper;
import valtaro.lib.util.DummyProgress;
import valtaro.lib.util.MosaicFileUtilities;
import valtaro.lib.util.ProgressInterface;

/**
 * ImageJ plugin that aligns the tiles of a base directory and then stitches every enabled
 * channel's projected and non-projected PGM files into mosaics.
 */
public class MECombine_RTS2000 implements PlugIn {

	ProgressInterface	_progress	= new DummyProgress();

	static {
		// Sets the JAI tile cache to 768 MB (3 * 256 MiB), so large mosaics can reuse tiles
		// instead of recomputing them.
		JAI.getDefaultInstance().getTileCache().setMemoryCapacity(3 * 256 * 1024 * 1024);
		JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.TRUE);
		JAI.enableDefaultTileCache();
		try {
			// Falls back to the default look and feel on any failure, including on systems other
			// than Windows.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) { // Does nothing. If we fail, use the default
			// system LaF.
		}
	}

	/**
	 * RTS 2000 combination In a base directory this method combines all of the
	 * channels projected files as well as all non projected files.
	 */
	public void run(String arg) {
		
		// Applied again on each run, in case the shared JAI cache capacity was changed since the
		// class was loaded.
		JAI.getDefaultInstance().getTileCache().setMemoryCapacity(3 * 256 * 1024 * 1024);		
		//get base directory
		String defaultDir = OpenDialog.getDefaultDirectory();
		File srcDir = MosaicFileUtilities.getBaseDirectory(IJ.getInstance(), defaultDir == null ? null : new File(defaultDir));
		if (srcDir == null) { return; }

		OpenDialog.setDefaultDirectory(srcDir.getAbsolutePath());

		//Find channels.
		int numChan = MosaicFileUtilities.getNumChannels(srcDir);

		//Set up the UI.
		AlignAndStitchPnl uiPnl = new AlignAndStitchPnl();
		// Channels are numbered from 1 in the panel, which is why channels[] is indexed with
		// channel - 1.
		uiPnl.disableChannel(numChan); 
		uiPnl.addChannelChoices(numChan);
		int nRet = JOptionPane.showConfirmDialog(IJ.getInstance(), uiPnl, "Align and Combine", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, or closing the dialog (CLOSED_OPTION), aborts.
		if (nRet != JOptionPane.OK_OPTION) { 
			return; 
		} //User hit cancel.
		
		//Get metadata files.		
		File FPiece= SupplementaryFileHelper.getPieceFile(srcDir.getPath(), true);
		File FECD = SupplementaryFileHelper.getEcdFile(srcDir.getPath(), true);		
		File FScores = SupplementaryFileHelper.getScoresFile(srcDir.getPath(), false);
		
		//if the files ecd or piece file are null return
		if (FPiece == null || FECD == null) {
			return;
		}
		
		//get all channels
		File [] channels = MosaicFileUtilities.getChannels(srcDir); 
		
		//creates a new Displacement Utilities object
		DisplacementUtil dispUtil = new DisplacementUtil();
		
		//reads in the piece and ecd files 
		if (!dispUtil.readFiles(FPiece, FECD)) {
			IJ.error(dispUtil.getError());
			return;
		}
		
		RandomAccessFile RFSrc= null;
		double[][][] offsetswXY = null;
		
		//create the progress dialog to show the progress while the task is running
	    ProgressDlg progDlg = new ProgressDlg(IJ.getInstance(),"",true);
	    progDlg.display(true);
	    progDlg.resetProgress();
	    setProgressInterface(progDlg);
		try {
			//create image reader, access and get etc.
			
			if (uiPnl.getChannelToAlign() > 0) {
				_progress.setText("Begin auto-alignment.");
				_progress.resetProgress();
				
				File srcAlign = MosaicFileUtilities.getProjectedFile(channels[uiPnl.getChannelToAlign()-1], true);
				if (srcAlign== null) { srcAlign = MosaicFileUtilities.getProjectedFile(channels[uiPnl.getChannelToAlign()-1], false); } //try it all in one virtual stack
				if (srcAlign == null) { 
					_progress.setText("Error: Unable to find file to auto-align.");
					progDlg.error();
					return; 
				}

				RFSrc = new RandomAccessFile(srcAlign,"r");
				PGMImageReader imgReader = new PGMImageReader(new PGMImageReaderSpi());
				imgReader.setInput(RFSrc, true);
				offsetswXY = getOffsets(imgReader, dispUtil, FScores, true);
				dispUtil.updateDisplacements();
				dispUtil.updateScores();
				RFSrc.close();
			} else {
				offsetswXY = getOffsets(null, dispUtil, FScores,true);
			}
			// No offsets, e.g. from a scores file that cannot be read: stop before using them
			if (offsetswXY == null) {
				progDlg.error();
				return;
			}
			//dump it out here.
			dispUtil.dumpToMatlab(offsetswXY, new File(srcDir.getAbsolutePath() + File.separatorChar + "coordinates.m"));
		} catch (Exception e) {
			if (!_progress.isCanceled()) {
				_progress.setText("Exception has occured: " + e.getMessage());
			}
			e.printStackTrace();
			progDlg.error();
			try { if (RFSrc != null) RFSrc.close(); } catch (IOException ioe) { }
			return;
		}
		
		_progress.setText("Begin stitching and saving files");

		// Every enabled channel reuses the offsets computed once above, so all channels are placed
		// on the same grid.
		for (int i=0; i<channels.length; i++) {
			_progress.setText("Processing file " + (i+1) + " of " + channels.length);

			File srcFile = null;
			Vector<File> files = null;
			if (uiPnl.getChannelStatus(i+1)) {
				srcFile = MosaicFileUtilities.getProjectedFile(channels[i], true);
				if (srcFile== null) { srcFile = MosaicFileUtilities.getProjectedFile(channels[i], false); } //try it all in one virtual stack
				if (srcFile == null) { 
					_progress.setText("No file found for channel " + (i+1));
					progDlg.error();
					return; 
				}

				Vector<File> npFiles = MosaicFileUtilities.getNonProjectedFiles(channels[i], true);
				if (npFiles.size() == 0) { npFiles = MosaicFileUtilities.getNonProjectedFiles(channels[i], false); } //try it all in one virtual stack
				if (npFiles.size() > 0) {
					files = npFiles; //uses all non projected files if there are any in the directory.
				} else {	
					files = new Vector<File>(1);
				}
				// The projected file is added last, after the non-projected files.
				files.add(srcFile);
			} //Done getting source file(s) to combine.

			if (files != null && files.size() > 0) {
				try {
					for (int j=0; j<files.size(); j++) {
						srcFile = files.elementAt(j);

						RFSrc = new RandomAccessFile(srcFile,"r");
						PGMImageReader imgReader = new PGMImageReader(new PGMImageReaderSpi());
						imgReader.setInput(RFSrc, true);

						String szOutput= srcFile.getName();
						int nEndInd= szOutput.indexOf(".pgm");
						// Assumes the file name contains ".pgm", because otherwise indexOf returns
						// -1 and substring throws.
						szOutput=szOutput.substring(0,nEndInd);
						File FSave= new File(channels[i].getAbsolutePath()+File.separatorChar+ szOutput+"_Combined");

						// Files larger than Integer.MAX_VALUE bytes are written as PGM instead of
						// TIFF.
						combine(imgReader, offsetswXY, FSave, srcFile.length() > Integer.MAX_VALUE);
						RFSrc.close();
					}
				} catch (Exception e) {
					_progress.setText("Exception has occured: " + e.getMessage());
					e.printStackTrace();
					progDlg.error();
					try { if (RFSrc != null) RFSrc.close(); } catch (IOException ioe) { }
					System.gc();
					return;
				}
			}
		}
		
		System.gc();
		_progress.setText("Finished combining. ");
		progDlg.done();
	}


	/**
	 * Auto aligns the images.
	 * @param imgSrc the image reader object that needs to be aligned
	 * @param dispUtil the displacement utilities object that has all the displacements details
	 * @return the offsets that have been calculated using the scores 
	 * @throws Exception throws an exception if the operation has been canceled through the progress bar
	 */
	public double[][][] autoAlign(ImageReader imgSrc, DisplacementUtil dispUtil) throws Exception{
		
		//get the total off set and the displacements in the X and the Y axis
		double [][][] offsets = dispUtil.getOffsets();
		double [][][] displacementsX = dispUtil.getDisplacementsX();
		double [][][] displacementsY = dispUtil.getDisplacementsY();
		
		//get the number of images along the x and the y
		int nXImages = dispUtil.getNumberXImages();
		int nYImages= dispUtil.getNumberYImages();
		
		//create a new 2D array of scores for X and Y
		int [][] scoresX= new int[nYImages][nXImages-1];
		int [][] scoresY= new int[nYImages-1][nXImages];
		
		//setting the total amount of time
		long totalAmountTime = 0;
		long curStartTime = 0;

		Autoalign Aligner = new Autoalign(imgSrc.getWidth(0), imgSrc.getHeight(0), displacementsX, displacementsY, offsets);

		_progress.setMinimum(0);
		// Example: a 3x2 grid has 3*1 + 2*2 = 7 pairs.
		_progress.setMaximum((nXImages) * (nYImages-1) + (nXImages-1)*(nYImages)); //i * j for y + i * j for x
		int progCounter = 0;
		for (int i = 0; i < nXImages; i++) {
			for (int j = 0; j < nYImages-1; j++) { //for Y				
				curStartTime = System.currentTimeMillis();
				// Tiles are stored row-major, so tile (i, j) is image i + j*nXImages. The y
				// component is negated on the way in and subtracted on the way out, because image
				// y and displacement y have opposite signs.
				Point2D.Float tr = Aligner.getTranslation(imgSrc.read(i+ (j+1)*nXImages), 
						imgSrc.read(i+j*nXImages),
						(offsets[i][j][0] - offsets[i][j+1][0] + displacementsY[i][j][0]),
						-(offsets[i][j][1] - offsets[i][j+1][1]+ displacementsY[i][j][1]));
				displacementsY[i][j][0] += tr.x;
				displacementsY[i][j][1] -= tr.y;
				scoresY[j][i]= Aligner.getLastScore();
				totalAmountTime += (System.currentTimeMillis() - curStartTime);
				_progress.update(progCounter++);;
				if (_progress.isCanceled()) {
					throw new Exception("User canceled operation."); //breaks out of all for loops, and returns before refining scores.
				}
				
			}
		}
		
		for (int i = 0; i < nXImages-1; i++) {
			for (int j = 0; j < nYImages; j++) { //for X
				curStartTime = System.currentTimeMillis();
				Point2D.Float tr = Aligner.getTranslation(imgSrc.read(i+j*nXImages), 
						imgSrc.read(i+1+ j*nXImages),
						(offsets[i+1][j][0] - offsets[i][j][0] + displacementsX[i+1][j][0]),
						-(offsets[i+1][j][1] - offsets[i][j][1] + displacementsX[i+1][j][1]));
				displacementsX[i+1][j][0]+= tr.x;
				displacementsX[i+1][j][1]-= tr.y;
				scoresX[j][i]=  Aligner.getLastScore();
				totalAmountTime += (System.currentTimeMillis() - curStartTime);
				_progress.update(progCounter++);;
				if (_progress.isCanceled()) {
					throw new Exception("User canceled operation."); //breaks out of all for loops, and returns before refining scores.
				}
			}
		}
		System.out.println("Time to complete local auto-alignment: " + (totalAmountTime/1000.0f)+"s");
		
		curStartTime = System.currentTimeMillis();
		double [][][] offsetswXY = dispUtil.calculateTotalOffsetsSmart(scoresX, scoresY); //global optimization
		totalAmountTime = (System.currentTimeMillis() - curStartTime);
		System.out.println("Time to finish global optimization: " + (totalAmountTime/1000.0f));
		return offsetswXY;
	}

	/**
	 * does the actual combining of the images
	 * @param inputImg the image reader for which the images need to be combined
	 * @param offsetswXY the offsets already calculated which will take the place of where the images should be located 
	 * @param FSave the file to which the image will be save to
	 * @param bigFile if the file is a big file, or in other words if that file will be saved as a pgm or as a tif.
	 */
	public void combine(ImageReader inputImg, double [][][] offsetswXY, File FSave, boolean bigFile) {
		//create new mosaic object from an image reader ant the offsets 
		MEMosaic mosaicImg;
		try {
			mosaicImg = new MEMosaic(inputImg, offsetswXY, 512, 512);
		} catch (IOException e) {
			e.printStackTrace();
			IJ.error("Unable to combine images.");
			return;
		}
		// create a new JAI operation block that will be used for saving the
		// images
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(mosaicImg);
		if (bigFile) {
			pb.add(FSave.getAbsolutePath() + ".pgm"); // Save as pgm.
			pb.add("pnm"); // PGM Type
		} else {
			TIFFEncodeParam encodeParam = new TIFFEncodeParam();
			// Tiled TIFF lets readers load regions of a large mosaic without reading the whole
			// file.
			encodeParam.setWriteTiled(true); // Tile the tif.
			pb.add(FSave.getAbsolutePath() + ".tif"); // Save as tif.
			pb.add("tiff"); // TIFF Type
			pb.add(encodeParam);
		}
		// starts the actual saves to the files
		JAI.create("filestore", pb);
	}


	/**
	 * Uses a 2D array of scores for the auto alignment. Can input the score
	 * file or auto align or just get the offset from the displacements. Based
	 * on these different parameters the total offsets are calculated.
	 * 
	 * @param imgSrc
	 *            the source images in which to get details like width height
	 *            number of x number of y etc.
	 * @param dispUtil
	 *            the displacement utilities class with all the displacement
	 *            details in it like displacement in y x and total offset
	 * @param scoresFile
	 *            the file that has all the calculated scores in it
	 * @param bAutoAlign
	 *            a boolean to see weather the users wants auto alignment or not
	 * @return returns a set of offset in which the images will be placed
	 * @throws Exception
	 *            if the auto alignment fails or is canceled
	 */
	public double[][][] getOffsets(ImageReader imgSrc, DisplacementUtil dispUtil, File scoresFile, boolean bAutoAlign) throws Exception {
		double[][][] offsetswXY;
		// Auto-alignment wins over a scores file. A scores file that fails to parse shows an error
		// and returns null.
		if(bAutoAlign && imgSrc!=null) {
			offsetswXY = autoAlign(imgSrc, dispUtil);
		} else if (scoresFile != null && scoresFile.exists()) {
			offsetswXY = dispUtil.calculateTotalOffsetsSmart(scoresFile);
			if (offsetswXY == null) {
				IJ.error("Score file is incorrect");
				return null;
			}
		} else {
			System.out.println("not using scoresFile\n");
			offsetswXY = dispUtil.calculateTotalOffsetsN();
		}
		if (offsetswXY == null) { return null; }
		return offsetswXY;
	}
	
	public void setProgressInterface(ProgressInterface prog) {
		_progress= prog;
	}

}
