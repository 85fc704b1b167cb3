/*
 * Converts an image to 8 bits per band for display by stretching each band's measured
 * minimum..maximum onto 0..255. It uses the JAI extrema operation and then the rescale operation,
 * and writes the result as pixel-interleaved bytes. An image whose first band is already 8 bits is
 * returned unchanged, wrapped in a "null" operation if it is not already a RenderedOp. The
 * sampling argument sets how many pixels apart the extrema are measured in x and y.
 */
package valtaro.lib.gui;

import java.awt.RenderingHints;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.RenderedImage;
import java.util.HashMap;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

public class ImageDisplay {
    
    public static RenderedOp convTo8Bits(RenderedImage src, int sampling) {
        // Only the first band's sample size is checked.
        if (8 == src.getSampleModel().getSampleSize()[0]) {
            if (src instanceof RenderedOp)
                return (RenderedOp)src;
            else
                return JAI.create("null", src);
        }
        
        ParameterBlockJAI pb = new ParameterBlockJAI("extrema");
        pb.addSource(src);
        pb.setParameter("xPeriod", sampling);
        pb.setParameter("yPeriod", sampling);
        RenderedOp extremaOp = JAI.create("extrema", pb);
        
        // Row 0 holds each band's minimum and row 1 its maximum, measured only on the sampled
        // pixels.
        double[][] extrema = (double[][]) extremaOp.getProperty("extrema");
        
        int numBands = src.getSampleModel().getNumBands();
        
        double[] constants = new double[numBands];
        double[] offsets = new double[numBands];
        for (int i = 0; i < numBands; i++) {
            offsets[i] = -extrema[0][i];
            // Stretch factor per band: for extrema 0..1023 it is 255/1023, about 0.249, so 1023
            // maps to 255. A band of one value maps to 0.
            constants[i] = (extrema[1][i] > extrema[0][i]) ? 255/(extrema[1][i] - extrema[0][i]) : 0;
            // rescale adds the offset after scaling, so the minimum is scaled too and maps to 0.
            offsets[i] *= constants[i];
        }
        
        // With minimum 100 and maximum 1123 the constant is about 0.249 and the offset about
        // -24.9, so 100 becomes 0 and 1123 becomes 255.
        pb = new ParameterBlockJAI("rescale");
        // The extrema operation passes its source pixels through unchanged, so rescaling it
        // rescales the original image.
        pb.addSource(extremaOp);
        pb.setParameter("constants", constants);
        pb.setParameter("offsets", offsets);
        
        ImageLayout layout = new ImageLayout();
        
        int[] bandOffsets = new int[numBands];
        
        for (int i = 0; i < numBands; i++)
            bandOffsets[i] = i;
        
        // The layout hint makes rescale write bytes, with numBands samples per pixel,
        // width*numBands samples per row and band i at offset i.
        layout.setSampleModel(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                extremaOp.getWidth(), extremaOp.getHeight(), numBands, extremaOp.getWidth()*numBands, bandOffsets));
        
        HashMap map = new HashMap();
        map.put(JAI.KEY_IMAGE_LAYOUT, layout);
        return JAI.create("rescale", pb, new RenderingHints(map));
    }
}
