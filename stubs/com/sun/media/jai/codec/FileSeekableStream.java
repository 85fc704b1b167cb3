package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * A SeekableStream that reads a file.
 */
public class FileSeekableStream extends SeekableStream
{
	private final RandomAccessFile _file;

	public FileSeekableStream(File file) throws IOException
	{
		_file = new RandomAccessFile(file, "r");
	}

	public int read() throws IOException
	{
		bitOffset = 0;
		int b = _file.read();
		if(b >= 0)
			streamPos++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		bitOffset = 0;
		int n = _file.read(b, off, len);
		if(n > 0)
			streamPos += n;
		return n;
	}

	public void seek(long pos) throws IOException
	{
		super.seek(pos);
		_file.seek(pos);
	}

	public void close() throws IOException
	{
		super.close();
		_file.close();
	}
}
