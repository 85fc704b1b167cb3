/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * A byte lookup table per band, for the lookup operation: band b of the result is data[b][sample].
 */
public class LookupTableJAI {

	final byte[][] data;

	public LookupTableJAI(byte[][] data) {
		this.data = data;
	}
}
