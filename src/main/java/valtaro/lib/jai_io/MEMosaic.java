package valtaro.lib.jai_io;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Stack;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

/**
 * This class loads in all mosaic tiles and places them on a grid determined by the offsets sent in.
 */
public class MEMosaic extends PlanarImage
{
	private ImageReader    m_images;
	private double[][][] m_pdOffsets;
    private Rectangle2D.Double[] _columnBounds;
    private Rectangle2D.Double[] _rowBounds;
	double m_nWidth;
	double m_nHeight;
	
	/**
	 * This loads a whole bunch of similar size images.
	 * @param   $reader     The reader supplying the mosaic images.
	 * @param   $pdOffsets  The x and y offset of each image, indexed by grid x and grid y.
	 * @param   $tileWidth  The width of a tile.
	 * @param   $tileHeight The height of a tile.
	 */
	public MEMosaic( 
			ImageReader		$reader,
			double[][][]	$pdOffsets,
			int				$tileWidth, 
			int				$tileHeight
		) throws IIOException, IOException
	{
		// The offsets are indexed [x][y]; the innermost array holds the x and y position of that image.
        m_pdOffsets = new double[ $pdOffsets.length ][][];
        for ( int i = 0; i < $pdOffsets.length; i++ )
        {
            m_pdOffsets[i] = new double[ $pdOffsets[i].length ][];
            for ( int j = 0; j < $pdOffsets[i].length; j++ )
            {
                m_pdOffsets[i][j] = new double[ $pdOffsets[i][j].length ];
                for ( int k = 0; k < $pdOffsets[i][j].length; k++ )
                    m_pdOffsets[i][j][k] = $pdOffsets[i][j][k];
            }
        }
        
        _columnBounds = new Rectangle2D.Double[ $pdOffsets.length ];
        // Every column is assumed as long as column 0, and at least one column is required.
        _rowBounds = new Rectangle2D.Double[ $pdOffsets[0].length ];

        m_images = $reader;
		
		// Get the size of the image required, this will be (maxX - minX) and (maxY - minY).
		double	dMaxY = -Double.MAX_VALUE, dMaxX = -Double.MAX_VALUE;
		double	dMinY = Double.MAX_VALUE, dMinX = Double.MAX_VALUE;

		int nDimenX = $pdOffsets.length, nDimenY = $pdOffsets[0].length;
		
		// First, get the minimum and maximum x and y values for the calculations below
		for ( int x = 0 ; x < nDimenX; ++x )
		{
			for ( int y = 0; y < nDimenY; ++y )
			{
				if ( m_pdOffsets[x][y][0] < dMinX )
					dMinX = m_pdOffsets[x][y][0];
				if ( m_pdOffsets[x][y][1] < dMinY )
					dMinY = m_pdOffsets[x][y][1];
				
				if ( m_pdOffsets[x][y][0] > dMaxX )
					dMaxX = m_pdOffsets[x][y][0];
				if ( m_pdOffsets[x][y][1] > dMaxY )
					dMaxY = m_pdOffsets[x][y][1];
			}
		}
		
		// Shift the image so it doesn't have negative values
		for ( int x = 0; x < nDimenX ; ++x )
		{
			for ( int y = 0; y < nDimenY ; ++y )
			{
				m_pdOffsets[x][y][0] -= dMinX;
				m_pdOffsets[x][y][1] -= dMinY;
			}
		}
		
		// Since we've shifted the image, the max and min will change by the same distance
		dMaxX -= dMinX;
		dMinX -= dMinX;
		dMaxY -= dMinY;
		dMinY -= dMinY;
		
		// Width covers the farthest offset plus one image, e.g. offsets 0 and 450 with 512-wide
		// images give 962.
		m_nWidth = dMaxX + m_images.getWidth( 0 );
		m_nHeight = dMaxY + m_images.getHeight( 0 );
		
		// Flip the y offsets so that y increases moving down, as in Java's image space.
		for ( int x = 0 ; x < nDimenX ; ++x )
		{
			for ( int y = 0; y < nDimenY ; ++y )
			{
				
				// After the shift y runs 0..dMaxY; subtracting dMaxY and negating maps y to dMaxY
				// - y, so the top image lands at row 0.
				m_pdOffsets[x][y][1] -= dMaxY;
				m_pdOffsets[x][y][1] = -m_pdOffsets[x][y][1];
			}
		}
		
		// Reads image 0 once just to copy its color and sample model for the tile layout.
		ImageTypeSpecifier imgType = new ImageTypeSpecifier( m_images.read( 0 ) );
		ColorModel	cm = imgType.getColorModel();
		SampleModel	sm = imgType.getSampleModel().createCompatibleSampleModel( $tileWidth, $tileHeight );

		// Bounding box of each grid row
		for ( int iy = 0; iy < m_pdOffsets[0].length; ++iy )
        {
            double oX = Double.MAX_VALUE;
            double oY = Double.MAX_VALUE;
            double lX = -Double.MAX_VALUE;
            double lY = -Double.MAX_VALUE;
            
            for ( int ix = 0; ix < m_pdOffsets.length; ++ix )
            {
                if ( m_pdOffsets[ix][iy][0] < oX )
                    oX = m_pdOffsets[ix][iy][0];
                if ( m_pdOffsets[ix][iy][1] < oY )
                    oY = m_pdOffsets[ix][iy][1];
                
                if ( m_pdOffsets[ix][iy][0] + $reader.getWidth( 0 ) > lX )
                    lX = m_pdOffsets[ix][iy][0] +  $reader.getWidth( 0 );
                if ( m_pdOffsets[ix][iy][1] + $reader.getHeight( 0 ) > lY )
                    lY = m_pdOffsets[ix][iy][1] +  $reader.getHeight( 0 );
            }
            
            _rowBounds[iy] = new Rectangle2D.Double( oX, oY, lX - oX, lY - oY );
        }
        
		// Bounding box of each grid column
        for ( int ix = 0; ix < m_pdOffsets.length; ++ix )
        {
            double oX = Integer.MAX_VALUE;
            double oY = Integer.MAX_VALUE;
            double lX = -Integer.MAX_VALUE;
            double lY = -Integer.MAX_VALUE;
            
            for ( int iy = 0; iy < m_pdOffsets[0].length; ++iy )
            {
                if ( m_pdOffsets[ix][iy][0] < oX )
                    oX = m_pdOffsets[ix][iy][0];
                if ( m_pdOffsets[ix][iy][1] < oY )
                    oY = m_pdOffsets[ix][iy][1];
                
                if ( m_pdOffsets[ix][iy][0] + $reader.getWidth( 0 ) > lX )
                    lX = m_pdOffsets[ix][iy][0] +  $reader.getWidth( 0 );
                if ( m_pdOffsets[ix][iy][1] + $reader.getHeight( 0 ) > lY )
                    lY = m_pdOffsets[ix][iy][1] +  $reader.getHeight( 0 );
            }
            
            _columnBounds[ix] = new Rectangle2D.Double( oX, oY, lX - oX, lY - oY );
        }

		// The offsets are truncated to int here, while tiles are drawn at the fractional offsets.
		ImageLayout newLayout = new ImageLayout( (int)dMinX, (int)dMinY,  // start of image
				(int)dMaxX + m_images.getWidth( 0 ), (int)dMaxY + m_images.getHeight( 0 ),   // size of the image
				0, 0,          // start of the tiles
				$tileWidth, $tileHeight,     		   // size of the tiles
				sm,         // sample model of the given image size
				cm          // color model of the given image size
		);
		setImageLayout( newLayout ); 
	}
	
	/**
	 * This produces a tile by drawing every mosaic image that intersects it.
	 */
	public Raster getTile( int $tileX, int $tileY )
	{
		Point origin = new Point( 0, 0 );

		// This creates an empty buffer for a temporary image
		WritableRaster writableRaster
		        = Raster.createWritableRaster( sampleModel,
												 origin
												 );
		BufferedImage image = new BufferedImage( colorModel,
				writableRaster,
				false, null
		);
		Graphics2D g2d = image.createGraphics();

		// This enables bilinear interpolation to blend the seams between
		// images.
		RenderingHints  rh = new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR
				);
		g2d.addRenderingHints( rh );

		// This defines the tile's rectangle to be displayed.  This is used to check for intersections w/ the images, so only
		// images overlapping this tile are drawn.
		int nTileX = tileXToX( $tileX );
		int	nTileY = tileYToY( $tileY );
		Rectangle tileRect = new Rectangle( nTileX, nTileY, tileWidth, tileHeight );
		
		int ystart = -1;
		int xstart = -1;
		int xend = m_pdOffsets.length;
		int yend = m_pdOffsets[0].length;
		
        for ( int i = 0; i < _rowBounds.length; i++ )
        {
            if ( ( tileRect.intersects( _rowBounds[i] ) && xstart == -1 ) )
            {
                xstart = i;
            }
            else if ( ( xstart != -1 ) && ( xend == m_pdOffsets.length ) )
            {
                xend = i;
            }
        }
        
        for ( int i = 0; i < _columnBounds.length; i++ )
        {
            if ( ( tileRect.intersects( _columnBounds[i] ) && ystart == -1 ) )
            {
                ystart = i;
            }
            else if ( ( ystart != -1 ) && ( yend == m_pdOffsets[0].length ) )
            {
                yend = i;
            }
        }

        System.out.println( "Start and stop: " + xstart + ", " + xend + "   " + ystart + ", " + yend );

		try
		{
		    Stack<Point> images2Draw = new Stack<Point>();
		    
			for ( int y = 0; y < m_pdOffsets[0].length; ++y )
			{
				for ( int x = 0; x < m_pdOffsets.length; ++x )
				{
					// Every image is tested against the tile directly, all assumed the size of
					// image 0.
					if ( tileRect.intersects( m_pdOffsets[x][y][0], m_pdOffsets[x][y][1], m_images.getWidth( 0 ), m_images.getHeight( 0 ) ) )
					{
					    images2Draw.push( new Point( x, y ) );
					}
				}
			}
			
			double[]	imgTl = new double[ 2 ];
			AffineTransform	affine = new AffineTransform();
			
	        while ( ! images2Draw.empty() )
	        {
	            Point xy = images2Draw.pop();
	            
	            imgTl[0] = m_pdOffsets[xy.x][xy.y][0] - nTileX;
	            imgTl[1] = m_pdOffsets[xy.x][xy.y][1] - nTileY;

	            affine.setToTranslation( imgTl[0], imgTl[1] );

	            System.out.println( "x: " + m_pdOffsets[xy.x][xy.y][0] + ", y: " + m_pdOffsets[xy.x][xy.y][1] );
	            // Images are stored row by row: grid (x,y) is index x + y*columns.
	            RenderedImage img = m_images.read( xy.x + xy.y * m_pdOffsets.length, null );
	            ParameterBlockJAI pb = new ParameterBlockJAI( "crop" );
                
                pb.addSource( PlanarImage.wrapRenderedImage( img ) );
                pb.setParameter( "x", 0.0F );
                pb.setParameter( "y", 0.0F );
                // Drops the last pixel column of each image before drawing.
                pb.setParameter( "width", img.getWidth() - 1.0F );
                pb.setParameter( "height", (float)img.getHeight() );
                
                RenderedImage imgCropped = JAI.create( "crop", pb );

	            // Images pushed later are popped first, so earlier grid positions are drawn last
	            // and cover the overlap.
	            g2d.drawRenderedImage( imgCropped, affine );
	        }
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			// A read error yields a null tile instead of an exception.
			return null;
		}
		
		Raster  raster = image.getRaster();
		
		// Places the tile-sized raster at its tile origin in the mosaic.
		raster = raster.createTranslatedChild( tileXToX( $tileX ), tileYToY( $tileY ) );
		return raster;
	}
	
	/**
	 * This tests whether two rectangles intersect.
	 * @param	rect1	This rectangle is for testing the intersection of.
	 * @param	rect2	This rectangle is the rectangle that rect1 could interects with.
	 */
	public  boolean  intersection( Rectangle rect1, Rectangle rect2 )
	{
		boolean	result = true;
		
		result = result && ( ( rect1.x <= rect2.x ) || ( rect1.x <= (rect2.x + rect2.width ) ) );
		result = result && ( rect1.x + rect1.width >= rect2.x );
		result = result && ( ( rect1.y >= rect2.y ) || ( rect1.y >= ( rect2.y + height ) ) );
		result = result && ( rect1.y + rect1.height >= rect2.y );

        return result;
	}
}
