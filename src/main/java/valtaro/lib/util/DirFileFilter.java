/*
 * Accepts directories only, so listFiles with it returns just the subdirectories.
 */
package valtaro.lib.util;

import java.io.File;
import java.io.FileFilter;

public class DirFileFilter implements FileFilter {
    public boolean accept(File dir) {
	if(dir.isDirectory()) {
	    return true;
	}
	else
	    return false;
    }
}
