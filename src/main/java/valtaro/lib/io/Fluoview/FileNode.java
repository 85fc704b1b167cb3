package valtaro.lib.io.Fluoview;

import java.io.File;

/**
 * Sorting puts larger Y first and, within equal Y, smaller X first.
 */
public class FileNode implements Comparable<FileNode>
{
	private File	_file;
	private float	_xLoc;
	private float	_yLoc;
	
	public FileNode(File file, float xLoc, float yLoc)
	{
		if((file == null) || (!file.exists()))
			throw new IllegalArgumentException("File used as parameter to FileNode does not exist!");
			
		_file	= file;
		_xLoc	= xLoc;
		_yLoc	= yLoc;
	}
	
	public int compareTo(FileNode node)
	{
		float diff = node.getYLoc() - _yLoc;
		if(diff == 0)
			diff += _xLoc - node.getXLoc();
		// Only the sign counts, so differences smaller than 1 still order the nodes.
		return (int)Math.signum(diff);
	}
	
	/**
	 * @return the _xLoc
	 */
	public float getXLoc() 
	{
		return _xLoc;
	}
	/**
	 * @return the _yLoc
	 */
	public float getYLoc() 
	{
		return _yLoc;
	}

	/**
	 * @return the _file
	 */
	public File getFile() 
	{
		return _file;
	}
}
