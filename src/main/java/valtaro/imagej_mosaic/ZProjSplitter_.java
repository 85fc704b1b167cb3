package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.plugin.PlugIn;

/**
 * ImageJ plugin that splits the current stack into consecutive groups of a fixed size and projects
 * a chosen sub-range within each group.
 */
public class ZProjSplitter_ implements PlugIn {

	/**
	 * default constructor
	 */
	public ZProjSplitter_() {
	}


	/*
	 * (non-Javadoc)
	 * @see ij.plugin.PlugIn#run(java.lang.String)
	 */
	public void run(String arg) {
 
		ImagePlus imgPl=WindowManager.getCurrentImage();
		if (imgPl == null) { return; }
		
		int nSlicesZProj = (int)IJ.getNumber("How many steps per projection?", 5);
		// Divisibility is checked before the size checks. A stack of 10 with a group size of 5
		// passes and gives two projected slices.
		if (nSlicesZProj < 1 || imgPl.getStackSize()%nSlicesZProj != 0) {
			IJ.error("The number of slices is not divisible by input");
			return;
		} else if (imgPl.getStackSize() == 1) {
			IJ.error("Current Image is not a stack");
			return;
		} else if (imgPl.getStackSize() <= nSlicesZProj) {
			IJ.error("Input must be less than the total number of slices");
			return;
		}
		// The image lock is held through processing and must be released on every exit path after
		// this point.
		if (!imgPl.lock()) { return; }
		int nStart = (int)IJ.getNumber("Start of Projection", 1);		
		int nStop= (int) IJ.getNumber("End of Projection", nSlicesZProj);
		// nStart and nStop are 1-based positions inside each group.
		if (nStart < 1 || nStart > nSlicesZProj || nStop > nSlicesZProj || nStart > nStop) {
			IJ.error("Error in inputting projection numbers");
			imgPl.unlock();
			return;
		}
		ImagePlus imgPlFin =processZProj(imgPl, nSlicesZProj, nStart, nStop);
		imgPl.unlock();
		imgPlFin.show();
	}

	/**
	 * Method that does the actual ZProjecting over the slices
	 * @param imgPl the input image plus image to be projected  
	 * @param nSlices the number of slices that will be used in the projection
	 * @param nStart the slice number to start the projection
	 * @param nStop the slice number that the projection will end on
	 * @return the final image that is the projected stack
	 */
	public ImagePlus processZProj (ImagePlus imgPl, int nSlices, int nStart,int nStop) {
		ZProjectorMod ZProjObj = new ZProjectorMod(imgPl, 1);
		ImageStack ImgSt= new ImageStack(imgPl.getWidth(), imgPl.getHeight());

		ImagePlus nImgPl;
		int nTotImg=imgPl.getStackSize();

		String szStackName="Result_Stack";
		// This branch is reached only if the run method's checks are skipped, because run already
		// rejects a stack size equal to or smaller than the group size.
		if (nTotImg == nSlices) {
			//set the slice number to start on
			ZProjObj.setStartSlice(nStart);
			//set the slice number to stop on
			ZProjObj.setStopSlice(nStop);
			//calls doProjection to do the projected
			ZProjObj.doProjection();
			//creates a new ImagePlus from the projection of th the zProjObj with it's title as szStackName 
			nImgPl= new ImagePlus(szStackName,ZProjObj.getProjection().getProcessor().duplicate());
		} else {
			//goes over the slices and does the projection over each of
			//them. Does the projections starting at the position provided 
			//until it runs out of slices and does not project any thing beyond that.
			for (int n=1; n <= nTotImg; n=n+nSlices) {
				// Example: with a group size of 5, nStart 2 and nStop 4, the group starting at n=6
				// projects slices 7 to 9.
				ZProjObj.setStartSlice(n+nStart-1);
				ZProjObj.setStopSlice(n+nStop-1);
				ZProjObj.doProjection();
				ImgSt.addSlice("",ZProjObj.getProjection().getProcessor().duplicate());
			}
			//creates a new image plus from the projected stack.
			nImgPl= new ImagePlus(szStackName, ImgSt);
			// Duplicates what the constructor just set. Removing it is harmless only if the
			// constructor handles the stack name and stack the same way.
			nImgPl.setStack(szStackName, ImgSt);
		}
		return nImgPl;
	}

}
