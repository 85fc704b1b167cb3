package valtaro.lib.algorithms.normalization;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * <p>Title: NormalizeV1_.java</p>
 * <p>Description: Normalization java version </p>
 */

public class NormalizeV1_ implements PlugInFilter {

    private static final String _NONE = "-- none --";

    private int _brightID = 0;
    private int _darkID = 0;
    private ImagePlus _image;


    /**
     * This method gets called by ImageJ / Fiji to determine
     * whether the current image is of an appropriate type.
     *
     * @param arg String Any arguments supplied.
     * @param imp ImagePlus The image to work on.
     * @return int
     */
    public int setup(String arg, ImagePlus imp) {
        if ( IJ.versionLessThan("1.18p") )
            return DONE;

        _image = imp;

        if ( !this.getArguments() )
            return DONE;

        // Only 8-bit grayscale images and stacks are accepted, because processImage8U casts the
        // pixels to byte[].
        return DOES_8G | DOES_STACKS;
    }

    public boolean getArguments() {

        int[] aiWinList;
        String[] astrWinTitles;
        ImagePlus imp = null;
        int index = 0;
        GenericDialog gd = null;

        aiWinList = WindowManager.getIDList();
        if ( aiWinList == null ) {
            IJ.error("No windows are open.");
            return false;
        }

        //Initialize list of images for pull down boxes
        astrWinTitles = new String[aiWinList.length + 1];
        // Choice index 0 is the "none" entry, so choice index k maps to aiWinList[k-1].
        astrWinTitles[0] = _NONE;
        for (int i = 0; i < aiWinList.length; i++) {
            imp = WindowManager.getImage(aiWinList[i]);
            if ( imp != null )
                astrWinTitles[i+1] = imp.getTitle();
            else
                astrWinTitles[i+1]= "";
        }

        gd = createDialog(astrWinTitles);

        gd.showDialog();
        if (gd.wasCanceled())
            return false;


        // Extract ImageIDs from pull down box indexes
        index = gd.getNextChoiceIndex();
        if ( index != 0 )
            _brightID = aiWinList[index - 1];
        index = gd.getNextChoiceIndex();
        if ( index != 0 )
            _darkID = aiWinList[index - 1];

        // WindowManager.getImage(0) is expected to give null here, so an image left at "none"
        // reaches checkForErrors as null.
        return checkForErrors(_image, WindowManager.getImage(_brightID), WindowManager.getImage(_darkID));
    }

    /**
     * Check for image dimension and size or type errors and prompt
     * user if found.
     * @param image ImagePlus of the image to be normalized
     * @param bright ImagePlus of the bright image
     * @param dark ImagePlus of the dark image
     * @return true if the images can be used, false otherwise
     */
    public boolean checkForErrors(ImagePlus image, ImagePlus bright, ImagePlus dark) {
        int iW = image.getWidth();    // width of the image
        int iH = image.getHeight();   // height of the image
        //
        // If both a dark and bright image is specified, check for
        // discrepancies between the image to be normalized and the
        // bright and dark files
        //
        if ( bright == null & dark == null ) {
            // At least one of BRIGHT or DARK must be chosen. This case returns without showing a
            // message.
            return false;
        }
        if (bright != null) {
            if ( bright.getType() != image.getType() ) {
                IJ.error("The BRIGHT image type does not match this image type.");
                return false;
            }
            if ( (bright.getWidth() != iW) | (bright.getHeight() != iH) ) {
                IJ.error("The BRIGHT image size does not match this image size.");
                return false;
            }
        }
        if (dark != null) {
            if ( dark.getType() != image.getType() ) {
                IJ.error("The DARK image type does not match this image type.");
                return false;
            }
            if ( (dark.getWidth() != iW) | (dark.getHeight() != iH) ) {
                IJ.error("The DARK image size does not match this image size.");
                return false;
            }
        }
        return true;
    }

    /**
     * creates a simple GenericDialog Box For the normalization.
     *
     * @return GenericDialog Normalization interface.
     */
    public GenericDialog createDialog(String[] choices) {

        GenericDialog gd = new GenericDialog("Normalize Image",
                                             IJ.getInstance());
        gd.addMessage("IMAGE to normalize: "+ _image.getTitle());
        gd.addChoice("BRIGHT Image", choices,_NONE);
        gd.addChoice("DARK Image", choices,_NONE);
        gd.addMessage("Possible normalization methods");
        gd.addMessage("= mean(BRIGHT)*(IMAGE-DARK)/(BRIGHT-DARK)");
        gd.addMessage("= IMAGE/BRIGHT");
        gd.addMessage("= IMAGE-DARK");

        return gd;
    } // createDialog();

    /**
     * Normalizes the image with the selected bright and dark images.
     * @param ip The image
     */
     public void run(ImageProcessor ip) {
         ImagePlus imgDark = null;
         ImagePlus imgBright = null;
         // reacquire the ids.
         if ( _brightID != 0 )
             imgBright = WindowManager.getImage(_brightID);
         if ( _darkID != 0 )
             imgDark = WindowManager.getImage(_darkID);

         // do the processing
         this.processImage8U(ip, imgBright, imgDark);


         double min = ip.getMin();
         double max = ip.getMax();
         // Sets the display range to the processor's current min and max.
         ip.setMinAndMax(min, max);


     } // run()

     private static final int BYTEMASK = 255;

     /**
      * does the actual processing method.
      * @param ipImage ImageProcessor, the image to be normalized.  This method is
      *  context sensitive.  Assumes that images have passed the checkForErrors
      *  method ...
      * @param impBright ImagePlus, bright image that might be brighter or another
      *  image of differing illuminance.
      * @param impDark ImagePlus, dark image subtracted from both the bright
      *  and the normalized images
      */
     public static void processImage8U(
         ImageProcessor ipImage,
         ImagePlus impBright,
         ImagePlus impDark) {

         // The default of 1 is used only when there is no bright image, and then brightpxlf stays
         // 1 as well.
         float mean=1;
         byte asDark[] = null,
              asBright[] = null,
              asImage[] = null;

         if( impBright != null ) {
             // The mean is cut down to a whole number before use. It is 0 for an all-black bright
             // image, and then brightpxlf becomes infinite or NaN.
             mean = (int)impBright.getStatistics().mean;
             asBright = (byte[])impBright.getProcessor().getPixels();
         }
         if( impDark != null )
             asDark = (byte[])impDark.getProcessor().getPixels();

         asImage = (byte[])ipImage.getPixels();

         for (int i=0; i <asImage.length; i++) {
             // The mask reads signed Java bytes as 0..255, so the byte -1 gives 255.
             int imgbright = (asBright != null)? asBright[i] & BYTEMASK: 1;
             int imgdark = (asDark != null) ? asDark[i] & BYTEMASK: 0;
             int imgpxl = asImage[i] & BYTEMASK;
             float brightpxlf = 1;
             /* only worry about the brightpxel if not null */
             if( asBright != null ) {
                 /* factor out the effect of the darkimage from the bright
                  * image, and scale it to the appropriate mean */
                 brightpxlf =  (float)(imgbright-imgdark)/mean;
                 // A factor of zero or below, for example where bright <= dark, is replaced by 1
                 // so the division never gives a zero or negative divisor.
                 if( brightpxlf < 0.00001 )
                     brightpxlf = 1;
             } // if
             /* only worry about the bright factor */
             int temp1 = (int)((imgpxl - imgdark)/brightpxlf);
             /* correct for overflow */
             if ( temp1 > 255 ) temp1 = 255;
             // The result is clamped to 0..255 before it is narrowed back to a byte.
             if ( temp1 < 0 ) temp1 = 0;

             /* set the value */
             asImage[i] = (byte)temp1;
          } // for ( all in array );
  } // processImage8U
} // class
