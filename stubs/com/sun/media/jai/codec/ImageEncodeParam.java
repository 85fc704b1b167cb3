package com.sun.media.jai.codec;

/**
 * Stand-in for the JAI codec library (com.sun.media.jai.codec), made for this project.
 * The type of the encoding parameters that the "filestore" operation takes.
 */
public interface ImageEncodeParam
{
}
