/*
 * Reads the stage log XYSTAGE.LOG of a Fluoview tile scan and maps each tile position to its image
 * file. The first line containing "No" is taken as the comma-separated header. Every later line
 * gives a tile's X and Y position and a folder, relative to the log, that must hold exactly one
 * file. The constructor parses the lines, sorts the FileNodes by descending Y and then ascending
 * X, and checks that they form a full rectangular grid, throwing IllegalArgumentException if any
 * step fails; the getters then answer from that grid.
 */
package valtaro.lib.io.Fluoview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Vector;

public class XYLogParser
{
	private final static String		_filename			= "XYSTAGE.LOG";
	
	private final File				_input;
	private Vector<FileNode>		_nodes;
	private boolean					_parseFileCalled	= false;
	private boolean					_verified			= false;
	private final static String[]	_tags				= {"No", "XPos", "YPos", "ZPos", "Status", "PPTrack", "FileName", "Comment", "ShiftNo"};
	private File 					_firstFile;
	/**
	 * Column index of each entry of _tags in the header; only XPos, YPos and FileName (indices 1,
	 * 2 and 6) are read.
	 */
	private int[]					_tagPositions;
	private float					_xDim;
	private float					_yDim;
	private int						_xNumImg;
	private int						_yNumImg;
	
	public XYLogParser(File input)
		throws IllegalArgumentException
	{
		super();
		_input	= input;
		_nodes	= new Vector<FileNode>();
		if((_input == null) || !checkFilename(input) || !_input.exists())
			throw new IllegalArgumentException("File parameter is not valid.");
		_tagPositions	= new int[_tags.length];
		if(!parseFile())
			throw new IllegalArgumentException("Unable to parse XYSTAGE.LOG");
		Collections.sort(_nodes);
		if(!verifyValidity())
			throw new IllegalArgumentException("Unable to verify the validity of the file XYSTAGE.LOG");
	}
	
	public static boolean checkFilename(File tobetested)
	{
		return _filename.equals(tobetested.getName());
	}
	
	public File getFile(int x, int y)
	{
		if(!_verified)
			return null;
		// Nodes are stored row by row; with 3 columns, x=1, y=1 is element 4.
		return _nodes.elementAt((y*_xNumImg)+x).getFile();
	}
	
	public File getFirstFile()
	{
		return _firstFile;
	}
	
	public int getNumberImagesX()
	{
		if(!_verified)
			return -1;
		return _xNumImg;
	}
	
	public int getNumberImagesY()
	{
		if(!_verified)
			return -1;
		return _yNumImg;
	}
	
	public int getNumberImagesXY()
	{
		if(!_verified)
			return -1;
		return _xNumImg*_yNumImg;
	}
	
	public float getDimensionX()
	{
		if(!_verified)
			return -1f;
		return _xDim;
	}
	
	public float getDimensionY()
	{
		if(!_verified)
			return -1f;
		return _yDim;
	}
	
	public String toString()
	{
		String	text	= "";
		for(FileNode it : _nodes)
			text	+= it.getFile().getName()+"\t"+it.getXLoc()+"\t"+it.getYLoc()+"\n";
		return text;
	}
	
	private boolean parseFile()
	{
		try(BufferedReader	in	= new BufferedReader(new InputStreamReader(new FileInputStream(_input))))
		{
			String			line= in.readLine();
			boolean			attribLineRead	= false;
			while(line != null)
			{
				if(!attribLineRead)
				{
					for(int i=0; i<_tags.length; i++)
					{
						int ind	= line.indexOf(_tags[i]);
						// Because "No" is checked first, a line counts as the header exactly when
						// it contains "No"; earlier lines are skipped.
						attribLineRead	|= ind >= 0;
						if(!attribLineRead)
							break;
					}
					
					if(attribLineRead)
					{
						String[] tTags	= line.split(",");
						for(int i=0; i<tTags.length; i++)
							for(int j=0; j<_tags.length; j++)
								if(_tags[j].equals(tTags[i].trim()))
									_tagPositions[j]	= i;
					}
				}
				else
				{
					float xPos	= 0;
					float yPos  = 0;
					String[] tTags		= line.split(",");
					xPos				= new Float(tTags[_tagPositions[1]]);
					yPos				= new Float(tTags[_tagPositions[2]]);
					String		filePath= _input.getParent() + File.separatorChar + tTags[_tagPositions[6]];
					File 		dir		= new File(filePath);
					File[]		tiffFiles;
					tiffFiles			= dir.listFiles();
					// A missing folder, an empty one or one holding several files fails the whole
					// parse.
					if(tiffFiles == null || tiffFiles.length != 1)
						return false;
					if(tiffFiles[0].exists() && _firstFile == null)
						_firstFile	= tiffFiles[0];
					FileNode	tnode	= new FileNode(tiffFiles[0], xPos, yPos);
					_nodes.add(tnode);
				}
				line = in.readLine();
			}
			
			if(!attribLineRead)
				return false;
		}
		catch(Exception e)
		{
			// Any exception, including an unparsable number or a row with too few fields, makes
			// the parse return false.
			e.printStackTrace();
			return false;
		}
		_parseFileCalled	= true;
		return true;
	}
	
	private boolean verifyValidity()
	{
		if(!_parseFileCalled)
			return false;
		int numYImg	= 0;
		int numXImg	= 0;
		if(_nodes == null)
			return false;
		// Counts columns as the leading run of strictly increasing X in the sorted list. Example:
		// six nodes with X 0,10,20,0,10,20 give three columns and two rows.
		for(int i=0; i<_nodes.size()-1; i++)
		{
			FileNode start	= _nodes.elementAt(i);
			FileNode stop	= _nodes.elementAt(i+1);
			if(start.getXLoc() < stop.getXLoc())
				numXImg++;
			else
				break;
		}
		numXImg++;
		
		if(_nodes.size() % numXImg != 0)
			return false;
		
		numYImg	= _nodes.size() / numXImg;
		
		// Every row must share one Y, and every column must keep one X across all rows.
		for(int y=0; y<numYImg; y++)
			for(int x=0; x<numXImg-1; x++)
				if(_nodes.elementAt((y*numXImg)+x).getYLoc() != _nodes.elementAt((y*numXImg)+x+1).getYLoc())
					return false;
		
		for(int y=0; y<(numYImg-1); y++)
			for(int x=0; x<numXImg; x++)
				if(_nodes.elementAt((y*numXImg)+x).getXLoc() != _nodes.elementAt(((y+1)*numXImg)+x).getXLoc())
					return false;
		
		_xNumImg	= numXImg;
		_yNumImg	= numYImg;
		
		// distance between neighbouring columns and between neighbouring rows
		_xDim		= (_xNumImg == 1) ? 0 : _nodes.elementAt(1).getXLoc() - _nodes.elementAt(0  ).getXLoc();
		// Rows run from highest to lowest Y, so the first row's Y minus the second row's gives a
		// positive row spacing.
		_yDim		= (_yNumImg == 1) ? 0 : _nodes.elementAt(0).getYLoc() - _nodes.elementAt(_xNumImg).getYLoc();
		
		_verified	= true;
		return true;
	}
}
