package valtaro.lib.util;

import java.awt.Component;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import valtaro.lib.gui.FileDialogs;

/**
 * Collects files by extension, recursing into subdirectories down to a depth limit; getError
 * reports the last dialog failure.
 */
public class BatchFileFind {
    private String errorMsg = "no errors\n";
    
    //return a vector of files found with the specified extension 
    //Note:  extension is case insensitive
    public Vector<File> openDialog(String startingDir, Component parent, 
                                   int depth, String ext) {
        //return an empty vector upon error
        Vector<File> emptyVector = new Vector<File>(20);
        // A null selection is the only failure recorded in errorMsg; findFiles itself never sets
        // it.
        File userSelect = FileDialogs.selectOpen(startingDir, parent);
        if (userSelect == null) {
            errorMsg = "No files selected\n";
            return emptyVector;
        }
        return findFiles(userSelect, depth, ext);
    }
    
    //return a vector of files found with the specified extension 
    //Note:  extension is case insensitive
    public Vector<File> findFiles(File startingDirectory, int depth, String ext) {
        //return an empty vector upon error
        Vector<File> imgFiles = new Vector<File>(20);
        //reached end depth of directory structure
        if (depth == 0) {
            // A depth of 1 lists only the starting directory's own files; a negative depth never
            // reaches zero, so recursion is unbounded.
            return imgFiles;
        }
        // A plain file passed in is returned alone if its name ends with ext, ignoring case.
        if(startingDirectory.isFile()) {
            if (startingDirectory.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                imgFiles.add(startingDirectory);
            }
            return imgFiles;
        }
        // listFiles returns null for an unreadable directory, which is then skipped.
        File[] files = startingDirectory.listFiles(new ExtFileFilter(ext));
        if (files == null) return imgFiles;
        for (int j = 0; j < files.length; j++) {
            imgFiles.add(files[j]);
        }
        //look at directories contained in the selected directory
        File[] directories = startingDirectory.listFiles(new DirFileFilter());
        // Each subdirectory is searched one level shallower, so results from a parent come before
        // those of its children.
        for (int i = 0; i < directories.length; i++) {
            Vector<File> moreFiles = findFiles(directories[i], depth - 1, ext);
            //copy all the elements of the new directory to the original
            //directory
            Iterator<File> fileIt = moreFiles.iterator();
            while (fileIt.hasNext())
                imgFiles.add(fileIt.next());
        }
        return imgFiles;
    }

    //returns description of error that occurred
    public String getError() {
        return errorMsg;
    }
}
