package valtaro.lib.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class FileDialogs 
{
	public static File     
	selectOpen(String startingDir, Component parent)
	{
		// need to get the right look and feel as well as starting point
		try{
			// Applies a global look and feel to the whole application, not just this chooser. If
			// it is not available, the chooser shows in the current look and feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch(Exception e) {
		}
		JFileChooser fc = new JFileChooser(startingDir);
		// Directories may be chosen as well as files.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		int ret = fc.showOpenDialog(parent);
		// Cancel, closing the dialog or an error all give null.
		if (ret != JFileChooser.APPROVE_OPTION) return(null);
		File userSelect = fc.getSelectedFile();
		return(userSelect);
		
	}
}
