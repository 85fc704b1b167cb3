package valtaro.lib.util;

import ij.IJ;

import java.awt.Component;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.IIOException;
import javax.swing.JFileChooser;

import valtaro.lib.io.RTS2000.IMG_Reader;
import valtaro.lib.jai_io.MosaicImageInterface;

/**
 * Builds and searches the base/MontageN/chanK directory layout and its z-file naming.
 */
public class MosaicFileUtilities 
{
    public static final String[] _chanDir = {"chan1", "chan2", "chan3", "chan4"};
    public static final String ZPROJSUFFIX = "z-zproj[-]";
    public static final String ZFILESSUFFIX = "[-]";
    public static final String NORMALIZEDSUFFIX = "N";
    public static final String COMBINEDSUFFIX = "_Combined";
    public static final String RAW_EXTENSION = ".pgm";
    public static final String TIFF_EXTENSION = ".tif";
    public static final String BACKGROUND_FILENAME = "avg.tif";
    public static final String OFFSET_FILENAME = "min.tif";
    public static final String TIME_SEPARATOR = "_t-";
    public static final String Z_SEPARATOR = "_z-";
    public static final String MONTAGE_DIR = "Montage";
    //this is the suffix for an RGB file
    public static final String RGBSUFFIX = "_RGB";
    
    /**
     * Pads indices to four digits, so t=7 becomes "0007".
     */
    private static final DecimalFormat DECIMALFORMAT = new DecimalFormat("0000");

    //This assumes that the montage 1 (0) directory exists already for 
    //the requested base directory.  This does NOT create one.
    public static String formatZFilePath(String baseDir, String baseName, 
                                          int nMontage, int chan, int t,
                                          int z) {
        // Example: base "b", montage 0, chan 1, t 3, z 12 gives
        // b/b/Montage0/chan2/b_t-0003_z-0012[-].pgm; chan above 3 throws.
        return baseDir +
                        File.separatorChar +
                        baseName +
                        File.separatorChar +
                        MONTAGE_DIR + nMontage +
                        File.separatorChar +
                        _chanDir[chan] +
                        File.separatorChar +
                        baseName +
                        TIME_SEPARATOR +
                        DECIMALFORMAT.format(t) + 
                        Z_SEPARATOR +
                        DECIMALFORMAT.format(z) +
                        ZFILESSUFFIX + RAW_EXTENSION;
    }

    //This assume that the montage 1 (0) directory exists already for 
    //the requested base directory.  This does NOT create one.
    public static String formatZFilePath(String baseDir, String baseName, 
                                          int nMontage, int chan, int t) {
        // Projection name for a time point, e.g. b_t-0003_z-zproj[-].pgm; there is no z index.
        return baseDir +
                        File.separatorChar +
                        baseName +
                        File.separatorChar +
                        MONTAGE_DIR + nMontage +
                        File.separatorChar + 
                        _chanDir[chan] +
                        File.separatorChar +
                        baseName +
                        TIME_SEPARATOR +
                        DECIMALFORMAT.format(t) +
                        "_" + ZPROJSUFFIX  + RAW_EXTENSION;
    }

    //opens an imgFile
    public static File getIMGFile(Component parent, File directory) {
        JFileChooser chooser = new JFileChooser();
        ExtFileFilterSwing filter = new ExtFileFilterSwing(".img");
        chooser.setFileFilter(filter);
        chooser.setCurrentDirectory(directory);
        int state = chooser.showOpenDialog(parent);
        //did the user change their mind
        if(state == JFileChooser.CANCEL_OPTION)
            return null;
        return chooser.getSelectedFile();
    }

    //the file that is given should be a .img file
    public static IMG_Reader getIMG_Reader(File input) 
    {
        IMG_Reader IMGobj = new IMG_Reader();
        try
        {
            IMGobj.setHeader(input.getName(), input.getParent() +File.separatorChar);
    
            if(!IMGobj.getHeader())
            {
                IJ.error("Error, Header in IMG file seems invalid.");
                return null;
            }
    
            // With several sequences the user picks one, and getNextSequence is called that many
            // times to reach it.
            if(IMGobj.nikonFile.nTotSeqNum > 1)
            {
                //ask the user which sequence they want to extract
                int nSeq = (int) IJ.getNumber("Which sequence will you like to open? " + 
                                                  "There are " + 
                                                  IMGobj.nikonFile.nTotSeqNum +
                                                  " available.", 1);
                // Zero or less names no sequence, and Cancel ends the run.
                if(nSeq < 1)
                {
                    if(nSeq != Integer.MIN_VALUE) IJ.error("Error: there is no sequence " + nSeq);
                    return null;
                }
    
                //SEEK will skip to the correct sequence
                for(int i = 0; i < nSeq; i++)
                {
                    if(!IMGobj.getNextSequence())
                    {
                       IJ.error("Error, unable to open sequence" + i);
                       return null;
                    }
                }
    
            } else 
            {
                if(!IMGobj.getNextSequence())
                {
                    IJ.error("Error, unable to open image");
                    return null;
                }
            }
            return IMGobj;
        } catch(Exception e)
        {
            IJ.error("Error in SelectFile():" + e);
        }
        return null;
    }

    //returns fileName without any extensions
    public static String parseBaseName(File input) {
        //parse filename for the base name
        String inputName = input.getName();
        // Cuts at the first dot, so "a.b.img" yields "a".
        int nIndexDot = inputName.indexOf('.');
        if(nIndexDot == -1)
            return input.getName();
        return inputName.substring(0,nIndexDot);
    }


    //creates the file structure
    public static void createFileStructure(File input, MosaicImageInterface img) 
        throws IIOException 
    {
        File tempDir, tempMontDir;
        // The channel count is taken from mosaic 0 and applied to every montage.
        int nChannels = img.getNumberChannels(0);
        int nMontages = img.getNumberMosaics();
        String szWorkingDir = input.getParent();
        String szBaseName = parseBaseName(input);
            
        //make the directory
        tempDir = new File(szWorkingDir + File.separatorChar + szBaseName);
        // mkdir results are ignored, so existing or uncreatable directories are passed over
        // silently.
        tempDir.mkdir();
        
        for(int m = 0; m < nMontages; m++)
        {
            //make the montage directory
            tempMontDir = new File(szWorkingDir + File.separatorChar + szBaseName + 
                                       File.separatorChar + MONTAGE_DIR + m);
            tempMontDir.mkdir();
            for(int c = 0; c < nChannels; c++)
            {
                tempDir = new File(szWorkingDir + File.separatorChar + szBaseName 
                                   + File.separatorChar + MONTAGE_DIR + m + 
                                   File.separatorChar + _chanDir[c]);
                tempDir.mkdir();
            }
        }
    }
   
    public static File getBaseDirectory(Component parent, File directory) {
        JFileChooser openDlg = new JFileChooser();
        openDlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        openDlg.setCurrentDirectory(directory);
        int state = openDlg.showOpenDialog(parent);
        //did the user cancel?
        if(state == JFileChooser.CANCEL_OPTION)
            return null;
        File rootDir = openDlg.getSelectedFile();
        if(MosaicFileUtilities.isBaseDirectory(rootDir))
            return rootDir;
        IJ.error("Unable to continue.  Are you sure you selected a folder" + 
                 " that begins with the name \"" + MONTAGE_DIR + "\"?");
        return null;
    }

    
    public static File[] getChannels(File rootDir) 
    {
        File tFile[] = new File[_chanDir.length];
        for(int i = 0; i < tFile.length; i++)
            tFile[i] = null;
        for(int i = 0; i < _chanDir.length; ++i)
        {
            File oneFile = new File(rootDir.getAbsolutePath() + File.separatorChar + _chanDir[i]);
            // Channels must be contiguous: if chan2 is missing, chan3 and chan4 are ignored even
            // when present.
            if(!oneFile.exists()) break;
            else tFile[i] = oneFile;
        }
        //count how many channels exist
        int nonNull = 0;
        for(int i = 0; i < _chanDir.length; i++)
            if(tFile[i] != null)
                nonNull++;
        // Returns null rather than an empty array when chan1 is missing.
        if(nonNull == 0)
            return null;
        File[] FChannels = new File[nonNull];
        //copy the non-null entries to FChannels and return
        for(int i = 0; i < nonNull; i++)
            FChannels[i] = tFile[i];
        return FChannels;
    }

    //Assume that a directory is a base directory if it contains a directory
    //named after the first channel directory
    public static boolean isBaseDirectory(File directory) 
    {
        //check if it contains chan1
        //which is a requirement for a "base" directory
        if(directory.isDirectory()) 
        {
            // listFiles returns null for an unreadable directory, which is no base directory.
            File[] files = directory.listFiles(new DirFileFilter());
            if(files == null)
                return false;
            for(int i = 0; i < files.length; i++)
                if(files[i].isDirectory() && 
                   files[i].getName().equals(_chanDir[0]))
                    return true;
        }
        return false;
    }

    public static int getNumChannels(File directory) 
    {
        //check if it is a "base" directory
        //from that determine the # of channels 
        if(!isBaseDirectory(directory))
            return 0;
        File[] files = directory.listFiles(new DirFileFilter());
        Arrays.sort(files);
        //to determine numChan set that equal to what is displayed
        int numChan = 0;
        // The count is the highest chanN directory present, not how many exist: chan1 and chan3
        // give 3.
        for(int i = 0; i < files.length; i++)
        {
            if(files[i].isDirectory() && 
               files[i].getName().equals(_chanDir[0]))
                numChan = 1;
            if(files[i].isDirectory() && 
               files[i].getName().equals(_chanDir[1]))
                numChan = 2;
            if(files[i].isDirectory() && 
               files[i].getName().equals(_chanDir[2]))
                numChan = 3;
            if(files[i].isDirectory() && 
               files[i].getName().equals(_chanDir[3]))
                numChan = 4;
        }
        return numChan;
    }

    public static File getProjectedFile(File directory, boolean normalizedYN)
    {
        String key = ZPROJSUFFIX;
        //this only appends to the key if there's a normalized one
        key = normalizedYN ? key +  NORMALIZEDSUFFIX : key;
        File projFile = null;
        // The first match in directory listing order wins, and that order is not guaranteed.
        File[] files = directory.listFiles();
        for(int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();
            // The name is cut at the first ".pgm" occurrence, so anything after it is ignored.
            int end = name.indexOf(MosaicFileUtilities.RAW_EXTENSION);
            if(end == -1)
                continue;
            name = name.substring(0, end);
            if(name.endsWith(key))
            {
                projFile = files[i];
                break;
            }
        }
        return projFile;
    }

    public static Vector<File> getNonProjectedFiles(File directory, boolean normalizedYN) 
    {
        String key = ZFILESSUFFIX;
        String projkey = ZPROJSUFFIX;
        //this only appends to the key if there's a normalized one
        key = normalizedYN ? key + NORMALIZEDSUFFIX : key;
        projkey = normalizedYN ? projkey + NORMALIZEDSUFFIX : projkey;
        //only want a capacity of 10
        Vector<File> ret_files = new Vector<File>(10);
		File[] files = directory.listFiles();
        // Sorting orders the z files by their zero-padded time and z indices.
        Arrays.sort(files);
        for(int i = 0; i < files.length; i++) 
        {
            String name = files[i].getName();
            int end = name.indexOf(MosaicFileUtilities.RAW_EXTENSION);
            if(end == -1)
                continue;
            name = name.substring(0, end);
            //find all the files ending with the key (ignoring ext.)
            if(name.endsWith(key) && !name.endsWith(projkey))
                ret_files.add(files[i]);
        }
        return ret_files;
    }
    
    public static Vector<File> getNonProjectedCombinedFiles(File directory, 
                                                              boolean normalizedYN) 
    {
        String key = ZFILESSUFFIX;
        String projkey = ZPROJSUFFIX;
        //this only appends to the key if there's a normalized one
        key = normalizedYN ? key + NORMALIZEDSUFFIX : key;
        projkey = normalizedYN ? projkey + NORMALIZEDSUFFIX : projkey;
        // Combined files add "_Combined" after the optional "N", e.g. ..._z-0001[-]N_Combined.tif.
        key = key + COMBINEDSUFFIX;
        projkey = projkey + COMBINEDSUFFIX;
        //only want a capacity of 10
        Vector<File> ret_files = new Vector<File>(10);
		File[] files = directory.listFiles();
        Arrays.sort(files);
        for(int i = 0; i < files.length; i++) 
        {
            String name = files[i].getName();
            //try raw extension first.  If that's not found, try looking for 
            //tif file
            int end = name.indexOf(RAW_EXTENSION);
            if(end == -1)
                end = name.indexOf(TIFF_EXTENSION);
            if(end == -1)
                continue;
            name = name.substring(0, end);
            //find all the files ending with the key (ignoring ext.)
            if(name.endsWith(key) && !name.endsWith(projkey))
                ret_files.add(files[i]);
        }
        return ret_files;
    }

    /**
     * Returns null when the name lacks ".pgm"; otherwise inserts "N" before the extension.
     */
    public static File getNormalizedFilename(File input) 
    {
        String fileName = input.getName();
        int ind = fileName.indexOf(RAW_EXTENSION);
        if(ind != -1)
        {
            fileName = fileName.substring(0, ind);
            File nFile = new File(input.getParent() + File.separatorChar + 
                                  fileName + NORMALIZEDSUFFIX + RAW_EXTENSION);
            return nFile;
        }
        
        else
            return null;
    }
    
    /**
     * A large combined image is written as .pgm, otherwise as .tif.
     */
    public static File getCombinedFilename(File input, boolean bigFile) 
    {
        String fileName = input.getName();
        int ind = fileName.indexOf(RAW_EXTENSION);
        if(ind == -1)
            return null;
        fileName = fileName.substring(0, ind);
        return new File(input.getParent() + File.separatorChar + fileName + 
                        COMBINEDSUFFIX + ((bigFile) ? RAW_EXTENSION : TIFF_EXTENSION));
    }
    
    //adds an RGB suffix to the filename.  The file extension is retained
    public static File getCombinedRGBFilename(File input)
    {
        //find the dot
        int ind = input.getName().lastIndexOf(".");
        //preserve the base file name up to but not including the .
        String newfilename = input.getName().substring(0, ind);
        String ext  = input.getName().substring(ind, input.getName().length());
        return new File(input.getParent() + File.separator + newfilename + 
                        RGBSUFFIX + ext);
    }

    public static File getProjectedCombinedFile(File directory, 
                                                  boolean normalizedYN)
    {
        String key = ZPROJSUFFIX;
        //this only appends to the key if there's a normalized one
        key = normalizedYN ? key +  NORMALIZEDSUFFIX : key;
        key = key + COMBINEDSUFFIX;
        File projFile = null;
        File[] files = directory.listFiles();
        for(int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();
            //try raw extension first.  If that's not found, try looking for 
            //tif file
            int end = name.indexOf(RAW_EXTENSION);
            if(end == -1)
                end = name.indexOf(TIFF_EXTENSION);
            if(end == -1)
                continue;
            name = name.substring(0, end);
            if(name.endsWith(key))
            {
                projFile = files[i];
                break;
            }
        }
        return projFile;
    }
    //check for a normalized and a non-normalized file
    public static File getProjectedCombinedFile(File directory)
    {
        // A normalized file is preferred over an unnormalized one.
        File temp = getProjectedCombinedFile(directory, true);
        if(temp == null)
            temp = getProjectedCombinedFile(directory, false);
        return temp;
    }
    public static File getProjectedFile(File directory) 
    {
        File temp = getProjectedFile(directory, true);
        if(temp == null)
            temp = getProjectedFile(directory, false);
        return temp;
    }
    public static Vector<File> getNonProjectedFiles(File directory) 
    {
        Vector<File> temp = getNonProjectedFiles(directory, true);
        // Falls back to unnormalized files only when no normalized ones exist; the two sets are
        // never mixed.
        if(temp.size() == 0)
            temp = getNonProjectedFiles(directory, false);
        return temp;
    }
    public static Vector<File> getNonProjectedCombinedFiles(File dir) 
    {
        Vector<File> temp = getNonProjectedCombinedFiles(dir, true);
        if(temp.size() == 0)
            temp = getNonProjectedCombinedFiles(dir, false);
        return temp;
    }
}
