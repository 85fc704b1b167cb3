/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of images held in imageCollection, which a subclass fills.
 */
public abstract class CollectionImage extends AbstractCollection {

	protected Collection imageCollection;

	public CollectionImage() {
	}

	public Iterator iterator() {
		return imageCollection.iterator();
	}

	public int size() {
		return imageCollection.size();
	}

	public boolean add(Object o) {
		return imageCollection.add(o);
	}
}
