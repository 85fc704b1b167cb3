package valtaro.lib.algorithms.normalization;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * <p>Title: Normalize_Parameters.java</p>
 * <p>Description: Normalization java version </p>
 */

public class Normalize_Parameters
    implements PlugInFilter {

  private ImagePlus impImage;
  private double[] _As, _Ms, _ImageAs, _ImageMs;

  /**
   * This method gets called by ImageJ / Fiji to determine
   * whether the current image is of an appropriate type.
   *
   * @param arg String Any arguments supplied.
   * @param imp ImagePlus The image to work on.
   * @return int
   */
  public int setup(String arg, ImagePlus imp) {
    impImage = imp;
    if (!this.getArguments()) {
      return DONE;
    }
    return DOES_8G | DOES_STACKS;
  }

  public boolean getArguments() {

    int[] aiWinList;
    GenericDialog gd = null;

    aiWinList = WindowManager.getIDList();
    if (aiWinList == null) {
      IJ.error("No windows are open.");
      return false;
    }

    gd = new GenericDialog("Normalize Image", IJ.getInstance());
    gd.addMessage("IMAGE to normalize: " + impImage.getTitle());

    gd.addNumericField("a1", 0.0, 15);
    gd.addNumericField("a2", 0.0, 15);
    gd.addNumericField("a3", 0.0, 15);
    gd.addNumericField("a4", 0.0, 15);
    gd.addNumericField("a5", 0.0, 15);

    gd.addNumericField("m1", 0.0, 15);
    gd.addNumericField("m2", 0.0, 15);
    gd.addNumericField("m3", 0.0, 15);
    gd.addNumericField("m4", 0.0, 15);
    gd.addNumericField("m5", 0.0, 15);

    gd.showDialog();
    if (gd.wasCanceled()) {
      return false;
    }

    _As = new double[5];
    _Ms = new double[5];

    for (int i = 0; i < 5; i++) {
      _As[i] = gd.getNextNumber();
    }
    for (int i = 0; i < 5; i++) {
      _Ms[i] = gd.getNextNumber();
    }

    // Builds the correction maps once, from the size of the current image. run() assumes every
    // slice has that size.
    createComponents(impImage.getWidth(), impImage.getHeight(), _As, _Ms);

    return true;
  }


  public void run(ImageProcessor ip) {
    int iW = ip.getWidth();
    int iH = ip.getHeight();
    // iLen is not used below.
    int iLen = iW * iH;

    processGray8Unsigned(ip);
  }

  private static final int BYTEMASK = 255;

  void createComponents(int width, int height, double[] As, double[] Ms) {
    _ImageAs = new double[width * height];
    _ImageMs = new double[width * height];

    for (int h = 0; h < height; h++) {
      for (int w = 0; w < width; w++) {
        // Coordinates are centred. For width 5, w=0..4 gives x=-2..2.
        int x = w - width / 2;
        int y = h - height / 2;

        // The additive term is a plane plus an xy cross term, plus two quadratic terms each offset
        // by size²/12. For width 12 the x² term is x*x - 12.
        _ImageAs[w + h * width] = As[0] * x + As[1] * y +
            As[2] * (x * y) +
            As[3] * (x * x - (double) width * width / 12) +
            As[4] * (y * y - (double) height * height / 12);

        _ImageMs[w + h * width] = Ms[0] * x + Ms[1] * y +
            Ms[2] * (x * y) +
            Ms[3] * (x * x - (double) width * width / 12) +
            Ms[4] * (y * y - (double) height * height / 12) + 1;
      }
    }
  }

  /**
   * Process a single 8-bit unsigned image
   * @param ipImage
   */
  void processGray8Unsigned(ImageProcessor ipImage) {
    byte asImage[] = null;

    asImage = (byte[]) ipImage.getPixels();

    for (int i = 0; i < asImage.length; i++) {

      int imgpxl = asImage[i] & BYTEMASK;

      /* subtract the additive component, divide by the multiplicative one */
      int temp1 = (int) ( (imgpxl - _ImageAs[i]) / _ImageMs[i]);

      /* correct for overflow */
      if (temp1 > 255) {
        temp1 = 255;
      }
      if (temp1 < 0) {
        temp1 = 0;
      }

      /* set the value */
      asImage[i] = (byte) temp1;
    } // for ( all in array );
  } // processGray8Unsigned
} // class
