/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * Nearest-neighbour interpolation: the only kind the callers ask for, and the one the affine,
 * scale and translate operations of the stand-in always use.
 */
public class InterpolationNearest {
}
