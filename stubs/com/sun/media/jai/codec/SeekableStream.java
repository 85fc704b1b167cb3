package com.sun.media.jai.codec;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * A stream that can seek; it is an ImageInputStream, so the JDK's TIFF reader reads from it.
 */
public abstract class SeekableStream extends ImageInputStreamImpl
{
}
