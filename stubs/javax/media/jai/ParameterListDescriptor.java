/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * Describes the parameters of an operation; used only as a type.
 */
public interface ParameterListDescriptor {
}
