/*
 * Parses the multi-line page-name text of a Fluoview image: an Offset pair and a Resolution pair,
 * then a [Higher Dimensions] block. Its Name line lists the dimensions, and its Spatial Position,
 * Calibrated Position, Units and optional Number Of Positions lines give one value per dimension
 * in the same order. One Matcher is reused through usePattern, which keeps its position, so each
 * section is searched only after the previous one and must follow it in the text. A missing
 * required section makes the constructor throw IllegalArgumentException. The getters then look up
 * the Z, T and channel columns by the indices recorded from the Name line.
 */
package valtaro.lib.io.Fluoview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageNameParser 
{
	private final String	_input;
	private double _xOffset;
	private double _yOffset;
	private double _xResolution;
	private double _yResolution;
	private String _xUnit;
	private String _yUnit;
	/**
	 * Column of each dimension in the per-dimension arrays, or -1 when the Name line does not list
	 * it.
	 */
	private int _zInd		= -1;
	private int _tInd		= -1;
	private int _cInd		= -1;
	private int[] _spatialPositions;
	private double[] _calibratedPositions;
	private String[] _units;
	private int[] _numbers;
	

	public PageNameParser(String pageName)
	{
		if(pageName == null)
			throw new IllegalArgumentException("param not valid!");
		_input = pageName;
		
		// Each number must contain a decimal point, for example "Offset 1.5 2.25".
		Pattern	pat 	= Pattern.compile("Offset[\\s]*([0-9]*\\.[0-9]+)[\\s]*([0-9]*\\.[0-9]+)");
		Matcher match = pat.matcher(_input);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		_xOffset				= new Double(match.group(1));
		_yOffset				= new Double(match.group(2));
		
		pat 			= Pattern.compile("Resolution[\\s]*([0-9]*\\.[0-9]+)[\\s]*([0-9]*\\.[0-9]+)");
		match.usePattern(pat);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		_xResolution	= new Double(match.group(1));
		_yResolution	= new Double(match.group(2));
		
		pat 			= Pattern.compile("Units[\\s]*([^\\S]+)[\\s]*([^\\S]+)");
		match.usePattern(pat);
		
		int numDim = 0;
		pat 			= Pattern.compile("\\[Higher Dimensions\\]\nName([^\n]*)");
		match.usePattern(pat);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		// \G ties each token to the end of the previous one, so reading stops at the first token
		// that is not a word. Example: "Name Z T" gives _zInd 0, _tInd 1 and two dimensions, while
		// _cInd stays -1.
		Pattern	linePat	= Pattern.compile("\\G[\\s]*([\\w]+)");
		Matcher matchLine	= linePat.matcher(match.group(1));
		numDim				= 0;
		while(matchLine.find())
		{
			if(matchLine.group(1).equals("Z"))
				_zInd = numDim;
			if(matchLine.group(1).equals("T"))
				_tInd = numDim;
			if(matchLine.group(1).equals("Ch"))
				_cInd = numDim;
			numDim++;
		}
		
		if(numDim == 0)
			throw new IllegalArgumentException("PageName is not of the valid format!");
			
		pat 					= Pattern.compile("Spatial Position([^\n]*)");
		match.usePattern(pat);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		_spatialPositions	= new int[numDim];
		linePat				= Pattern.compile("\\G[\\s]*([0-9]+)");
		matchLine			= linePat.matcher(match.group(1));
		// The line must hold at least one integer per dimension; extra values are ignored.
		for(int i=0; i<numDim; i++)
		{
			if(!matchLine.find())
				throw new IllegalArgumentException("PageName is not of the valid format!");
			_spatialPositions[i]	= new Integer(matchLine.group(1));
		}
		
		pat						= Pattern.compile("Calibrated Position([^\n]*)");
		match.usePattern(pat);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		_calibratedPositions	= new double[numDim];
		linePat					= Pattern.compile("\\G[\\s]*([0-9]*\\.[0-9]+)");
		matchLine				= linePat.matcher(match.group(1));
		for(int i=0; i<numDim; i++)
		{
			if(!matchLine.find())
				throw new IllegalArgumentException("PageName is not of the valid format!");
			_calibratedPositions[i]	= new Double(matchLine.group(1));
		}
		
		pat						= Pattern.compile("Units([^\n]*)");
		match.usePattern(pat);
		if(!match.find())
			throw new IllegalArgumentException("PageName is not of the valid format!");
		_units					= new String[numDim];
		linePat					= Pattern.compile("\\G[\\s]*([\\S]+)");
		matchLine				= linePat.matcher(match.group(1));
		// If there are fewer unit tokens than dimensions, the remaining entries stay null and no
		// error is raised.
		for(int i=0; i<numDim; i++)
		{
			if(!matchLine.find())
				break;
			_units[i]	= matchLine.group(1);
		}
		
		pat			= Pattern.compile("Number Of Positions([^\n]*)");
		match.usePattern(pat);
		_numbers	= new int[numDim];
		// Without a Number Of Positions line, every dimension counts as having one position.
		if(match.find())
		{
			linePat		= Pattern.compile("\\G[\\s]*([0-9]+)");
			matchLine	= linePat.matcher(match.group(1));
			for(int i=0; i<numDim; i++)
			{
				if(!matchLine.find())
					throw new IllegalArgumentException("PageName is not of the valid format!");
				_numbers[i]	= new Integer(matchLine.group(1));
			}
		}
		else
		{
			for(int i=0; i<numDim; i++)
				_numbers[i] = 1;
		}
	}
	
	public double get_xOffset() {
		return _xOffset;
	}

	public double get_yOffset() {
		return _yOffset;
	}

	public double get_xResolution() {
		return _xResolution;
	}

	public double get_yResolution() {
		return _yResolution;
	}

	public String get_xUnit() {
		return _xUnit;
	}

	public String get_yUnit() {
		return _yUnit;
	}

	public int get_zSpatialPosition() 
	{
		// Returns -1 when the page has no Z dimension.
		return _zInd == -1 ? -1 : _spatialPositions[_zInd];
	}

	public int get_tSpatialPosition() 
	{
		return _tInd == -1 ? -1 : _spatialPositions[_tInd];
	}
	
	public int get_cSpatialPosition() 
	{
		return _cInd == -1 ? -1 : _spatialPositions[_cInd];
	}

	public double get_zCalibratedPosition() 
	{
		return _zInd == -1 ? -1 : _calibratedPositions[_zInd];
	}

	public double get_tCalibratedPosition() 
	{
		return _tInd == -1 ? -1 : _calibratedPositions[_tInd];
	}
	
	public double get_cCalibratedPosition() 
	{
		return _cInd == -1 ? -1 : _calibratedPositions[_cInd];
	}

	public String get_zUnit() 
	{
		return _zInd == -1 ? null : _units[_zInd];
	}

	public String get_tUnit() 
	{
		return _tInd == -1 ? null : _units[_tInd];
	}

	public int get_numZ() {
		// A dimension that is not listed counts as a single position.
		return _zInd == -1 ? 1 : _numbers[_zInd];
	}

	public int get_numT() {
		return _tInd == -1 ? 1 : _numbers[_tInd];
	}

	public int get_numC() {
		return _cInd == -1 ? 1 : _numbers[_cInd];
	}
}
