package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileOpener;
import ij.io.FileSaver;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;

import valtaro.lib.io.RTS2000.IMG_Reader;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;

public class Preprocess_RTS2000 implements PlugIn
{

    private static String[] szChannelDir =
    {
        "chan1", "chan2", "chan3",
        "chan4"
    };
    private Component ParentComponent;
    private IMG_Reader IMGobj;
    private String szBaseName;
    private String szWorkingDir;
    private String szFileName;
    private String szMontage = "Montage";

    public void run(String arg)
    {
        ParentComponent = IJ.getInstance();
        int nZProjSteps = 1;
        boolean bZProj = false;
        OpenDialog openDialog = new OpenDialog("Open *.img file...", arg);

        //initialize the directory associated with the choosen file
        szWorkingDir = openDialog.getDirectory();
        //get the filename choosen by the user
        szFileName = openDialog.getFileName();
        System.out.println("filename: " + szFileName);
        if (szFileName == null)
        {
            IJ.showMessage("Error: no file selected.");
            return;
        }

        //make sure the file choosen ends with .img extension
        if (!szFileName.toLowerCase().trim().endsWith(".img"))
        {
            IJ.showMessage("Error: file does not end with the extension \"img\"");
            return;
        }

        //get the basename without the .img extension
        int nIndexDot = szFileName.indexOf('.');
        // The base name is cut at the first dot, so "a.b.img" gives "a". It names both the output
        // folder and the file prefix.
        szBaseName = szFileName.substring(0, nIndexDot);
        //read the image header and select the sequence
        if (!selectFile())
        {
            return;
        }
        System.out.println("after selectFile()");
        //set the number of images to z-project

        nZProjSteps = zProjDlg();
        System.out.println("Number of steps" + nZProjSteps);

        // A value of -1 means the user cancelled. Zero, or any value of one or less, means no
        // projection is done and plain Z slices are written.
        if (nZProjSteps == -1)
        {
            IJ.showStatus("Canceled Montage RTS2000.");
            return;
        }
        else if (nZProjSteps <= 1)
        {
            nZProjSteps = 1;
            bZProj = false;
        }
        else
        {
            bZProj = true;
        }

        // The run continues only when the footer is flagged bad or montages were found. A good
        // footer with zero montages stops the run here.
        if (IMGobj.isBadFooter() || IMGobj.getNumMontages() != 0)
        {
        }
        else
        {
            IJ.showMessage("No montages detected");
            return;
        }

        //-----------------------------------------------------
        //------------------BEGIN USER SELECTION---------------
        //-----------------------------------------------------
        int nReturn = JOptionPane.showConfirmDialog(ParentComponent, "Would you like to "
                + "manually adjust the size of the montage to process?", "", JOptionPane.YES_NO_OPTION);

        int nMontages = IMGobj.getNumMontages();
        int[][] nUserMontParam = new int[nMontages][4];

        for (int m = 0; m < nMontages; m++)
        {
            //get each image width and height before user interaction
            int mX = IMGobj.getImgX(m);
            int mY = IMGobj.getImgY(m);
            //user will get prompt to insert values manually
            if (nReturn == JOptionPane.YES_OPTION)
            {
                GenericDialog genericDialog = new GenericDialog("User input for piece file...");

                genericDialog.addNumericField("Start Mosaic in X From", 1, 4);
                genericDialog.addNumericField("Start Mosaic in Y From", 1, 4);
                genericDialog.addNumericField("End in X", mX, 4);
                genericDialog.addNumericField("End in Y", mY, 4);

                genericDialog.showDialog();
                if (genericDialog.wasCanceled())
                {
                    return;
                }

                // The values are cast to int, so fractional input is truncated. After this, slots
                // 0..3 hold start X, start Y, end X and end Y.
                nUserMontParam[m][0] = (int) genericDialog.getNextNumber();
                nUserMontParam[m][1] = (int) genericDialog.getNextNumber();
                nUserMontParam[m][2] = (int) genericDialog.getNextNumber();
                nUserMontParam[m][3] = (int) genericDialog.getNextNumber();

                // The range is rejected unless 1 <= start <= end <= tile count on each axis. The
                // dialog shows starts as 1-based, and the ends may equal the full count.
                if (nUserMontParam[m][2] > mX || nUserMontParam[m][2] < nUserMontParam[m][0]
                        || nUserMontParam[m][3] > mY || nUserMontParam[m][3] < nUserMontParam[m][1]
                        || nUserMontParam[m][0] < 1 || nUserMontParam[m][1] < 1)
                {
                    IJ.showMessage("Invalid user input.\n");
                    return;
                }

                //convert the 1-based start positions to 0-based indices
                nUserMontParam[m][0]--;
                nUserMontParam[m][1]--;
            }
            //user gets default values of image width and height
            else
            {
                nUserMontParam[m][0] = 0;
                nUserMontParam[m][1] = 0;
                nUserMontParam[m][2] = mX;
                nUserMontParam[m][3] = mY;
            }
        }

        //-----------------------------------------------------
        //------------------- END USER SELECTION---------------
        //-----------------------------------------------------

        //this method does all of the output writing

        splitAndProj(bZProj, nZProjSteps, nUserMontParam);

        // Piece files are written only when the footer is good and holds montages, because they
        // need getOverlap(i).
        if (IMGobj.isBadFooter() || IMGobj.getNumMontages() <= 0)
        {
        }
        else
        {
            for (int i = 0; i < IMGobj.getNumMontages(); i++)
            {
                System.out.println(i);

                Piece_File_Generation pfg = new Piece_File_Generation();
                IMGobj.setDistortionCutoff(i);
                // The tile counts passed here match the ranges written by splitAndProj, for
                // example end 5 minus start 1 gives 4 tiles. The output directory must match the
                // Montage<i> folder that splitAndProj created.
                pfg.setValues(nUserMontParam[i][2] - nUserMontParam[i][0],
                        nUserMontParam[i][3] - nUserMontParam[i][1],
                        IMGobj.getRIWidth(), IMGobj.getRIHeight(),
                        IMGobj.getOverlap(i));

                try
                {
                    //create the piece file. 
                    pfg.calcAndOutput(szWorkingDir + File.separatorChar + szBaseName
                            + File.separatorChar + szMontage + i + File.separatorChar);
                }
                catch (IOException e)
                {
                    IJ.error("pfg.calcAndOutput error: " + e);
                }
            }
        }

        IJ.showStatus("Done.");
    }

    /**
     * @param bZProj boolean value, if true, perform a Z projection, else
     * just split the image into slices
     *
     * @param nProj integer value holding the number of images to fuse per Z
     * projection
     * @param nUserMontParam per montage start X, start Y, end X and end Y
     * @return boolean true if the program executed correctly
     */
    public boolean splitAndProj(boolean bZProj, int nProj, int[][] nUserMontParam)
    {
        int nChannels = IMGobj.getNumChannels();
        int nMontages = IMGobj.getNumMontages();

        ZProjSplitter_ zProjSplitter = new ZProjSplitter_();
        ImageStack tImgSt;
        File outputDirName;

        DecimalFormat df = new DecimalFormat("0000");

        // Folders are created from the outside in, because mkdir does not create missing parents.
        // They go <base>/Montage<m>/chanN, with four names available, which matches the 4-channel
        // limit in selectFile.
        outputDirName = new File(szWorkingDir + File.separatorChar + szBaseName);
        outputDirName.mkdir();

        //for each series of montages
        for (int t = 0; t < IMGobj.getNumTimedSeries(); t++)
        {
            //for each montage
            for (int m = 0; m < nMontages; m++)
            {
                int mSX = nUserMontParam[m][0];
                int mSY = nUserMontParam[m][1];
                int mEX = nUserMontParam[m][2];
                int mEY = nUserMontParam[m][3];
                int mZ = IMGobj.getImgZ(m);

                outputDirName = new File(szWorkingDir + File.separatorChar
                        + szBaseName + File.separatorChar +  szMontage + m);
                outputDirName.mkdir();

                for (int c = 0; c < nChannels; c++)
                {
                    outputDirName = new File(szWorkingDir + File.separatorChar
                            + szBaseName + File.separatorChar + szMontage + m
                            + File.separatorChar + szChannelDir[c]);
                    outputDirName.mkdir();
                }

                // The distortion cutoff is set per montage before any tile of that montage is
                // read.
                IMGobj.setDistortionCutoff(m);

                tImgSt = new ImageStack(IMGobj.getRIWidth(), IMGobj.getRIHeight());

                // Each output file is a multi-page sequence with one page per tile, and each is
                // written by a TIFF writer of its own, since a disposed writer cannot be used again.
                Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
                ImageWriter writer = (ImageWriter) writers.next();

                File outputFile;
                ImageOutputStream outputStream = null;
                try
                {
                    if (bZProj)
                    {
                        for (int c = 0; c < nChannels; c++)
                        {
                            // In projection mode there is one file per channel and time point,
                            // holding one max-projected page per tile in row-major order.
                            outputFile = new File(szWorkingDir + File.separatorChar +  szBaseName + File.separatorChar +  szMontage + m
                                            + File.separatorChar + szChannelDir[c]
                                            + File.separatorChar + szBaseName
                                            +"_t-"+df.format(t) +"_z-" +  "zproj[-].tif");
                            // Any existing file is removed first, so a rerun does not leave stale
                            // trailing bytes behind the new sequence.
                            if (outputFile.exists()) outputFile.delete();
                            outputStream = ImageIO.createImageOutputStream(outputFile);
                            writer.setOutput(outputStream);
                            writer.prepareWriteSequence(null);
                            ImageWriteParam param = writer.getDefaultWriteParam();
                            param.setTilingMode(ImageWriteParam.MODE_DISABLED);
                            param.setCompressionMode(ImageWriteParam.MODE_DISABLED);

                            for (int y = mSY; y < mEY; y++)
                            {
                                for (int x = mSX; x < mEX; x++)
                                {
                                    // Passing -1 reads every Z plane of the tile. The stack is
                                    // then projected whole, in one group of mZ slices.
                                    tImgSt = selectImg(m, x, y, -1, c, t);
                                    ImagePlus imPl = new ImagePlus("", tImgSt);
                                    ImagePlus imPlZ = zProjSplitter.processZProj(imPl, mZ, 1, mZ);
                                    writer.writeToSequence(new IIOImage(conv2BI(imPlZ.getProcessor()), null, null), param);
                                }
                                System.gc(); //force garbage collection to free some heap!!
                            }
                            // The sequence must be ended before the stream is closed, otherwise
                            // the TIFF is left incomplete.
                            writer.endWriteSequence();
                            writer.dispose();
                            writer = (ImageWriter) ImageIO.getImageWritersByFormatName("TIFF").next();
                            outputStream.close();
                            System.gc(); //force garbage collection to free some heap!!
                        }

                    }
                    else
                    {
                        for (int c = 0; c < nChannels; c++)
                        {
                            for (int z = 0; z < mZ; z++)
                            {
                                // In slice mode there is one file per channel, Z plane and time
                                // point. Each page is one tile, and the tiles are in row-major
                                // order over the chosen range.
                                outputFile = new File(szWorkingDir + File.separatorChar + szBaseName + File.separatorChar +  szMontage + m
                                        + File.separatorChar + szChannelDir[c] + File.separatorChar + szBaseName + "_t-" +
                                        df.format(t)+ "_z-"+df.format(z)+"[-].tif");


                                if (outputFile.exists()) outputFile.delete();
                                    outputStream = ImageIO.createImageOutputStream(outputFile);
                                    writer.setOutput(outputStream);
                                    writer.prepareWriteSequence(null);

                                for (int y = mSY; y < mEY; y++)
                                        {
                                            for (int x = mSX; x < mEX; x++)
                                    {
                                        tImgSt = selectImg(m, x, y, z, c, t);
                                        // selectImg with a fixed z returns a single-slice stack,
                                        // so slice 1 is the only image in it.
                                        writer.writeToSequence(new IIOImage(conv2BI(tImgSt.getProcessor(1)), null, null), writer.getDefaultWriteParam());
                                    }
                                }
                                writer.endWriteSequence();
                            writer.dispose();
                            writer = (ImageWriter) ImageIO.getImageWritersByFormatName("TIFF").next();
                            outputStream.close();
                            System.gc(); //force garbage collection to free some heap!!
                            }
                        }

                    }
                }
                catch (IOException e)
                {
                    IJ.error("IO error has occured: " + e.getMessage());
                    // The file being written is left unfinished, but its writer and stream are
                    // released.
                    writer.dispose();
                    try
                    {
                        if (outputStream != null) outputStream.close();
                    }
                    catch (IOException eClose)
                    {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Selects the images of one montage tile and returns them as an image
     * stack, increasing in Z order (all Z planes if mz is -1, else only plane mz)
     *
     * @return ImageStack holding the selected images
     */
    public ImageStack selectImg(int mont, int mx, int my, int mz, int chan, int time)
    {
        int nOffset = 0;
        ImageStack retImgSt = new ImageStack(IMGobj.getRIWidth(), IMGobj.getRIHeight());

        //jump to the offset of the requested time series
        nOffset = IMGobj.getNumPerTime() * time;

        //add the size of all the montages up to the current one
        for (int m = 0; m < mont; m++)
        {
            // Every earlier montage takes X*Y*Z*channels images. Those are summed so that this
            // montage's first image index can be found inside the time point.
            nOffset += IMGobj.getImgX(m) * IMGobj.getImgY(m) * IMGobj.getImgZ(m)
                    * IMGobj.getNumChannels();
        }

        //add the size of all the images up to the one we want
        nOffset += (my * IMGobj.getImgX(mont) + mx) * (IMGobj.getNumChannels()
                * IMGobj.getImgZ(mont));

        //check rather to serialize all Z planes into an image stack, or do 1 only
        if (mz == -1)
        {
            int tOffset = 0;
            ImagePlus tImg;
            //serialize all Zs into an array of tiffs
            for (int z = 0; z < IMGobj.getImgZ(mont); z++)
            {
                // Images are stored channel-fastest within each tile: tile, then Z, then channel.
                // For 2 channels, Z plane 3 of channel 1 sits at nOffset + 1 + 3*2 = nOffset + 7.
                tOffset = nOffset + chan + z * IMGobj.getNumChannels();
                tImg = IMGobj.readImg(tOffset, 1);
                retImgSt.addSlice("", tImg.getProcessor());
            }
        }
        else
        {
            int tOffset = 0;
            ImagePlus tImg;
            tOffset = nOffset + chan + mz * IMGobj.getNumChannels();
            tImg = IMGobj.readImg(tOffset, 1);

            retImgSt.addSlice("", tImg.getProcessor());
        }

        return retImgSt;
    }

    /**
     * Reads nIncrement images starting at the image offset nOffset
     *
     * @param nOffset int value representing the first image to retrieve
     * @param nIncrement number of images to read
     * @return ImagePlus containing the images read, or null on bad parameters
     */
    public ImagePlus readImg(int nOffset, int nIncrement)
    {
        // This check rejects any read that would run past the last image in the file. It returns
        // null instead of throwing.
        if (nOffset < 0 || nOffset + nIncrement > IMGobj.getTotalNumImages())
        {
            System.out.println("Error: readImg(), parameters bad");
            return null;
        }

        IMGobj.setOffset(nOffset);
        // The shared file info is changed in place, so the next FileOpener reads nIncrement images
        // from the offset set above.
        IMGobj.m_FIobj.nImages = nIncrement;
        FileOpener fileOpener = new FileOpener(IMGobj.m_FIobj);
        return fileOpener.open(false);
    }

    /**
     *
     * Method to gather the IMG Header using the IMG_Reader object and a
     * filename/working directory string value
     *
     */
    public boolean selectFile()
    {
        try
        {
            IJ.showStatus("Opening:" + szWorkingDir + szFileName + "...");

            //create a new img_reader
            IMGobj = new IMG_Reader();

            //set the full filename
            IMGobj.setHeader(szFileName, szWorkingDir);

            //reads the actual image header, display error if not an img file
            if (!IMGobj.getHeader())
            {
                return false;
            }

            //ask user which sequence to open, if needed
            if (IMGobj.nikonFile.nTotSeqNum > 1)
            {
                // A value of n calls getNextSequence n times, so sequence n (1-based) becomes
                // current. Zero or less names no sequence, and Cancel ends the run.
                int nSeq = (int) IJ.getNumber("Which sequence will you like to "
                        + "open? There are " + IMGobj.nikonFile.nTotSeqNum + " available.", 1);
                if (nSeq < 1)
                {
                    if (nSeq != Integer.MIN_VALUE) IJ.error("Error: there is no sequence " + nSeq);
                    return false;
                }

              
                    for (int i = 0; i < nSeq; i++)
                    {
                         if (!IMGobj.getNextSequence())
                         {
                               IJ.error("Error, unable to open sequence" + i);
                               return false;
                         }
                    }
          
            }
            else 
            {
                   if (!IMGobj.getNextSequence())
                   {
                        IJ.error("Error, unable to open image");
                        return false;
                   }
             }
        }
        catch (Exception e)
        {
            IJ.error("Error in SelectFile():" + e);
            return false;
        }


        //makes sure no more than 4 channels are present
        if (IMGobj.getNumChannels() > 4)
        {
            IJ.error("This plugin can only handle 4 channels at a time");
            return false;
        }

        return true;
    }

    /**
     * Z-projection dialog handler, displays a dialog asking the user if he wants
     * to perform a Z-projection. If the footer is good and holds montages, use
     * the Z depth of the first montage, else prompt user for number of images
     * per projection
     *
     * @return returns the number of steps per Z-proj (i.e. number of image to
     * fuse per-projection), or -1 if canceled.
     */
    public int zProjDlg()
    {
        int nReturn = JOptionPane.showConfirmDialog(ParentComponent, "Would you like to "
                + "perform a maximum Z-projection?", "", JOptionPane.YES_NO_CANCEL_OPTION);
        int nZProjSteps = 0;

        switch (nReturn)
        {
            //if user selected yes (return = 0), then check the footer
            case JOptionPane.YES_OPTION:
                // A first montage deeper than one plane asks for projection; splitAndProj then
                // collapses each tile's whole Z stack into one projection, in every montage.
                if (!IMGobj.isBadFooter() && IMGobj.getNumMontages() != 0)
                {
                    nZProjSteps = IMGobj.getImgZ(0);
                }
                else
                {
                    String szReturn = JOptionPane.showInputDialog(ParentComponent, "How many steps per"
                            + " Z projection?", "", JOptionPane.QUESTION_MESSAGE);

                    if (szReturn == null)
                    {
                        return -1;	//-1 is returned if user selected cancel
                    }
                    else
                    {
                        // Text that is not a number is reported and cancels the run.
                        try
                        {
                            nZProjSteps = Integer.valueOf(szReturn).intValue();
                        }
                        catch (NumberFormatException e)
                        {
                            IJ.error("Not a number of steps: " + szReturn);
                            return -1;
                        }
                    }
                }

                break;
            //if user selected No (return = 1), then no projection is done
            case JOptionPane.NO_OPTION:
                nZProjSteps = 0;
                break;
            //return -1 to cancel execution and return
            case JOptionPane.CANCEL_OPTION:
                nZProjSteps = -1;
                break;
            //dialog closed without a choice, no projection
            case JOptionPane.CLOSED_OPTION:
                nZProjSteps = 0;
                break;
        }

        return nZProjSteps;
    }

    /**
     * Associate a Component with this system, so that we can use it to center
     * JOtionPane messages and popup result information
     *
     * @param cp Component to become the parent of this system
     */
    public void setParentComponent(Component cp)
    {
        ParentComponent = cp;
    }

    /**
     * cuts the 1st slice of a stack
     *
     * @param imgPl image to cut from
     */
    public void deleteFirstSlice(ImagePlus imgPl)
    {
        ImageStack stack = imgPl.getStack();

        // A single-slice stack is left unchanged. After deletion, a lone remaining slice is set as
        // a plain processor rather than a stack.
        if (imgPl.getStackSize() != 1)
        {
            stack.deleteSlice(1);

            if (stack.getSize() == 1)
            {
                imgPl.setProcessor(null, stack.getProcessor(1));
            }
            else
            {
                imgPl.setStack(null, stack);
            }
        }
    }

    /**
     * cuts the last slice of a stack
     *
     * @param imgPl Image to cut from
     */
    public void deleteLastSlice(ImagePlus imgPl)
    {
        ImageStack stack = imgPl.getStack();

        // This uses the same rule as deleteFirstSlice: the image is never emptied, and when one
        // slice is left it becomes a plain processor.
        if (imgPl.getStackSize() != 1)
        {
            stack.deleteLastSlice();

            if (stack.getSize() == 1)
            {
                imgPl.setProcessor(null, stack.getProcessor(1));
            }
            else
            {
                imgPl.setStack(null, stack);
            }
        }
    }

    /**
     * Saves image as 'path' using the Tiff format
     *
     * @param imPl imagePlus obj to save
     * @param szPath path to where to save the data
     */
    public void saveFile(ImagePlus imPl, String szPath)
    {
        FileSaver fileSaver = new FileSaver(imPl);
        // Single images are written as plain TIFFs, and anything with more slices is written as a
        // TIFF stack.
        if (imPl.getStackSize() == 1)
        {
            fileSaver.saveAsTiff(szPath);
        }
        else
        {
            fileSaver.saveAsTiffStack(szPath);
        }
    }

    /**
     * This requires an 8-bit processor, because the byte[] cast fails for any other pixel type.
     */
    public BufferedImage conv2BI(ImageProcessor imp)
    {
        BufferedImage bimg = new BufferedImage(imp.getWidth(), imp.getHeight(),
                BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wrat = bimg.getRaster();
        int[] ipixels = new int[imp.getWidth() * imp.getHeight()];
        byte[] pixels = (byte[])imp.getPixels();
        // Bytes are masked to get 0..255, because Java bytes are signed. For example, -1 becomes
        // 255 instead of -1.
        for(int i=0; i<imp.getWidth() * imp.getHeight(); i++) ipixels[i]=0xff & pixels[i];
        wrat.setPixels(0, 0, imp.getWidth(), imp.getHeight(), ipixels);
        return bimg;
    }
}
