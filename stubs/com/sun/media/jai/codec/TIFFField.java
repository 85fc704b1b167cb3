package com.sun.media.jai.codec;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * The values of one field of a TIFFDirectory.
 */
public class TIFFField
{
	/**
	 * long[] for BYTE, SHORT and LONG values, String[] for ASCII, null for other types.
	 */
	private final Object _data;

	TIFFField(Object data)
	{
		_data = data;
	}

	/**
	 * String number index of an ASCII field (its strings are separated by NUL).
	 */
	public String getAsString(int index)
	{
		return ((String[]) _data)[index];
	}

	/**
	 * Package-private here; JAI's getAsLong is public.
	 */
	long getAsLong(int index)
	{
		return ((long[]) _data)[index];
	}
}
