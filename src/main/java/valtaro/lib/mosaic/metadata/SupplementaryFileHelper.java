package valtaro.lib.mosaic.metadata;

import ij.IJ;
import ij.io.OpenDialog;

import java.io.File;

/**
 * Helper class to find supplementary file.
 * <p>Searches for the file in a specified directory and one level up.
 */
public class SupplementaryFileHelper {
    /**
     * Returns the piece file found in szDir or its parent, or null when none is found and the user
     * is not asked or picks nothing.
     */
    public static java.io.File getPieceFile(String szDir, boolean prompt) {
        return getFile(szDir,PieceIO.defaultName, prompt);
    }

    public static java.io.File getEcdFile(String szDir, boolean prompt) {
        return getFile(szDir, EcdIO.defaultName, prompt);
    }

    public static java.io.File getScoresFile(String szDir, boolean prompt) {
        return getFile(szDir, "scores.txt", prompt);
    }

// ----------------------------------------------------------------------     
    private static java.io.File getFile(String directoryName, String fileName, boolean prompt) {
        //in case no directory
        if(directoryName == null){
            // A null directory returns null at once, without a prompt.
            return null;
        }
        //check in directory
        java.io.File myFile = new java.io.File(directoryName + java.io.File.separatorChar + fileName);
        if(!myFile.exists()){
            //check one level up
            java.io.File FParent = new java.io.File(directoryName);
            // For a directory with no parent, getParent gives null and the path starts with the
            // text "null".
            myFile = new java.io.File(FParent.getParent() + java.io.File.separatorChar + fileName);
        }
        //if no file pop open dialog
        if(!myFile.exists() && prompt) {
            java.io.File myFile2;
            OpenDialog od;
            od = new OpenDialog("Select \"" + fileName + "\" file", "");
            // A cancelled dialog shows an error and returns null.
            if (od.getFileName() == null || od.getDirectory() == null){
                IJ.error("no file selected");
                return null;
            }
            myFile2 = new java.io.File(od.getDirectory() + od.getFileName());
            myFile = myFile2;
        }
        //if all else fails return null
        if(!myFile.exists()){
            return null;
        }
        return myFile;
    }
}
