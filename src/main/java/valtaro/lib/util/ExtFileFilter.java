/*
 * Accepts regular files whose name ends with the given extension, ignoring case, and rejects
 * directories.
 */
package valtaro.lib.util;

import java.io.File;
import java.io.FileFilter;

public class ExtFileFilter implements FileFilter
{
	String szExt;

	public ExtFileFilter(String szParam)
	{
		szExt = szParam;
	}

	public String getDescription()
	{
		return "*" + szExt;
	}

	public boolean accept(File f)
	{
		String szFileName = f.getName();

		if(f.isDirectory())
		{
			return false;
		}
		// Also rejects a path that is neither a directory nor a regular file, such as one that
		// does not exist.
		if(!f.isFile())
		{
			return false;
		}
		if(szFileName.toLowerCase().endsWith(szExt.toLowerCase()))
		{
			return true;
		}
		return false;
	}
}
