/*
 * Declares the MaximumProjection operation in collection mode. create produces the result by
 * handing the first source, cast to a Collection, to MaximumProjOpImage.
 */
package valtaro.lib.jai_operator;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.util.Collection;

import javax.media.jai.CollectionImage;
import javax.media.jai.CollectionImageFactory;
import javax.media.jai.CollectionOp;
import javax.media.jai.OperationDescriptorImpl;
import javax.media.jai.ParameterListDescriptor;

/**
 * Describes a JAI <code>OperationDescriptor</code> for a collection-oriented
 * data source.
 */
public class MaximumProjDescriptor 
		extends OperationDescriptorImpl implements CollectionImageFactory {
	/**
	 * Registry resources; GlobalName is the name used when invoking the operation.
	 */
	private static final 
	String [][] resources = {
		{"GlobalName",  "MaximumProjection"},
		{"LocalName",   "MaximumProjection"},
		{"Vendor",      "UCSD"},
		{"Description", "Maximum intensity projection through all source images"},
		{"DocURL",      "none"},
		{"Version",     ".1"}
	};

	public static final long serialVersionUID = 1L;

	public MaximumProjDescriptor() {
    	// Passes no source names and a null parameter list descriptor; the class array gives, for
    	// the single collection mode, one source that must be a Collection.
    	super(resources, new String [] {"collection"}, null, 
			new Class [][] { { Collection.class } }, (ParameterListDescriptor)null);
    }

	/**
	 * Render hints are passed through unchanged; a source that is not a Collection fails here with
	 * a ClassCastException.
	 */
	public CollectionImage create(ParameterBlock paramBlock,
			                      RenderingHints renderHints) {
		return new MaximumProjOpImage((Collection)paramBlock.getSource(0),
			renderHints);
	}

	/** Updating is not supported; always returns null. */
	public CollectionImage update(ParameterBlock oldParamBlock, 
			                      RenderingHints oldRenderHints, 
			                      ParameterBlock newParamBlock,
			                      RenderingHints newRenderHints,
			                      CollectionImage oldRendering,
			                      CollectionOp oldOp) {
		return null;
	}
}
