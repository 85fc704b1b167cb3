/*
 * Combines up to three single-channel montage images into RGB files, as an ImageJ plugin. run asks
 * for a Montage folder and lists its channel folders. The user maps channels to red, green and
 * blue and picks an output format and folder. For each mapped channel, run collects the projected
 * combined file followed by any non-projected ones. mergeFiles pairs files with the same index
 * across colors and passes each triple to mergeStacks. mergeStacks either streams PGM inputs
 * straight to PPM or JPEG 2000, or loads, checks and band-merges them through JAI before saving.
 */
package valtaro.jai_mosaic;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import ij.IJ;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageWriteParam;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import valtaro.lib.gui.FinalAssemblyPnl;
import valtaro.lib.gui.ImageDisplay;
import valtaro.lib.gui.ProgressDlg;
import valtaro.lib.jai_io.EmptyPlanar;
import valtaro.lib.jai_io.PGM2RGBPPM;
import valtaro.lib.util.DummyProgress;
import valtaro.lib.util.MosaicFileUtilities;
import valtaro.lib.util.ProgressInterface;

public class MERGB_File_Merge implements PlugIn
{
    /**
     * Default no-op progress; run replaces it with the dialog before merging, and mergeFiles and
     * mergeStacks read its cancel state.
     */
    ProgressInterface _progress = new DummyProgress();
    
    /**
     * Format indices used throughout are 0 plain TIFF, 1 compressed TIFF, 2 JPEG 2000 and 3 PPM;
     * _formatExts holds the matching extension at the same index.
     */
    public static final String[] _formats = { "tif", "tif-Compressed", "jp2", "ppm" };
    public static final String[] _formatExts = { ".tif", ".tif", ".jp2", ".ppm" };
    
    /**
     * Class-load setup shared by every merge. It gives JAI a 768 MB tile cache (768 × 1024 × 1024
     * = 805,306,368 bytes) with tile recycling, and sets a Windows look and feel for the dialogs.
     * If that look and feel cannot be set, the exception is swallowed and the current one stays.
     */
    static
    {
        // setup jai tile cache
        JAI.getDefaultInstance().getTileCache().setMemoryCapacity(768l * 1024l * 1024l);
        JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, true);
        JAI.enableDefaultTileCache();
        
        try
        {
          UIManager.setLookAndFeel(
              "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) { }
       
    }
    
    public void run(String arg)
    {
        // get root folder from user
        final String defaultDir = OpenDialog.getDefaultDirectory();
        // A null folder means the user gave up, and the plugin ends.
        File rootDir = MosaicFileUtilities.getBaseDirectory(IJ.getInstance(), 
                                                            defaultDir == null ? null : new File(defaultDir));
        if(rootDir == null)
            return;
        
        // Storing the chosen folder makes it the starting place of the next ImageJ open dialog.
        OpenDialog.setDefaultDirectory(rootDir.getAbsolutePath());
        
        // gets the list of channels
        final File[] FChannels = MosaicFileUtilities.getChannels(rootDir);
        
        // A null list means the folder does not have the layout of a Montage folder.
        if(FChannels == null)
        {
            IJ.error("Unable to continue. " + 
                     "Are you sure you selected a folder that begins with the name \"Montage\"?");
            return;
        }
        
        final FinalAssemblyPnl uiPnl = new FinalAssemblyPnl();
        
        // The labels are the channel folder names; the combo indices read after the dialog point
        // into this array.
        final String[] channelLbls = new String[FChannels.length];
        for(int i=0; i<FChannels.length; ++i)
            channelLbls[i] = FChannels[i].getName(); 
            
        uiPnl.setComboChoices(channelLbls);
        uiPnl.setFileFormats(_formats);
        uiPnl.setInitialDirectory(rootDir);
        final int nRet = JOptionPane.showConfirmDialog(IJ.getInstance(), uiPnl, "Final Assembly", 
                                                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        
        // user canceled
        if(nRet == JOptionPane.CANCEL_OPTION)
            return;
        
        // any other answer aside from ok (e.g. the dialog
        // was closed) just returns
        if(nRet != JOptionPane.OK_OPTION)
            return;
        
        // get the save directory; the channel folders stay under rootDir
        final File saveDir = uiPnl.getSaveDirectory();
        
        // get the indices
        final int[] RGBindices = new int[3];
        // Each selection is an index into channelLbls; an index equal to its length selects no
        // channel for that color, as the check below shows.
        RGBindices[0]   = uiPnl.getRedSelection();
        RGBindices[1]   = uiPnl.getGreenSelection();
        RGBindices[2]   = uiPnl.getBlueSelection();
        
        // get saved file format
        int format = uiPnl.getFormatSelection();
        
        // get files if a channel is selected
        int size = 0;
        // Always receives three entries, in red, green, blue order, so mergeFiles can take them by
        // position; an unused color gets an empty vector.
        final Vector<Vector<File>> RGBvectors = new Vector<Vector<File>>(3);
        
        // number of valid (channels that have files)
        int numValidChannels = 0;
        
        for(int i=0; i<3; ++i)
        {
            final Vector<File> colorVector = new Vector<File>(10); 
            
            // Colors set to no channel are skipped, and their vector stays empty.
            if(RGBindices[i] != channelLbls.length)
            {                
                // get the path to the channel
                final File chanDir = new File(rootDir.getAbsolutePath() + File.separator + channelLbls[RGBindices[i]]);
                
                // add the pc file
                final File pcFile = MosaicFileUtilities.getProjectedCombinedFile(chanDir);
                if(pcFile == null)
                {
                    IJ.error("Unable to find projected files in directory: " + channelLbls[RGBindices[i]]);
                    return;
                }

                // The projected file always comes first, so index 0 lines up across colors;
                // non-projected files follow in the order the utility returns them.
                colorVector.add(pcFile);
                ++numValidChannels;
                
                // add the npc file
                final Vector<File> npcFiles = MosaicFileUtilities.getNonProjectedCombinedFiles(chanDir);
                if(npcFiles.size() > 0)
                {
                    colorVector.addAll(npcFiles);
                
                    // The first channel with non-projected files fixes the count, and every later
                    // one must match it, because files are paired by index; a channel with none is
                    // not compared.
                    if(size == 0)
                        size = npcFiles.size();
                    else
                    {
                        if(size != npcFiles.size())
                        {
                            IJ.error("The number of files found in the directories are different.");
                            return;
                        }
                    }
                }                
            }
            
            // add a blank vector if necessary
            RGBvectors.add(colorVector);
        }
        
        // warn user if there are not valid channels
        if(numValidChannels == 0)
        {
            IJ.error("The number of channels containing valid, combined files is 0.  " +
                     "Please combine images prior to running this plugin.");
            return;
        }
        
        // check size.  change to compressed tif if necessary
        File testFile = null;
        // The first file of any non-empty vector serves as the size sample, and the last such
        // vector wins; one exists because numValidChannels is above zero.
        for(Vector<File> colorVector : RGBvectors)
        {
            if(colorVector.size() != 0)
                testFile = colorVector.elementAt(0);    
        }
                
        // Example: a 1.5 GB sample file times three is 4.5 GB, above 4,294,967,294 bytes, so plain
        // TIFF becomes format 1.
        if(format == 0)
        {
            // the uncompressed 3 channel tif would exceed 4GB,
            // so switch to compressed tif
            if((testFile.length()*3) > (4294967294l))
                format = 1;
        }
        
        // Save each file to the directory
        final ProgressDlg progDlg = new ProgressDlg(IJ.getInstance(), "", true);
        try
        {
            progDlg.resetProgress();
            progDlg.display(true);
            setProgressInterface(progDlg);            
            _progress.setText("Begin File merge.");
            // call a method to merge these files
            mergeFiles(RGBvectors.elementAt(0), RGBvectors.elementAt(1), RGBvectors.elementAt(2), saveDir, format);
            
        } catch (final Exception e)
        {
            // After a cancel the dialog keeps its own text; otherwise the exception message
            // replaces it.
            if(!_progress.isCanceled())
                _progress.setText("Exception has occured. " + e.getMessage());
            e.printStackTrace();
            progDlg.error();
            System.gc();
            return;
        }
        
        progDlg.setText("Finished Saving images ");
        progDlg.done();
        
        // clean up and exit
        System.gc();
    }
    
    /**
     * Merges the red, green and blue files with the same index together.
     * The mergeStacks method is called for merge operation.
     */ 
    public void mergeFiles(Vector<File> redFiles, Vector<File> greenFiles, Vector<File> blueFiles, File dir, int format) throws IllegalArgumentException, IOException, Exception
    {
        // takes the number of files of the first non-empty channel
        int size = redFiles.size();
        // The count comes from red, then blue, then green, whichever is first non-empty.
        if(size == 0)
            size = blueFiles.size();
        if(size == 0)
            size = greenFiles.size();
        
        if(_progress.isCanceled())
            return;
        
        // Every non-empty vector must match that count; empty vectors are allowed and become
        // missing channels.
        if(((redFiles.size() != 0) && ((redFiles.size() != size)) || 
            (greenFiles.size() != 0 && (greenFiles.size() != size))) || 
            ((blueFiles.size() != 0 && (blueFiles.size() != size))))
            throw new IllegalArgumentException("number of files found in the selected channel " +
                                               "folders are not the same!");     
        
        // The same array is reused for every index; a color without files keeps null, which
        // mergeStacks and checkValid treat as a missing channel.
        final File rgb[] = new File[3];
        rgb[2] = rgb[1] = rgb[0] = null;
        
        for(int i = 0; i < size; i++)
        {
            File check = null;
            
            if(redFiles.size() != 0)
            {
                rgb[0] = redFiles.elementAt(i);
                check = rgb[0];
            }
            if(greenFiles.size() != 0)
            {
                rgb[1] = greenFiles.elementAt(i);
                check = rgb[1];
            }
            if(blueFiles.size() != 0)
            {
                rgb[2] = blueFiles.elementAt(i);
                check = rgb[2];
            }
            
            // check ends as the last present color, with blue over green over red;
            // getCombinedRGBFilename derives the output name from that file's name placed in dir.
            if(check == null)
                throw new IllegalArgumentException("No filenames were found.  Programmer error.  Atleast one of the " +
                                                   "Vector<File> parameters passed into mergeFiles has to be nonnull and " + 
                                                   "all Vector<File> that are non null must have the same length");
            
            // save to disk
            final File FSave = MosaicFileUtilities.getCombinedRGBFilename(new File(dir + File.separator + check.getName()));
            mergeStacks(rgb, FSave, format);
        }
    }
    
    /**
     * Checks to see that the R G B channels are the same size.
     */
    public static boolean checkValid(RenderedImage[] RChannels)
    {
        // The last non-null channel supplies the reference image size, tile size, sample model and
        // color model.
        int width = 0, height = 0;
        int twidth = 0, theight = 0;
        SampleModel sm = null;
        ColorModel cm = null;
        for(int i = 0; i < 3; i++)
        {
            if(RChannels[i] != null)
            {
                twidth = RChannels[i].getTileWidth();
                theight = RChannels[i].getTileHeight();
                width = RChannels[i].getWidth();
                height = RChannels[i].getHeight();
                System.out.println(RChannels[i].getWidth() + " " + RChannels[i].getHeight());
                sm = RChannels[i].getSampleModel();
                cm = RChannels[i].getColorModel();
            }
        }

        // A width of 0 here means every channel was null or had zero width.
        if(width == 0 || sm == null || cm == null)
        {
            IJ.error("There must be at least one 8-bit or RGB source stack.");
            return false;  
        }

        for(int i = 0; i < 3; i++)
        {
            if(RChannels[i] != null)
            {
                // Every present channel must match the reference sample model, color model and
                // size, or the merge is refused.
                if(!RChannels[i].getSampleModel().equals(sm) || !RChannels[i].getColorModel().equals(cm))
                    return false;
                if(RChannels[i].getWidth() != width || RChannels[i].getHeight() != height)
                    return false;
            }
        }
        
        // Missing channels are filled in place with EmptyPlanar images of the same tile and image
        // size, so the caller's array always ends with three sources for bandmerge.
        for(int i = 0; i < 3; i++)
            if(RChannels[i] == null)
                RChannels[i] = new EmptyPlanar(twidth, theight, width, height);
        return true;        
    }

    /**
     * Merges the stacks together and saves the image to disk based on the
     * format.
     */
    public void mergeStacks(File[] FImages, File FSave, int format) throws IllegalArgumentException, IOException, Exception
    {        
        // True only if every given file ends in .pgm; null entries do not count against it.
        boolean pgmFiles = true;
        for(int i=0; i<FImages.length; ++i)
        {
            if(FImages[i] != null)
            {
                pgmFiles = pgmFiles && FImages[i].getName().endsWith(".pgm");    
            }
        }
        
        // For PGM inputs bound for JPEG 2000 or PPM, PGM2RGBPPM streams the channels into a PPM
        // without loading them through JAI.
        if(pgmFiles &&
           (format == 2 ||
            format == 3))   // write a ppm, converted to jp2 if needed
        {
            // get name of save file without the extension
            int indExt = FSave.getName().lastIndexOf(".");
            // Example: a save file /out/a.tif gives basename /out/a and the PPM /out/a.ppm.
            String basename = FSave.getParent() + File.separatorChar + FSave.getName().substring(0, indExt);
            PGM2RGBPPM output = new PGM2RGBPPM(new File(basename + _formatExts[3]));
            
            if(FImages[0] != null)
                output.setRedFile(FImages[0]);
            if(FImages[1] != null)
                output.setGreenFile(FImages[1]);
            if(FImages[2] != null)
                output.setBlueFile(FImages[2]);
            
            output.write(_progress);
            
            // For JPEG 2000 the external kdu_compress command then compresses the PPM reversibly
            // in 512 by 512 tiles, and the PPM stays on disk. waitFor blocks until the command
            // exits, and a nonzero exit code is reported as an error.
            if(format == 2)
            {
                // call kakadu
                String[] cmd = {"kdu_compress",
                             "-i", basename + _formatExts[3],
                             "-o", basename + _formatExts[2],
                             "Creversible=yes", "Stiles={512,512}",
                             "-flush_period", "768"};
                
                final Runtime rt       = Runtime.getRuntime();
                final Process kakadu = rt.exec(cmd);
                if(kakadu.waitFor() != 0)
                    throw new IllegalArgumentException("Error using kakadu to save jpeg2000 formatted file.");
            }
            return;            
        }   
        
        RenderedImage image[] = new RenderedImage[FImages.length];        
        for(int i = 0; i < FImages.length; i++)
            if(FImages[i] != null)
            {
                // Each present file is loaded by JAI and reduced to 8 bits before the size check.
                image[i] = JAI.create("fileload", FImages[i].getAbsolutePath());                                    
                image[i] = ImageDisplay.convTo8Bits(image[i], 4);              
            }

        // check if images are valid.  if not throw an exception
        if(!checkValid(image))
            throw new IllegalArgumentException("Images selected do not have the same widths/heights!");    

        // bandmerge is given two sources here, so the channels merge in two steps: red plus green
        // gives two bands, then blue is added as the third.
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image[0]);
        pb.addSource(image[1]);
        RenderedImage image01 = JAI.create("bandmerge", pb);

        pb = new ParameterBlock();
        pb.addSource(image01);
        pb.addSource(image[2]);
        RenderedImage image012 = JAI.create("bandmerge", pb);

        int[] boffsets = {0, 1, 2};
        // Layout for the stored image: three interleaved int bands per pixel at offsets 0, 1 and
        // 2. The row stride is three times the width, for example 3000 for a 1000 pixel wide
        // image. The hint goes only to the TIFF filestore call.
        PixelInterleavedSampleModel pism = new PixelInterleavedSampleModel(
            DataBuffer.TYPE_INT, image012.getWidth(), image012.getHeight(), 3, image012.getWidth() * 3, boffsets);                         
        ImageLayout layout= new ImageLayout();
        layout.setSampleModel(pism);
        HashMap map = new HashMap();
        map.put(JAI.KEY_IMAGE_LAYOUT, layout);                                        
        RenderingHints rh = new RenderingHints(map);

        // JPEG 2000 and PPM files take their format's extension in place of the input's.
        if(format == 2 || format == 3)
            FSave = new File(FSave.getParent(), FSave.getName().substring(0, FSave.getName().lastIndexOf(".")) + _formatExts[format]);
                       
        if(format == 2)
        {
            // write to jpeg2000 file
            J2KImageWriteParam param = new J2KImageWriteParam();
            // Explicit 512 by 512 tiles at grid offset 0,0, the same tile size as the external
            // compressor path.
            param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            param.setTiling(512, 512, 0, 0);            

            ParameterBlockJAI pbj = new ParameterBlockJAI("ImageWrite", "rendered");
            pbj.addSource(image012);            
            pbj.setParameter("output", FSave);
            pbj.setParameter("WriteParam", param);
            pbj.setParameter("format", "jpeg2000");

            JAI.create("ImageWrite", pbj);

        } else if(format == 3)
        {
            // write as pnm
            ParameterBlockJAI pbj = new ParameterBlockJAI("ImageWrite", "rendered");
            pbj.addSource(image012);   
            pbj.setParameter("output", FSave);
            pbj.setParameter("format", "pnm");
            JAI.create("ImageWrite", pbj);   
        }
        else 
        {
            // TIFF output always ends in ".tif".
            if(!FSave.getName().endsWith(".tif"))
                FSave = new File(FSave.getAbsolutePath() + ".tif");

            // write to tiff file
            TIFFEncodeParam encodeParam = new TIFFEncodeParam();

            // Tiles are always written tiled; format 1 also sets a compression code on the encode
            // param, while format 0 stays uncompressed.
            encodeParam.setWriteTiled(true);
            if(format == 1)
                encodeParam.setCompression(7);            

            pb = new ParameterBlock();
            pb.addSource(image012);

            pb.add(FSave.getAbsolutePath());
            pb.add("tiff");

            pb.add(encodeParam);

            // filestore writes the three-band image as TIFF to the given path, with the
            // interleaved layout from the rendering hints.
            JAI.create("filestore", pb, rh);       
        }
    }
    
    /**
     * Replaces the default progress; the object set here is also handed to PGM2RGBPPM.write in the
     * PGM path.
     */
    public void setProgressInterface(ProgressInterface prog)
    {
        _progress = prog;
    }   

}
