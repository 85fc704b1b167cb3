package valtaro.lib.jai_io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

public class EmptyPlanar extends PlanarImage
{	
    
    
    private METiffObj  m_TiffStack;
    private double[][][] m_pdOffsets;
    double m_nWidth;
    double m_nHeight;
    /**
     * This is for testing ONLY.  Do NOT use this for anything but testing!
     * It is not meant to do any actual image manipulation.  This just creates
     * a black image.
     * @param   $tileWidth  The width of an OT tile.
     * @param   $tileHeight The height of an OT tile.
     * @param   $width      The width of the final, blended OT image.
     * @param   $height     The height of the final, blended OT image.
     */
    public EmptyPlanar( int $tileWidth, int $tileHeight, int $width, int $height )
    {
		SampleModel     sm;	
		ColorModel      cm;  	
		
        ColorSpace cs = ColorSpace.getInstance( ColorSpace.CS_GRAY );
        int[] nBits = { 8 };
        // Single 8-bit gray band with no alpha, so a fill with black leaves every sample at zero.
        cm = new ComponentColorModel( cs, nBits, false, true, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE );
	    // The sample model covers one tile, not the whole image, so every raster built from it in
	    // getTile is tile-sized.
	    sm = cm.createCompatibleSampleModel( $tileWidth, $tileHeight );

        ImageLayout newLayout = new ImageLayout( 0, 0,  // start of image
										 $width, $height,   // size of the image
										 0, 0,          // start of the tiles
										 $tileWidth, $tileHeight,     // size of the tiles
										 sm,         // sample model of the given image size
										 cm          // color model of the given image size
										 );
	    setImageLayout( newLayout ); 
    }
    
    /**
     * Builds a fresh black tile on every call; nothing is cached.
     */
    @Override
    public Raster getTile( int $tileX, int $tileY )
    {
        Point origin = new Point(0, 0);

        WritableRaster writableRaster
                = Raster.createWritableRaster( sampleModel,
                                               origin );
        BufferedImage image = new BufferedImage( colorModel,
                                                 writableRaster,
                                                 false, null );
        Graphics2D g2d = image.createGraphics();
        
        // This is for testing.  Just draw the tile black.
        g2d.setColor( Color.black );
        g2d.fillRect( 0, 0,
                      tileWidth, tileHeight );

        Raster raster = image.getRaster();
        // Rasters are drawn at origin 0,0; this moves the tile to its place in image space, e.g.
        // tile (2,1) with 256-pixel tiles and tile grid origin 0 starts at (512,256).
        raster = raster.createTranslatedChild( tileXToX( $tileX ), tileYToY( $tileY ) );

        return raster;
    }
}
