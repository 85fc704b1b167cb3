package valtaro.lib.algorithms.normalization;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.io.FileSaver;
import ij.plugin.PlugIn;
import ij.text.TextWindow;

import java.io.File;
import java.util.Vector;

import valtaro.lib.gui.FileDialogs;
import valtaro.lib.util.BatchFileFind;
import valtaro.lib.util.BatchProcess;
import valtaro.lib.util.MosaicFileUtilities;

/**
 * <p>Title: Normalize All Images in Directory.java</p>
 * <p>Description: Normalize all the images in the subdirectories of a selected directory </p>
 */

public class Normalize_All extends BatchProcess implements PlugIn {

    private static final String _NONE = "-- none --";

    private static final String BRIGHTNAME = "bright.tif";
    private static final String DARKNAME   = "dark.tif";
    /**
     * The pattern passed to BatchFileFind to pick out the images in each directory.
     */
    private static final String _EXT       = "[-].tif";

    private ImagePlus _image;
    private ImagePlus _imgDark;
    private ImagePlus _imgBright;
    private String _errorMsg = "no errors";

    private TextWindow _status;  // Window to hold status commands

    /**
     * Check for image dimension and size or type errors and record
     * the error message if found.
     * @param image ImagePlus of the image to be normalized
     * @param bright ImagePlus of the bright image
     * @param dark ImagePlus of the dark image
     * @return true if an error was found, false otherwise
     */
    public boolean checkForErrors(ImagePlus image, ImagePlus bright, ImagePlus dark) {
        int iW = image.getWidth();    // width of the image
        int iH = image.getHeight();   // height of the image
        //
        // If both a dark and bright image is specified, check for
        // discrepancies between the image to be normalized and the
        // bright and dark files
        //
        if ( bright == null && dark == null ) {
            _errorMsg = "Both images are null";
            return true;
        }
        if ( image.getType() != ImagePlus.GRAY8 ) {
            _errorMsg = "This image is not an 8-bit grayscale image.";
            return true;
        }
        if (bright != null) {
            if ( bright.getType() != image.getType() ) {
                _errorMsg = "The BRIGHT image type does not match this image type.";
                return true;
            }
            if ( (bright.getWidth() != iW) | (bright.getHeight() != iH) ) {
                _errorMsg = "The BRIGHT image size does not match this image size.";
                return true;
            }
        }
        if (dark != null) {
            if ( dark.getType() != image.getType() ) {
                _errorMsg = "The DARK image type does not match this image type.";
                return true;
            }
            if ( (dark.getWidth() != iW) | (dark.getHeight() != iH) ) {
                _errorMsg = "The DARK image size does not match this image size.";
                return true;
            }
        }
        return false;
    }


    /**
     * This method is the entry point for this plugin
     *
     * @param arg String
     */
    public void run(String arg) {
        File userSelect = FileDialogs.selectOpen(Prefs.getString("dir.image"), IJ.getInstance());
        if (userSelect == null) {
            IJ.showStatus("No files selected");
            return;
        }
        File[] directories;
        int numberOfChannels = 0;

        // If a file was chosen, its directory is processed instead.
        if( userSelect.isFile() )
            userSelect = userSelect.getParentFile();

        if (MosaicFileUtilities.isBaseDirectory(userSelect)) {
            numberOfChannels = MosaicFileUtilities.getNumChannels(userSelect);
        }
        // A single directory is used unless it is a mosaic base directory with channels; in that
        // case each channel subdirectory is handled in turn.
        if (numberOfChannels == 0) {
            directories = new File[1];
            directories[0] = userSelect;
        } else {
            directories = new File[numberOfChannels];

            for (int i = 0; i < numberOfChannels; i++) {
                directories[i] = new File(userSelect.getAbsolutePath() +
                                          File.separatorChar + MosaicFileUtilities._chanDir[i]);
            }
        }

        // Must be created before processDirectory, because process() writes to it.
        _status = new TextWindow("Status", "", 800, 400);
        _status.append("Begin Processing\n");

        for (int i = 0; i < directories.length; i++) {
            processDirectory(directories[i]);
        }

        _status.append("End Processing\n");

    }

    /**
     * process each directory
     */
    public void processDirectory(File directory) {
        File brightFile = new File(directory.getAbsolutePath() +
                File.separatorChar + BRIGHTNAME );
        File darkFile = new File(directory.getAbsolutePath() +
                File.separatorChar + DARKNAME);


        // The bright and dark images are loaded once per directory and shared by every file in it.
        // A missing file gives null.
        _imgBright = brightFile.exists() ?
                new ImagePlus(brightFile.getAbsolutePath()) : null;
        _imgDark = darkFile.exists() ?
                new ImagePlus(darkFile.getAbsolutePath()) : null;

        BatchFileFind filefinder = new BatchFileFind();
        Vector<File> files = filefinder.findFiles(
                directory, 1, _EXT);

        // Directories that have neither a bright nor a dark image are skipped.
        if( _imgBright != null || _imgDark != null ) {

            this.setFiles(files);
            this.processAll();
        }
    }

    /**
     * Process an individual image
     */
    @Override
    public void process(File singleFile) {
        ImagePlus img = new ImagePlus(singleFile.getAbsolutePath());

        _status.append("Processing : " + singleFile.getAbsolutePath());
        // check if the bright or dark is available
        if ( checkForErrors(img, _imgBright, _imgDark) == false ) {

            // for each of the layers...
            for(int i=1; i<=img.getStackSize(); i++){
                // ImageStack planes are numbered from 1. Each plane is normalized in place.
                NormalizeV1_.processImage8U(img.getStack().getProcessor(i),_imgBright,_imgDark);
            }


            FileSaver fs = new FileSaver(img);
            _status.append("Saving file");
            // Saving to the same path overwrites the source file with its normalized version; a
            // single page is saved as a plain TIFF, more as a stack.
            fs.saveAsTiff(singleFile.getAbsolutePath());
        } else {
            _status.append("\tWarning: " + _errorMsg);
        }
        // Releases the pixel memory before the next file is loaded.
        img.flush();
    }

    /**
     * Any cleanup needed afterwards
     */
    @Override
    public void cleanup() {
        System.gc();
    }

} // class normalize_all
