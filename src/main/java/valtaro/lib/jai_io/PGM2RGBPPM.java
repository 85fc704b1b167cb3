package valtaro.lib.jai_io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import valtaro.lib.util.ProgressInterface;

/**
 * Merges up to three single-image PGM files into one binary 8-bit RGB PPM (P6), row by row, so
 * that files too large for memory can be merged.  An unset colour is written as 0.
 */
public class PGM2RGBPPM
{
	File	_ppm;
	// Red, green and blue inputs; any may stay null.
	File[]	_pgms = new File[ 3 ];

	public PGM2RGBPPM( File $ppm )
	{
		_ppm = $ppm;
	}

	public void setRedFile( File $pgm )
	{
		_pgms[0] = $pgm;
	}

	public void setGreenFile( File $pgm )
	{
		_pgms[1] = $pgm;
	}

	public void setBlueFile( File $pgm )
	{
		_pgms[2] = $pgm;
	}

	/**
	 * Writes the PPM.  All inputs must have the same size; 16-bit inputs are scaled down to 8 bits
	 * by their maxval.  Stops when the progress reports a cancel.
	 */
	public void write( ProgressInterface $progress ) throws IOException
	{
		PGMImageReader[] readers = new PGMImageReader[ 3 ];
		PGMImageReader size = null;
		OutputStream out = null;

		try
		{
			for ( int c = 0; c < 3; ++c )
			{
				if ( _pgms[c] == null )
					continue;

				// The reader parses the header; the rows are then read from its file directly.
				readers[c] = new PGMImageReader( new PGMImageReaderSpi() );
				// A RandomAccessFile is required, as the reader refuses any other input.
				readers[c].setInput( new RandomAccessFile( _pgms[c], "r" ) );

				// The first input present sets the size, and every later one must match it.
				if ( size == null )
					size = readers[c];
				else if ( ( size._width != readers[c]._width ) || ( size._height != readers[c]._height ) )
					throw new IOException( "The PGM files do not have the same size: " + _pgms[c].getName() );

				// Positions each file at its first image, so the rows below follow one another
				// with no further seeks. Later images are not read.
				readers[c]._input.seek( readers[c]._imagePos );
			}

			// With no input at all, the PPM is a 0 x 0 image holding only its header.
			int width = ( size == null ) ? 0 : size._width;
			int height = ( size == null ) ? 0 : size._height;

			out = new BufferedOutputStream( new FileOutputStream( _ppm ) );
			out.write( ( "P6\n" + width + " " + height + "\n255\n" ).getBytes() );

			$progress.setText( "Writing " + _ppm.getName() );
			$progress.setMinimum( 0 );
			$progress.setMaximum( height );

			// Allocated once and never cleared: a channel with no input stays 0 in every row, and
			// the others are overwritten each row.
			byte[] rgb = new byte[ width * 3 ];
			for ( int y = 0; y < height; ++y )
			{
				// A cancel leaves the header and the rows written so far in the file.
				if ( $progress.isCanceled() )
					return;

				for ( int c = 0; c < 3; ++c )
				{
					if ( readers[c] == null )
						continue;

					int bpp = readers[c]._bpp;
					byte[] row = new byte[ width * bpp ];
					readers[c]._input.readFully( row );

					for ( int x = 0; x < width; ++x )
					{
						// 16-bit samples are big-endian and scaled to 0..255. With maxval 4095, a
						// sample of 4095 gives 255 and 2048 gives 127.
						if ( bpp == 2 )
							rgb[ 3 * x + c ] = (byte)( ( ( ( row[2 * x] & 0xff ) << 8 ) | ( row[2 * x + 1] & 0xff ) ) * 255 / readers[c]._maxVal );
						else
							rgb[ 3 * x + c ] = row[x];
					}
				}
				out.write( rgb );
				$progress.update( y + 1 );
			}
		}
		finally
		{
			// Runs on cancel and on error too, closing the output and every input that was opened.
			if ( out != null )
				out.close();
			for ( int c = 0; c < 3; ++c )
				if ( readers[c] != null )
					readers[c]._input.close();
		}
	}
}
