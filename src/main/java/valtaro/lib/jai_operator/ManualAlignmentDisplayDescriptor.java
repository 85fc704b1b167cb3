package valtaro.lib.jai_operator;

import java.awt.RenderingHints;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.OperationDescriptorImpl;

/**
 * This class describes the JAI operator ManualAlignmentDisplay.
 */
public class ManualAlignmentDisplayDescriptor extends OperationDescriptorImpl  
		implements RenderedImageFactory {

	/** The serialVersionUID. */
	static final long serialVersionUID = 102321;

	/**
	  * The resources of the operator. The supported mode is "rendered".
	  * The resources are as follows:
	  * <ul>
	  * <li><code>GlobalName</code>:    <code>ManualAlignmentDisplay</code></li>
	  * <li><code>LocalName</code>:	 <code>ManualAlignmentDisplay</code></li>
	  * <li><code>Vendor</code>:        <code>NCMIR</code></li>
      * <li><code>Description</code>:   <code>Provides a quick method to create
 *		the merged image for display</code></li>
      * <li><code>DocURL</code>:        <code>none</code></li>
      * <li><code>Version</code>:       <code>.1</code></li>
	  * </ul>
	  */
	private static final String [][] _resources = {
		{"GlobalName", "ManualAlignmentDisplay"}, 
		{"LocalName", "ManualAlignmentDisplay"},
		{"Vendor", "NCMIR"},
		{"Description", 
			"Provides a quick method to create the merged image for display"},
		{"DocURL", "none"},
		{"Version", ".1"}
	};

	/**
	  * The parameter names for the <code>ManualAlignmentDisplayDescriptor</code>.
	  * 
	  * <p>The parameter names are: empty
	  */
	private static final String [] _paramNames = {};

	/**
	  * The parameter class types for the <code>ManualAlignmentDisplayDescriptor</code>.
	  */
	private static final Class [] _paramClasses = {};

	/**
	  * The parameter default values for the 
	  * <code>ManualAlignmentDisplayDescriptor</code>.
	  */
	private static final Object [] _paramDefaults = {};

	/**
	  * The supported modes for the 
	  * <code>ManualAlignmentDisplayDescriptor</code>.
	  */
	private static final String [] _supportedModes = {"rendered"};

	/** Constructs an <code>ManualAlignmentDisplayDescriptor</code>. */
	public ManualAlignmentDisplayDescriptor() {
		// Two sources, no parameters, and null means no valid-value limits.
		super(_resources, _supportedModes ,2,
			_paramNames, _paramClasses,
			_paramDefaults,
			null);
	}
	
	/**
	  * Creates a <code>RenderedImage</code> that takes two images and
	  * merges them into one image for display.
	  *
	  * <p>Both images must be of type byte.
	  *
	  * @param paramBlock   The two <code>RenderedImage</code> 
	  *                     source of the <code>ManualAlignmentDisplayOpImage</code>.
	  * @param renderHints  Optional <code>RenderingHints</code> object.
	  * @see java.awt.image.renderable.ParameterBlock
	  */
	public RenderedImage create(ParameterBlock paramBlock, 
			RenderingHints renderHints) {
		// Source 0 is the fixed image and source 1 the moving image; the order decides which image
		// goes into the red channel.
		if (paramBlock.getSources().size() != 2) {
			throw new IllegalArgumentException(
				"There must be two sources passed in.");
		}

		// Both sources must be byte data because the op image casts each data buffer to
		// DataBufferByte. Each getData call builds a Raster of the entire image.
		if (((RenderedImage)paramBlock.getSource(0)).
				getData().getDataBuffer().getDataType() != 
			DataBuffer.TYPE_BYTE ||
			((RenderedImage)paramBlock.getSource(1)).
				getData().getDataBuffer().getDataType() != 
			DataBuffer.TYPE_BYTE) {
			throw new IllegalArgumentException(
				"Images must be of the type byte.");
		}

		// Diagnostic output, printed on every create.
		System.out.println("ManualAlignmentDisplayDescriptor is being updated.");
		System.out.println("source 1 bounds: " + 
			paramBlock.getRenderedSource(0).getData().getBounds());
		System.out.println("source 2 bounds: " + 
			paramBlock.getRenderedSource(1).getData().getBounds());
		 
		// An empty layout is passed; the op image sets its own layout in its constructor.
		return new ManualAlignmentDisplayOpImage(
			paramBlock.getRenderedSource(0), 
			paramBlock.getRenderedSource(1),
			new ImageLayout());
	}
}
