package valtaro.lib.algorithms.display;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;

/**
 * Output pixels are packed as brightness<<5 | hue: bits 5 to 7 pick one of 8 brightness levels,
 * bits 0 to 4 one of 32 hues.
 */
public class Tsien_Ratio implements PlugIn {
	private String _lastErrorMsg;
	
	private int _intensityMax;
	private int _intensityMin;
	private int _hueMin;
	private int _hueMax;
	private int _ampIndex;
	private double _ratioMax;
	private double _ratioMin;
	private double _factor;
	private int _lowIntensityThresh;
	private int _highIntensityThresh;
	private boolean _saturationIndicator;
	
	private String[] _ampValues = { "0", "1", "2", "3", "4", "5" };
	
	/**
	 * Rows are amplification curves selected by _ampIndex, columns by brightness level 0 to 7;
	 * entries stay within 0 to 255.
	 */
	double[][] _Amp = {
		   {0.0, 4.7, 33.3, 91.7, 163.3, 211.7, 250.3, 255.0},
		   {0.0, 36.4, 72.9, 109.3,  145.7, 182.1, 218.6, 255.0},
		   {17.0, 51.0,  85.0, 119.0,  153.3, 187.0, 221.0, 255.0},
		   {0.0, 69.7,  110.6, 145.0,  175.6, 203.8, 230.1, 255.0},
		   {0.0, 96.4,  136.3, 166.9,  192.8, 215.5, 236.1, 255.0},
		   {0.0, 133.3, 168.0, 192.3,  211.6, 228.0, 242.2, 255.0}
	};
	
	/**
	 * Rows 0 to 31 are hues indexed by the low five bits; rows 32 and 33 are only used as under-
	 * and over-range markers when _saturationIndicator is set.
	 */
	double[][] _ColorSrc = {
	    { 0.25, 0.0,  0.90},  // blue-violet
	    { 0.0,  0.24, 0.95},
	    { 0.0,  0.37, 0.82},
	    { 0.0,  0.46, 0.73},
	    { 0.0,  0.56, 0.615},
	    { 0.0,  0.65, 0.52},
	    { 0.0,  0.72, 0.425},
	    { 0.0,  0.77, 0.30},
	    { 0.0,  0.75, 0.20},
	    { 0.0,  0.83, 0.0},      //turquoise/green-blue
	    { 0.29, 0.88, 0.0},
	    { 0.53, 0.88, 0.0},
	    { 0.68, 0.88, 0.0},
	    { 0.79, 0.88, 0.0},
	    { 0.88, 0.88, 0.0},   //yellow-green
	    { 0.96, 0.85, 0.0},
	    { 0.99, 0.78, 0.0},
	    { 0.99, 0.70, 0.0},
	    { 0.99, 0.63, 0.0},
	    { 0.99, 0.56, 0.0},
	    { 0.99, 0.49, 0.0},
	    { 0.99, 0.42, 0.0},
	    { 0.99, 0.34, 0.0},
	    { 0.99, 0.24, 0.0},
	    { 0.99, 0.12, 0.0},
	    { 0.99, 0.0,  0.0},
	    { 0.99, 0.0,  0.15},
	    { 0.99, 0.0,  0.30},
	    { 0.99, 0.0,  0.45},
	    { 0.99, 0.0,  0.60},
	    { 1.00, 0.0,  0.75},
	    { 1.00, 0.0,  1.00},
	    { 0.50, 0.50, 1.00},
	    { 1.00, 0.50, 0.50}
	};
	
	/**
	 * Constructor creates an instantiation of the class with some reasonable
	 * parameters already set.
	 */
	public Tsien_Ratio() {
		_hueMin = 1;
		_hueMax = 30;
		_intensityMin = 1;
		_intensityMax = 7;
		_lowIntensityThresh = 16;
		_highIntensityThresh = 255;
		_saturationIndicator = true;
		_ampIndex = 3;
		
		// Must follow the _hueMax assignment, because _factor is derived from it.
		setRatioMinMax(0.3, 1.5);
	}
	
	/**
	 * Method calculates and display the Tsien Ratio image for the two images selected.
	 * 
	 * @param arg - argument is not used.
	 */
	public void run(final String arg) {
		ImagePlus denomImg = null;
		ImagePlus numImg = null;
		
		int[] windowIDs = WindowManager.getIDList();

		if (windowIDs == null) {
			IJ.error("No windows are currently open.");
			return;
		} else if (windowIDs.length == 1) {
			IJ.error("You need two images as input to run this plugin.");
			return;
		}

		String[] windowTitles = new String[windowIDs.length];
		for (int i=0; i<windowIDs.length; i++) {
		    ImagePlus tempImg = WindowManager.getImage(windowIDs[i]);
		    if (tempImg!=null)
		    	windowTitles[i] = tempImg.getTitle();
		    else
		        windowTitles[i] = ""; 
		}
		
		GenericDialog gd = new GenericDialog("Calculating Tsien Ratio");
		// Index 1 is safe here because at least two windows are known to be open.
		gd.addChoice("Numerator Image Stack", windowTitles, windowTitles[1]);
		gd.addChoice("Denominator Image Stack", windowTitles, windowTitles[0]);
		gd.addChoice("Amplification value", _ampValues, Integer.toString(_ampIndex));
		gd.addNumericField("rmin", 0.3, 4);
		gd.addNumericField("rmax", 1.5, 4);
		gd.showDialog();
		
		if (gd.wasCanceled()) return;
		
		int numInd = gd.getNextChoiceIndex();
		int denomInd = gd.getNextChoiceIndex();
		int ampInd = gd.getNextChoiceIndex();
		
		double ratioMin = gd.getNextNumber();
		double ratioMax = gd.getNextNumber();

		// Besides ordering, setRatioMinMax takes the log of both bounds, so rmin must be above
		// zero.
		if (ratioMin > ratioMax || ratioMax < 0 || ratioMin <= 0 || ratioMin > 3){
			IJ.error("Invalid ratio entries");
			return;
		}
		
		setRatioMinMax(ratioMin, ratioMax);
		
		denomImg = WindowManager.getImage(windowIDs[denomInd]);
		numImg = WindowManager.getImage(windowIDs[numInd]);
		
		setAmplificationValue(Integer.parseInt(_ampValues[ampInd]));

		ImagePlus ratioImage = computeTsienRatioImage(numImg, denomImg);
		
		if (ratioImage == null) {
			IJ.error(getLastError());
			return;
		}
		
		ratioImage.show();
	}
	
	/**
	 * Method calculates the Tsien Ratio image for the images passed in.
	 * 
	 * @param numImg - numerator image stack
	 * @param denomImg - denominator image stack
	 * 
	 * @return ImagePlus - returns the ratio image stack if valid images on successful
	 * ration processing, null otherwise.
	 */
	public ImagePlus computeTsienRatioImage(final ImagePlus numImg, final ImagePlus denomImg) {
		if (numImg == null || denomImg == null) {
			_lastErrorMsg = "one of the images selected do not exist.";
			return null;
		}
		
		// Both stacks must match in size and depth and be 8-bit, because their pixel arrays are
		// cast to byte[] and indexed in step.
		if (numImg.getHeight() != denomImg.getHeight() || 
				numImg.getWidth() != denomImg.getWidth() ||
				numImg.getStackSize() != denomImg.getStackSize() ||
				numImg.getType() != denomImg.getType() ||
				numImg.getType() != ImagePlus.GRAY8){
			_lastErrorMsg = "Image stacks chosen do not have the same dimensions, the same number of " + 
							"images, or are both 8-bit grayscale images.";
			return null;
		}
		
		int [][] lut = getTsienRatioLUT();
		
		// Reused across slices; this works because setRGB is handed fresh values on every slice.
		byte[][] resultPixels = new byte[3][numImg.getHeight() * numImg.getWidth()];
		
		ImageStack resultStack = new ImageStack(numImg.getWidth(), numImg.getHeight());
		
		// start the main algorithm here
		for (int i=1; i <= numImg.getStackSize(); i++) {
			int pixelValue = 0;
			numImg.setSlice(i);
			denomImg.setSlice(i);

			byte [] numPixels = (byte[])numImg.getProcessor().getPixels();
			byte [] denomPixels = (byte[])denomImg.getProcessor().getPixels();
			
			for (int j=0; j < numPixels.length; j++) {
				// Masks the signed byte into the range 0 to 255.
				int num = 0xff & (numPixels[j]);
				int denom = 0xff & denomPixels[j];
				
				pixelValue = convertPixel(num,denom);
				
				resultPixels[0][j] = (byte)lut[0][pixelValue];
				resultPixels[1][j] = (byte)lut[1][pixelValue];
				resultPixels[2][j] = (byte)lut[2][pixelValue];
			}
			
			ColorProcessor convertedImage = new ColorProcessor(numImg.getWidth(), numImg.getHeight());
			convertedImage.setRGB(resultPixels[0],resultPixels[1],resultPixels[2]);
			
			resultStack.addSlice("",convertedImage);
		}
		
		return new ImagePlus("Ratio Images", resultStack);
	}
	
	/**
	 * Method sets the minimum and maximum values for the ratio calculations.
	 * 
	 * @param ratioMin - minimum value of ratio
	 * @param ratioMax - maximum value of ratio
	 */
	public void setRatioMinMax(double ratioMin, double ratioMax) {
		_ratioMin = ratioMin;
		_ratioMax = ratioMax;
		
		// Maps the log-ratio span onto _hueMax hues. Example: 0.3 to 1.5 gives 30 / ln 5, which is
		// about 18.64 hues per log unit.
		_factor = (double)_hueMax/(Math.log(_ratioMax)-Math.log(_ratioMin));
	}
	
	/**
	 * Method sets the amplification value to be used in generation of ration values
	 * and subsequent display as RGB colors.
	 * 
	 * @param amp - value used in scaling the ratio values for output display purposes.
	 */
	public void setAmplificationValue(int amp) {
		_ampIndex = amp;
	}
	
	/**
	 * Method converts the num and denominator pixels into the Tsien Ratio pixel output value.
	 * 
	 * @param num - numerator pixel value, a value less than 256.
	 * @param denom - denominator pixel value, a value less than 256.
	 * 
	 * @return int - ratio value pixel derived from numerator and denominator pixels.
	 */
	public int convertPixel(int num, int denom) {
		int pixelValue;
		
		// Pixels too dark in either channel become index 0, which is black in the LUT.
		if (denom < _lowIntensityThresh || num < _lowIntensityThresh) {
			pixelValue = 0;
		} else if (denom < _highIntensityThresh && num < _highIntensityThresh){
			double logNum = Math.log(num);
			double logDenom = Math.log(denom);
			
			double logDiff = logNum-logDenom;

			// Out-of-range ratios map to hue 0 or 31, the slots that receive the saturation marker
			// colours.
			if (logDiff < Math.log(_ratioMin))
				pixelValue = _hueMin - 1;
			else if (logDiff > Math.log(_ratioMax))
				pixelValue = _hueMax + 1;
			else {
				// The +1 shifts into the range 1 to 30 and the +0.5 rounds. Example: a ratio equal
				// to rmax gives ln 5 × 18.64 + 1.5, which truncates to 31 and is then clamped to
				// 30.
				pixelValue = (int)((logDiff - Math.log(_ratioMin)) * _factor+1+0.5);
				if (pixelValue <= _hueMin) {
					pixelValue = _hueMin;
				}else if (pixelValue >= _hueMax) {
					pixelValue = _hueMax;
				}
			}

			// Rounded (num + denom) / 64, clamped to 1 to 7. Example: 100 + 120 + 32 = 252, and
			// 252 / 64 = 3.
			int brightness = (denom + num + 32) / 64;
		
			if (brightness >= _intensityMax) {
				brightness = _intensityMax;
			} else if (brightness <= _intensityMin) {
				brightness = _intensityMin;
		    }
			
			// Hue is at most 31, so OR with brightness<<5 stays within 0 to 255.
			pixelValue = brightness<<5 | pixelValue;
		} else {
			// if either denom or num are greater than some highIntensityThreshold (ie saturated).
			pixelValue = 31;
		}
		
		return pixelValue;
	}
	
	/**
	 * Method sets whether or not to indicate saturated pixels in the displayable output.
	 * 
	 * @param onOff - true sets the indicator to on, false sets to off.
	 */
	public void markSaturationPixels(boolean onOff) {
		_saturationIndicator = onOff;
	}
	
	/**
	 * Method returns the last error message.
	 * 
	 * @return String - last error message recorded, null if none available.
	 */
	public String getLastError(){
		return _lastErrorMsg;
	}

	/**
	 * Method returns a color look-up table for the ratio image.
	 * 
	 * @return int[][] - look-up table of color image values.
	 */
	private int[][] getTsienRatioLUT() {
		int[][] retLut = new int[3][256];
		
		// Row 0 (brightness 0) is a grey ramp, so indices below 32 decode as grey.
		for (int i=0; i < 32; i++) {
		    //set rgb triplets to gray scaled values for each brightness level
		    retLut[0][i] = i*8;
		    retLut[1][i] = i*8;
		    retLut[2][i] = i*8;
		}

		for  (int i=0; i < 32; i++) {
		    for (int j=1; j < 8; j++) {
		    	retLut[0][j*32+i] = (int) (_ColorSrc[i][0] * _Amp[_ampIndex][j] + 0.5);
		    	retLut[1][j*32+i] = (int) (_ColorSrc[i][1] * _Amp[_ampIndex][j] + 0.5);
		    	retLut[2][j*32+i] = (int) (_ColorSrc[i][2] * _Amp[_ampIndex][j] + 0.5);
		    }
		}

		if (_saturationIndicator) {
		    for (int i=1; i < 8; i++) {
		    	// The saturation colours overwrite hue 0 and hue 31 in each brightness row 1 to 7.
		    	retLut[0][i*32] = (int) (_ColorSrc[32][0] * _Amp[_ampIndex][i] + 0.5);
		    	retLut[1][i*32] = (int) (_ColorSrc[32][1] * _Amp[_ampIndex][i] + 0.5);
		    	retLut[2][i*32] = (int) (_ColorSrc[32][2] * _Amp[_ampIndex][i] + 0.5);

		    	retLut[0][i*32+31] = (int) (_ColorSrc[33][0] * _Amp[_ampIndex][i] + 0.5);
		    	retLut[1][i*32+31] = (int) (_ColorSrc[33][1] * _Amp[_ampIndex][i] + 0.5);
		    	retLut[2][i*32+31] = (int) (_ColorSrc[33][2] * _Amp[_ampIndex][i] + 0.5);
		    }
		}

		// Each LUT build also opens a colour-bar window.
		showLUT(retLut);
		
		return retLut;
	}
	
	/**
	 * This method displays a LUT.
	 * 
	 * @param lut - displays a look-up table for this ratio pseudo color image.
	 */
	private void showLUT(final int[][] lut) {
		int[] indices = new int[32];
		// The 32 samples are spaced evenly in ratio, not in log ratio, so they are not evenly
		// spaced across the hues.
		double inc = (_ratioMax-_ratioMin)/32.0;
		double curRatio = _ratioMin;
		for(int i = 0;i < 32;i++) {
			indices[i] = indFromRatio(Math.log(curRatio));
			curRatio+= inc;
		}
		int width = 10;
		int height = 10;
		// The strip is 34 cells of 10×10: the under-range cell, 32 sampled ratios, then the
		// over-range cell.
		byte[][] lutDisplay = new byte[3][34*width*height];
		for(int i = 0;i < indices.length;i++)
			for(int j = 0;j < width;j++)
				for(int k = 0;k < height;k++) {
					lutDisplay[0][(i+1)*width+j + k*34*width] = (byte)lut[0][indices[i]];
					lutDisplay[1][(i+1)*width+j + k*34*width] = (byte)lut[1][indices[i]];
					lutDisplay[2][(i+1)*width+j + k*34*width] = (byte)lut[2][indices[i]];
				}
		for(int i = 0;i < width;i++)
			for(int j = 0;j < height;j++) {
				// 224 is brightness 7 with hue 0, and 255 is brightness 7 with hue 31.
				lutDisplay[0][i + j*34*width] = (byte)lut[0][224];
				lutDisplay[1][i + j*34*width] = (byte)lut[1][224];
				lutDisplay[2][i + j*34*width] = (byte)lut[2][224];
				lutDisplay[0][(33*width)+i + j*34*width] = (byte)lut[0][255];
				lutDisplay[1][(33*width)+i + j*34*width] = (byte)lut[1][255];
				lutDisplay[2][(33*width)+i + j*34*width] = (byte)lut[2][255];
			}
			
		ColorProcessor cp = new ColorProcessor(34*width,height);
		cp.setRGB(lutDisplay[0],lutDisplay[1],lutDisplay[2]);
		ImagePlus imp = new ImagePlus("",cp);
		imp.show();
		
	}
	
	/**
	 * LUT helper method.  It caluclates the pseudo colored pixel to be used in the LUT display given
	 * a log ratio value.
	 * 
	 * @param ratio - natural log of the ratio for this pixel.
	 * 
	 * @return int - the value of the pixel to be displayed in an LUT.
	 */
	private int indFromRatio(final double ratio) {
		int pixelValue;

		if (ratio < Math.log(_ratioMin))
			pixelValue = _hueMin - 1;
		else if (ratio > Math.log(_ratioMax))
			pixelValue = _hueMax + 1;
		else {
			pixelValue = (int)((ratio - Math.log(_ratioMin)) * _factor+1+0.5);
			if (pixelValue <= _hueMin) {
				pixelValue = _hueMin;
			}else if (pixelValue >= _hueMax) {
				pixelValue = _hueMax;
			}
		}

		// Fixed at full brightness, level 7, for the display.
		int brightness = 7;
	
		pixelValue = brightness<<5 | pixelValue;
		
		return pixelValue;
	}
}
