package com.sun.media.jai.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * One image file directory (IFD, one page) of a TIFF read from a SeekableStream.
 */
public class TIFFDirectory
{
	private final long _ifdOffset;
	private final Map<Integer, TIFFField> _fields = new HashMap<Integer, TIFFField>();

	/**
	 * Reads directory number directory (0 is the first) of the TIFF in stream.
	 */
	public TIFFDirectory(SeekableStream stream, int directory) throws IOException
	{
		long ifd = first(stream);
		for(int i = 0; i < directory && ifd != 0; i++)
			ifd = next(stream, ifd);
		if(ifd == 0)
			throw new IllegalArgumentException("The TIFF has no directory " + directory);
		_ifdOffset = ifd;
		stream.seek(ifd);
		int entries = stream.readUnsignedShort();
		for(int i = 0; i < entries; i++)
		{
			// each entry: tag, type, count, then the values or, when over 4 bytes, their offset
			stream.seek(ifd + 2 + 12L * i);
			int tag = stream.readUnsignedShort();
			int type = stream.readUnsignedShort();
			int count = (int) stream.readUnsignedInt();
			// Fields of types above 4, such as RATIONAL, get no values here; JAI reads every type.
			Object data = null;
			// 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG
			if(type >= 1 && type <= 4)
			{
				int size = type == 3 ? 2 : type == 4 ? 4 : 1;
				if(size * count > 4)
					stream.seek(stream.readUnsignedInt());
				ByteBuffer raw = ByteBuffer.allocate(size * count).order(stream.getByteOrder());
				stream.readFully(raw.array());
				if(type == 2)
					data = new String(raw.array(), StandardCharsets.ISO_8859_1).split("\0");
				else
				{
					long[] values = new long[count];
					for(int j = 0; j < count; j++)
						values[j] = size == 1 ? raw.get(j) & 0xff : size == 2 ? raw.getShort(2 * j) & 0xffff : raw.getInt(4 * j) & 0xffffffffL;
					data = values;
				}
			}
			_fields.put(tag, new TIFFField(data));
		}
	}

	/**
	 * The number of directories (pages) of the TIFF in stream.
	 */
	public static int getNumDirectories(SeekableStream stream) throws IOException
	{
		int n = 0;
		for(long ifd = first(stream); ifd != 0; ifd = next(stream, ifd))
			n++;
		return n;
	}

	/**
	 * Value 0 of the field; a NullPointerException when the tag is absent.
	 */
	public long getFieldAsLong(int tag)
	{
		return _fields.get(tag).getAsLong(0);
	}

	public boolean isTagPresent(int tag)
	{
		return _fields.containsKey(tag);
	}

	/**
	 * File offset of this directory.
	 */
	public long getIFDOffset()
	{
		return _ifdOffset;
	}

	/**
	 * The field of the tag, null when it is absent.
	 */
	public TIFFField getField(int tag)
	{
		return _fields.get(tag);
	}

	/**
	 * Reads the byte order from the header ("II" little-endian, "MM" big-endian) and returns
	 * the offset of the first directory.
	 */
	private static long first(SeekableStream stream) throws IOException
	{
		stream.seek(0);
		// Any first byte but 'I' gives big-endian; JAI throws on a bad byte order or magic number.
		stream.setByteOrder(stream.read() == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		stream.seek(4);
		return stream.readUnsignedInt();
	}

	/**
	 * The offset of the directory after the one at ifd, 0 after the last.
	 */
	private static long next(SeekableStream stream, long ifd) throws IOException
	{
		stream.seek(ifd);
		stream.seek(ifd + 2 + 12L * stream.readUnsignedShort());
		return stream.readUnsignedInt();
	}
}
