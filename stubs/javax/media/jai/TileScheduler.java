/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * The tile scheduler of the default JAI instance. Tiles are computed on the calling thread, so
 * the parallelism is accepted and changes nothing.
 */
public interface TileScheduler {

	void setParallelism(int parallelism);
}
