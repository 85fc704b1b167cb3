/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * The tile cache of the default JAI instance. Its capacity only tunes speed in JAI; the
 * stand-in keeps the tiles in the images themselves, so setting it is accepted and changes nothing.
 */
public interface TileCache {

	void setMemoryCapacity(long memoryCapacity);
}
