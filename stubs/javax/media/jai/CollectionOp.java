/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * A collection-mode operation node; the callers only name the type.
 */
public class CollectionOp extends CollectionImage {
}
