/*
 * Swing chooser filter that lets directories through, so the user can browse into them, and files
 * ending in the extension, ignoring case.
 */
package valtaro.lib.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtFileFilterSwing extends FileFilter
{
	String szExt;

	public ExtFileFilterSwing(String szParam)
	{
		szExt = szParam;
	}

	public String getDescription()
	{
		// For example, ".img" gives the description "*.img".
		return "*" + szExt;
	}

	public boolean accept(File f)
	{
		String szFileName = f.getName();

		if(f.isDirectory())
		{
			return true;
		}
		if(szFileName.toLowerCase().endsWith(szExt.toLowerCase()))
		{
			return true;
		}
		return false;
	}

}
