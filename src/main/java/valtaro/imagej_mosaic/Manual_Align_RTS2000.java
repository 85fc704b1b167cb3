/*
 * Provides an ImageJ plugin window for correcting, by hand or with an automatic attempt, the pixel
 * displacement between neighbouring tiles of a mosaic stored as a TIFF stack. readFiles loads the
 * stack plus a Coordinate.txt and an .ecd file through DisplacementUtil, which supplies nominal
 * tile offsets and displacement arrays; editable copies are kept beside the originals. The
 * spinners pick a horizontal (X) or vertical (Y) edge, which selects two stack slices and the mode
 * flag. Arrow buttons, keys, mouse drags and auto-alignment all set a pending offset that updateUI
 * folds into that edge's displacement before updateImageWindow redraws the blended pair. The popup
 * menu saves, spreads or reverts the edited displacements.
 */
package valtaro.imagej_mosaic;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.io.File;
import java.lang.reflect.Array;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import valtaro.lib.mosaic.DisplacementUtil;
import valtaro.lib.util.ExtFileFilter;

public class Manual_Align_RTS2000 implements PlugIn
{

  /**
   * ImageIcon loads these by file path, so this relative path is resolved against the working
   * directory of the running process.
   */
  String iconsdirectory = "valtaro/resource/icons/";

  String image1fn = "C:/ImageJ1/test1.tif";
  String image2fn = "C:/ImageJ1/test2.tif";

  public void run( String arg )
  {
    // The window does all its work in the constructor, file dialogs included; if reading fails the
    // constructor returns early and the frame is never shown.
    new AlignmentWindow();

  }

  //////////////////////////////////////////////////////////////////
  // AlignmentWindow
  //////////////////////////////////////////////////////////////////
  public class AlignmentWindow extends JFrame
  {

    String szCurrentFile;
    String xtext = " X :";
    String ytext = " Y :";

    /**
     * 1-based numbers of the selected X and Y edges, matching the spinner values.
     */
    int curXEdge = 1;
    int curYEdge = 1;

    /**
     * Edge counts from DisplacementUtil; when one is 0, no spinner or model is built for that
     * direction.
     */
    int maxXEdge = 1;
    int maxYEdge = 1;

    /**
     * Total shift of image 2 against image 1 used for drawing: nominal offset difference plus the
     * edited displacement of the current edge.
     */
    int curXOffset = 0;
    int curYOffset = 0;

    /**
     * Pending shift from a button, key, drag or auto-alignment; updateUI adds it to the current
     * edge and then sets it back to zero.
     */
    int newXOffset = 0;
    int newYOffset = 0;

    int nXImages = 0;
    int nYImages = 0;

    ImagePlus curImage;
    ImageProcessor curImage1;
    ImageProcessor curImage2;

    ImagePanel imgPnl;
    SpinnerNumberModel xSpinNumbers;
    SpinnerNumberModel ySpinNumbers;

    /**
     * Size of one stack slice; the composite is drawn at this size.
     */
    int widthWindow = 0;
    int heightWindow = 0;

    /**
     * All three arrays are indexed [column][row][0 for x, 1 for y]; offsets holds the nominal tile
     * positions.
     */
    double[][][] offsets;
    /**
     * Original displacements, left unchanged so useOriginalDisplacement can restore a single edge.
     */
    double[][][] displacementsX;
    double[][][] displacementsY;

    /**
     * Edited copies that every adjustment goes into and that saveDisplacement hands back.
     */
    double[][][] ndisplacementsX;
    double[][][] ndisplacementsY;

    /**
     * True while an X edge (left/right pair) is selected, false for a Y edge (upper/lower pair);
     * chooses which arrays and index formula every handler uses.
     */
    boolean bxory = true;
    DisplacementUtil dispUtil;

    /**
     * bToggle shows one image instead of the blend; bToggleImg1or2 picks image 1 while space is
     * held, otherwise image 2.
     */
    boolean bToggle = false;
    boolean bToggleImg1or2 = false;
    JCheckBox togglebox;

    public AlignmentWindow()
    {
      super( "Manual Alignment" );

      // readFiles must run first: it sets maxXEdge, maxYEdge, the arrays and curImage that the
      // rest of the constructor uses.
      if (!readFiles())
      {
        return;
      }

      // images
      ImageIcon leftArrowIcon = new ImageIcon( iconsdirectory + "Back16.gif", "" );
      ImageIcon rightArrowIcon = new ImageIcon( iconsdirectory + "Forward16.gif", "" );
      ImageIcon upArrowIcon = new ImageIcon( iconsdirectory + "Up16.gif", "" );
      ImageIcon downArrowIcon = new ImageIcon( iconsdirectory + "Down16.gif", "" );
      ImageIcon zoomInIcon = new ImageIcon( iconsdirectory + "ZoomIn16.gif", "" );
      ImageIcon zoomOutIcon = new ImageIcon( iconsdirectory + "ZoomOut16.gif", "" );

      // create button components
      JButton leftArrow = new JButton( leftArrowIcon );
      JButton rightArrow = new JButton( rightArrowIcon );
      JButton upArrow = new JButton( upArrowIcon );
      JButton downArrow = new JButton( downArrowIcon );

      JButton zoomIn = new JButton( zoomInIcon );
      JButton zoomOut = new JButton( zoomOutIcon );

      togglebox = new JCheckBox( "Toggle Images", false );

      // The labels show the total number of edges in each direction.
      JLabel edgeLblX = new JLabel( xtext + maxXEdge );
      JLabel edgeLblY = new JLabel( ytext + maxYEdge );
      edgeLblX.setHorizontalAlignment( SwingConstants.CENTER );
      edgeLblY.setHorizontalAlignment( SwingConstants.CENTER );

      upArrow.addActionListener( new upArrowAct() );
      downArrow.addActionListener( new downArrowAct() );
      leftArrow.addActionListener( new leftArrowAct() );
      rightArrow.addActionListener( new rightArrowAct() );

      // middle is for the image

      JToolBar toolBar = new JToolBar();
      JSpinner yspinner = null;
      JSpinner xspinner = null;

      // The model's maximum must be at least 1, so with no edges in a direction neither spinner
      // nor listener exists, and the key handlers test the same counts before touching the model.
      if (maxXEdge > 0)
      {
        xSpinNumbers = new SpinnerNumberModel( 1, 1, maxXEdge, 1 );
        xspinner = new JSpinner( xSpinNumbers );
        xspinner.setMaximumSize( new Dimension( 50, 32 ) );
        xspinner.addChangeListener( new XChangeListener() );
      }


      if (maxYEdge > 0)
      {
        ySpinNumbers = new SpinnerNumberModel( 1, 1, maxYEdge, 1 );
        yspinner = new JSpinner( ySpinNumbers );
        yspinner.setMaximumSize( new Dimension( 50, 32 ) );
        yspinner.addChangeListener( new YChangeListener() );
      }

      togglebox.addItemListener( new ItemListener()
        {

          public void itemStateChanged( ItemEvent e )
          {

            if (e.getStateChange() == ItemEvent.SELECTED)
            {
              bToggle = true;
            }
            else
            {
              bToggle = false;
            }
            // Clicking the box takes focus from the frame, so focus is handed back for the
            // keyboard shortcuts before redrawing in the new mode.
            requestFocus();
            updateUI();
          }
        } );

      toolBar.add( edgeLblX );
      if (xspinner != null)
      {
        toolBar.add( xspinner );
      }
      toolBar.add( edgeLblY );
      if (yspinner != null)
      {
        toolBar.add( yspinner );
      }
      toolBar.addSeparator();
      toolBar.add( leftArrow );
      toolBar.add( downArrow );
      toolBar.add( upArrow );
      toolBar.add( rightArrow );
      toolBar.addSeparator();
      toolBar.add( togglebox );

      // get both windows to average; a single column has no X edge, so it opens on Y edge 1
      bxory = maxXEdge > 0;
      // Slice numbers are 1-based. For an X edge the pair is slices 1 and 2; for a Y edge image 1
      // is slice 1 + nXImages, the first tile of the second row, and image 2 is slice 1, matching
      // what the change listeners pick for edge 1.
      curImage1 = curImage.getStack().getProcessor( bxory ? 1 : 1 + nXImages );
      curImage2 = curImage.getStack().getProcessor( bxory ? 2 : 1 );

      // The panel starts with plain slice data; the updateUI call below replaces it with the
      // blended composite.
      imgPnl = new ImagePanel( ( curImage1.createImage() ) );
      imgPnl.setParent( this );
      widthWindow = curImage.getStack().getWidth();
      heightWindow = curImage.getStack().getHeight();

      getContentPane().add( toolBar, BorderLayout.NORTH );

      setDefaultCloseOperation( DISPOSE_ON_CLOSE );
      addWindowListener( new WindowCloseListener() );


      // update the UI
      updateUI();

      getContentPane().add( imgPnl, BorderLayout.CENTER );

      // get window with some buffer room
      pack();
      // Adds 10 pixels of width and 64 of height around the slice for the frame border and
      // toolbar.
      setSize( new Dimension( widthWindow + 10, heightWindow + 64 ) );
      setVisible( true );

      // The frame needs keyboard focus for frameKeyAct to receive keys.
      requestFocus();
      addKeyListener( new frameKeyAct() );

    }

    public boolean readFiles()
    {
      OpenDialog od = new OpenDialog( "Select tif stack you want to combine", "" );
      String strFileName = od.getFileName();
      String strDir = od.getDirectory();

      if (strFileName == null || strDir == null)
      {
        IJ.error( "no file selected" );
        return (false);
      }


      // The test is case-sensitive, so names ending in .TIF or .tiff are refused.
      if (!strFileName.endsWith( ".tif" ))
      {
        IJ.error( "This plugin can only open files ending with a \".tif\"" );
        return (false);
      }

      File FSrcDir = new File( strDir );
      File FSrcInput = new File( strDir + strFileName );

      File FPiece;
      File FECD;
      File FTempArray[];

      // The coordinate file is looked for beside the stack, then in its parent directory, and only
      // then asked for; when several files match, the first entry listFiles returns is used, and
      // that order is not guaranteed.
      FTempArray = FSrcDir.listFiles( new ExtFileFilter( "Coordinate.txt" ) );
      if (Array.getLength( FTempArray ) == 0)
      {
        FTempArray = FSrcDir.getParentFile().listFiles( new ExtFileFilter( "Coordinate.txt" ) );
      }

      if (Array.getLength( FTempArray ) == 0)
      {
        IJ.showStatus( "No Piece file named \"Coordinate.txt\" found." );

        od = new OpenDialog( "Select Coordinate.txt", "" );
        if (od.getFileName() == null || od.getDirectory() == null)
        {
          IJ.error( "no piece file selected" );
          return (false);
        }
        FPiece = new File( od.getDirectory() + od.getFileName() );
      }
      else
      {
        FPiece = FTempArray[0];
      }

      // The .ecd file is located the same way.
      FTempArray = FSrcDir.listFiles( new ExtFileFilter( ".ecd" ) );
      if (Array.getLength( FTempArray ) == 0)
      {
        FTempArray = FSrcDir.getParentFile().listFiles( new ExtFileFilter( ".ecd" ) );
      }

      if (Array.getLength( FTempArray ) == 0)
      {
        IJ.showStatus( "No ecd file named ending with \".ecd\" found." );

        od = new OpenDialog( "Select *.ecd file", "" );
        if (od.getFileName() == null || od.getDirectory() == null)
        {
          IJ.error( "no ecd file selected" );
          return (false);
        }
        FECD = new File( od.getDirectory() + od.getFileName() );
      }
      else
      {
        FECD = FTempArray[0];
      }

      dispUtil = new DisplacementUtil();
      // DisplacementUtil parses both files; on failure its own message is shown and the plugin
      // stops.
      if (!dispUtil.readFiles( FPiece, FECD ))
      {
        IJ.error( dispUtil.getError() );
        return (false);
      }

      offsets = dispUtil.getOffsets();
      nXImages = dispUtil.getNumberXImages();
      nYImages = dispUtil.getNumberYImages();

      displacementsX = dispUtil.getDisplacementsX();
      displacementsY = dispUtil.getDisplacementsY();

      // The edited arrays are allocated separately and filled value by value, so later edits never
      // reach displacementsX or displacementsY.
      ndisplacementsX = new double[nXImages][nYImages][2];
      ndisplacementsY = new double[nXImages][nYImages][2];

      for (int y = 0; y < nYImages; y++)
      {
        for (int x = 0; x < nXImages; x++)
        {
          ndisplacementsX[x][y][0] = displacementsX[x][y][0];
          ndisplacementsX[x][y][1] = displacementsX[x][y][1];
          ndisplacementsY[x][y][0] = displacementsY[x][y][0];
          ndisplacementsY[x][y][1] = displacementsY[x][y][1];
        }
      }

      maxXEdge = dispUtil.getMaxXEdge();
      maxYEdge = dispUtil.getMaxYEdge();

      curImage = new ImagePlus( FSrcInput.getAbsolutePath() );
      if (curImage == null)
      {
        IJ.error( "Unable to open image file" );
        return (false);
      }

      // A single slice leaves no pair to compare.
      if (curImage.getStackSize() == 1)
      {
        IJ.error( "File selected consists of only 1 image.  Nothing to align." );
        return (false);
      }

      return (true);
    }

    //////////////////////////////////////////////////////////////////
    //////////////////// Program handler
    //////////////////////////////////////////////////////////////////
    public void updateUI()
    {
      // Each X edge pairs tile (xind, yind) with its right neighbour, and a row has nXImages - 1
      // such edges. With nXImages = 4, edge 5 gives xind = 4 % 3 = 1 and yind = 1, so the
      // displacement of tile [2][1] is edited and the nominal shift is offsets[2][1] -
      // offsets[1][1].
      if (bxory)
      {
        // ndisplacementsX
        int xind = (curXEdge - 1) % ( nXImages - 1 );
        int yind = (curXEdge - 1) / ( nXImages - 1 );

        // The pending shift is stored before the total is computed, so one call both records it
        // and shows it.
        ndisplacementsX[xind + 1][yind][0] += newXOffset;
        ndisplacementsX[xind + 1][yind][1] += newYOffset;
        curXOffset = (int) ( offsets[xind + 1][yind][0] - offsets[xind][yind][0] );
        curYOffset = (int) ( offsets[xind + 1][yind][1] - offsets[xind][yind][1] );

        // The compound assignment narrows the double sum back to int, dropping any fraction.
        curXOffset += ndisplacementsX[xind + 1][yind][0];
        curYOffset += ndisplacementsX[xind + 1][yind][1];
      }
      else
      {

        // Y edges run row by row with nXImages per row and are stored on the upper tile. With
        // nXImages = 4, edge 6 gives xind = 1 and yind = 1, so the shift is offsets[1][1] -
        // offsets[1][2] plus ndisplacementsY[1][1]; note the subtraction runs upper minus lower,
        // the reverse of the X case.
        int xind = (curYEdge - 1) % nXImages;
        int yind = (curYEdge - 1) / nXImages;

        ndisplacementsY[xind][yind][0] += newXOffset;
        ndisplacementsY[xind][yind][1] += newYOffset;

        curXOffset = (int) ( offsets[xind][yind][0] - offsets[xind][yind + 1][0] );
        curYOffset = (int) ( offsets[xind][yind][1] - offsets[xind][yind + 1][1] );

        curXOffset += ndisplacementsY[xind][yind][0];
        curYOffset += ndisplacementsY[xind][yind][1];

      }

      updateImageWindow();

      // reset newXOffset and newYOffset
      newXOffset = 0;
      newYOffset = 0;

    }

    public void updateImageWindow()
    {
      if ((curImage1 == null) || (curImage2 == null))
      {
        IJ.error( "no images selected" );
        return;
      }

      // Row-major 8-bit buffer, indexed j * widthWindow + i, the layout ByteProcessor expects.
      byte[] pixelBuffer = new byte[widthWindow * heightWindow];

      int nX2, nY2;
      int sumPixel;

      for (int i = 0; i < widthWindow; i++)
      {
        for (int j = 0; j < heightWindow; j++)
        {

          // Image 1 ( the upper one)
          int pixel1 = curImage1.getPixel( i, j );

          // Image 2
          int pixel2 = 0;
          sumPixel = 0;
          // Image 2 is sampled shifted by the current offset: x subtracts and y adds, so a
          // positive curXOffset moves image 2 right on screen and a positive curYOffset moves it
          // up. Positions outside image 2 read as 0.
          nX2 = i - curXOffset;
          nY2 = j + curYOffset;
          if ((nX2 >= 0) && (nX2 < widthWindow) && (nY2 >= 0) && (nY2 < heightWindow))
          {
            pixel2 = curImage2.getPixel( nX2, nY2 );
          }

          // check if should toggle
          if (bToggle)
          {

            // In toggle mode nothing is blended: holding space shows image 1, otherwise image 2,
            // so the user can flick between them.
            if (bToggleImg1or2)
            {
              // Image 1
              sumPixel = pixel1;
            }
            else
            {
              // Image 2
              sumPixel = pixel2;
            }
          }
          else
          {
            // merge
            if (pixel2 == 0)
            {
              // A zero from image 2, whether outside its area or a black pixel, leaves image 1
              // alone here.
              sumPixel = pixel1;
            }
            else
            {
              // Otherwise the two are averaged, e.g. 200 and 100 give 150; the clamp and the 0xff
              // mask below keep the result within one byte.
              sumPixel = (pixel1 + pixel2) / 2;
              if (sumPixel > 255)
              {
                sumPixel = 255;
              }
            }
          }

          pixelBuffer[j * widthWindow + i] = (byte) ( sumPixel & 0xff );
        }
      }

      ByteProcessor temp = new ByteProcessor( widthWindow, heightWindow );
      temp.setPixels( pixelBuffer );
      // The buffer becomes an AWT image for the panel; invalidate and repaint make Swing draw it.
      imgPnl.updateImage( temp.createImage() );
      imgPnl.invalidate();
      imgPnl.repaint();
    }

    public void useOriginalDisplacement()
    {
      // Copies the original values of the selected edge back into the edited arrays, using the
      // same index formulas as updateUI, then redraws; every other edge keeps its edits.
      if (bxory)
      {
        // ndisplacementsX
        int xind = (curXEdge - 1) % ( nXImages - 1 );
        int yind = (curXEdge - 1) / ( nXImages - 1 );

        ndisplacementsX[xind + 1][yind][0] = displacementsX[xind + 1][yind][0];
        ndisplacementsX[xind + 1][yind][1] = displacementsX[xind + 1][yind][1];
      }
      else
      {
        int xind = (curYEdge - 1) % nXImages;
        int yind = (curYEdge - 1) / nXImages;

        ndisplacementsY[xind][yind][0] = displacementsY[xind][yind][0];
        ndisplacementsY[xind][yind][1] = displacementsY[xind][yind][1];
      }
      updateUI();
    }

    public void saveDisplacement()
    {
      // Passes both edited arrays to DisplacementUtil; a false result shows its error message.
      if (!dispUtil.updateDisplacements( ndisplacementsX, ndisplacementsY ))
      {
        IJ.error( dispUtil.getError() );
      }
    }

    public void applyDisplacementsToAll()
    {
      // Copies the selected edge's displacement onto every edge of the same direction. The
      // selected edge keeps its own value, so the view is unchanged and no redraw is made.
      if (bxory)
      {
        // ndisplacementsX
        int xind = (curXEdge - 1) % ( nXImages - 1 );
        int yind = (curXEdge - 1) / ( nXImages - 1 );

        double xoffset = ndisplacementsX[xind + 1][yind][0];
        double yoffset = ndisplacementsX[xind + 1][yind][1];

        for (int y = 0; y < nYImages; y++)
        {
          // Column 0 has no left neighbour and so no X edge.
          for (int x = 1; x < nXImages; x++)
          {

            ndisplacementsX[x][y][0] = xoffset;
            ndisplacementsX[x][y][1] = yoffset;
          }
        }
      }
      else
      {

        int xind = (curYEdge - 1) % nXImages;
        int yind = (curYEdge - 1) / nXImages;

        double xoffset = ndisplacementsY[xind][yind][0];
        double yoffset = ndisplacementsY[xind][yind][1];

        // The last row has no tile below and so no Y edge.
        for (int y = 0; y < nYImages - 1; y++)
        {
          for (int x = 0; x < nXImages; x++)
          {
            ndisplacementsY[x][y][0] = xoffset;
            ndisplacementsY[x][y][1] = yoffset;
          }
        }
      }
    }

    public void tryAutoAlign()
    {
      int yind = 0;
      int xind = 0;

      // These indices point at the second tile of the pair: the right one for an X edge (xind + 1)
      // and the lower one for a Y edge (yind + 1). With nXImages = 4, X edge 5 gives xind = 2 and
      // yind = 1.
      if (bxory)
      {
        // ndisplacementsX
        xind = (curXEdge - 1) % ( nXImages - 1 ) + 1;
        yind = (curXEdge - 1) / ( nXImages - 1 );
      }
      else
      {
        xind = (curYEdge - 1) % nXImages;
        yind = (curYEdge - 1) / nXImages + 1;
      }

      System.out.println( "x: " + xind + " , y: " + yind );

      Autoalign Aligner = new Autoalign( curImage.getWidth(), curImage.getHeight() );

      byte[] byCommon;
      if (bxory)
      {
        byCommon = Aligner.getCommonAreaXLocal( offsets, ndisplacementsX, ndisplacementsY, xind, yind, curImage, nXImages, nYImages );
      }
      else
      {
        byCommon = Aligner.getCommonAreaYLocal( offsets, ndisplacementsX, ndisplacementsY, xind, yind, curImage, nXImages, nYImages );
      }

      // The returned bytes are wrapped as an 8-bit image the size of one slice, used as the
      // reference for matching.
      ByteProcessor ImgPrRef = new ByteProcessor( curImage.getWidth(), curImage.getHeight() );
      ImgPrRef.setPixels( byCommon );

      // For an X edge the match is against image 2 and its result used as is; for a Y edge it is
      // against image 1, the lower slice, and negated because the display always moves image 2. A
      // null result leaves the pending offset at zero, so updateUI only redraws.
      if (bxory)
      {
        // 2nd image
        Point newTrans = Aligner.getTranslation( ImgPrRef.createImage(), curImage2.createImage() );
        if (newTrans != null)
        {
          newXOffset = newTrans.x;
          newYOffset = newTrans.y;
        }
      }
      else
      {
        // 1st image
        Point newTrans = Aligner.getTranslation( ImgPrRef.createImage(), curImage1.createImage() );
        if (newTrans != null)
        {
          newXOffset = -newTrans.x;
          newYOffset = -newTrans.y;
        }
      }

      updateUI();

    }

    public void offsetFromMouse( int X1, int Y1, int X2, int Y2 )
    {
      // The drag vector becomes the pending offset, with y reversed because screen y grows
      // downward while an upward shift is positive: dragging from (10, 50) to (15, 40) gives
      // newXOffset 5 and newYOffset 10.
      newXOffset = X2 - X1;
      newYOffset = Y1 - Y2;


      updateUI();
    }

    //////////////////////////////////////////////////////////////////
    //////////////////// Action callbacks/class extenders
    //////////////////////////////////////////////////////////////////
    public class rightArrowAct implements ActionListener
    {

      public void actionPerformed( ActionEvent e )
      {
        // Each click moves image 2 by one pixel; requestFocus hands keyboard focus back from the
        // button to the frame.
        newXOffset++;
        updateUI();
        requestFocus();
      }
    }

    public class leftArrowAct implements ActionListener
    {

      public void actionPerformed( ActionEvent e )
      {
        newXOffset--;
        updateUI();
        requestFocus();
      }
    }

    public class upArrowAct implements ActionListener
    {

      public void actionPerformed( ActionEvent e )
      {
        // Up is positive y, as in offsetFromMouse and the drawing code.
        newYOffset++;
        updateUI();
        requestFocus();
      }
    }

    public class downArrowAct implements ActionListener
    {

      public void actionPerformed( ActionEvent e )
      {
        newYOffset--;
        updateUI();
        requestFocus();
      }
    }

    public class frameKeyDisp implements KeyEventDispatcher
    {

      public boolean dispatchKeyEvent( KeyEvent e )
      {
        processKeyEvent( e );
        // Returning true tells the focus manager the event is handled, so it is not dispatched any
        // further.
        return (true);
      }
    }

    public class frameKeyAct extends KeyAdapter
    {

      @Override
      public void keyPressed( KeyEvent e )
      {

        // Arrow keys only change the pending shift; edge, toggle and align keys act at once. The
        // updateUI after the switch applies whatever is pending and redraws, even for keys not
        // handled here.
        switch (e.getKeyCode())
        {
          case KeyEvent.VK_UP:  // numpad up or normal up
          case 224:
            newYOffset++;
            break;
          case KeyEvent.VK_DOWN:  // numpad down or normal down
          case 225:
            newYOffset--;
            break;
          case KeyEvent.VK_LEFT:  // numpad left or normal left
          case 226:
            newXOffset--;
            break;
          case KeyEvent.VK_RIGHT: // numpad right or normal right
          case 227:
            newXOffset++;
            break;

          // Setting a spinner value fires its change listener, which switches mode, picks the new
          // slice pair and redraws. getPreviousValue and getNextValue return null at the model's
          // bounds, so stepping stops at the first and last edge; the edge-count test guards
          // models that were never created.
          case KeyEvent.VK_SEMICOLON:
            if ((maxYEdge > 0) && (null != ySpinNumbers.getPreviousValue()))
            {
              ySpinNumbers.setValue( ySpinNumbers.getPreviousValue() );
            }
            break;
          case KeyEvent.VK_QUOTE:
            if ((maxYEdge > 0) && (null != ySpinNumbers.getNextValue()))
            {
              ySpinNumbers.setValue( ySpinNumbers.getNextValue() );
            }
            break;
          case KeyEvent.VK_OPEN_BRACKET:
            if ((maxXEdge > 0) && (null != xSpinNumbers.getPreviousValue()))
            {
              xSpinNumbers.setValue( xSpinNumbers.getPreviousValue() );
            }
            break;
          case KeyEvent.VK_CLOSE_BRACKET:
            if ((maxXEdge > 0) && (null != xSpinNumbers.getNextValue()))
            {
              xSpinNumbers.setValue( xSpinNumbers.getNextValue() );
            }
            break;
          case KeyEvent.VK_SPACE:
            // While space is held image 1 is shown in toggle mode; keyReleased clears the flag so
            // image 2 returns.
            bToggleImg1or2 = true;
            break;
          case KeyEvent.VK_T:
            // doClick fires the checkbox listener, which sets bToggle, so the box and the flag
            // stay in step.
            togglebox.doClick();
            break;
          case KeyEvent.VK_A:
            tryAutoAlign();
            break;
        }

        updateUI();
      }

      @Override
      public void keyReleased( KeyEvent e )
      {

        switch (e.getKeyCode())
        {
          case KeyEvent.VK_SPACE:
            bToggleImg1or2 = false;
            break;
        }

        updateUI();
      }
    }

    //////////////////////////////////////////////////////////////////
    //////////////////// Listeners
    //////////////////////////////////////////////////////////////////
    public class XChangeListener implements ChangeListener
    {

      public void stateChanged( ChangeEvent e )
      {
        bxory = true;

        curXEdge = xSpinNumbers.getNumber().intValue();

        // xind is the right tile's column, so yind * nXImages + xind is the left tile's 1-based
        // slice and the next slice is its right neighbour. With nXImages = 4, edge 5 gives xind =
        // 2 and yind = 1, so slices 6 and 7.
        int xind = (curXEdge - 1) % ( nXImages - 1 ) + 1;
        int yind = (curXEdge - 1) / ( nXImages - 1 );
        int nImage = yind * nXImages + xind;

        curImage1 = curImage.getStack().getProcessor( nImage );
        curImage2 = curImage.getStack().getProcessor( nImage + 1 );

        updateUI();
      }
    }

    public class YChangeListener implements ChangeListener
    {

      public void stateChanged( ChangeEvent e )
      {

        bxory = false;

        curYEdge = ySpinNumbers.getNumber().intValue();
        // Y edge numbers follow stack order, so slice curYEdge is the upper tile and curYEdge +
        // nXImages the tile below it in the next row. With nXImages = 4, edge 6 pairs slices 10
        // and 6.
        curImage1 = curImage.getStack().getProcessor( curYEdge + nXImages );
        curImage2 = curImage.getStack().getProcessor( curYEdge );

        updateUI();
      }
    }

    public class WindowCloseListener extends WindowAdapter
    {

      @Override
      public void windowClosed( WindowEvent e )
      {
        // Runs after dispose, which DISPOSE_ON_CLOSE triggers; the stack data is flushed and
        // references dropped, and System.gc only requests a collection.
        System.out.println( "I'm closing" );
        // clean up
        curImage.flush();
        curImage = null;
        curImage1 = null;
        curImage2 = null;
        imgPnl = null;
        dispUtil = null;

        System.gc();

      }
    }

    public class ImagePanel extends JPanel
    {

      /**
       * The last composite from updateImageWindow, drawn unscaled at the panel origin.
       */
      Image myImg;
      AlignmentWindow parent;
      boolean bDrawLine = false;

      /**
       * X1, Y1 is the drag start and X2, Y2 its current end; the line between them is drawn while
       * bDrawLine is set.
       */
      int X1 = 0;
      int Y1 = 0;
      int X2 = 0;
      int Y2 = 0;

      /**
       * The labels also serve as action commands, so menuHandler compares against these same
       * fields.
       */
      String savedisplacements = "Save displacements";
      String applydisplacementsall = "Apply displacements to all";
      String useoriginaldisplacement = "Use original displacement";
      String attemptautoalignment = "Attempt auto alignment";

      JPopupMenu popup;

      public ImagePanel( Image img )
      {
        myImg = img;

        menuHandler menuman = new menuHandler();

        popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem( savedisplacements );
        menuItem.addActionListener( menuman );
        popup.add( menuItem );

        popup.addSeparator();

        menuItem = new JMenuItem( applydisplacementsall );
        menuItem.addActionListener( menuman );
        popup.add( menuItem );

        menuItem = new JMenuItem( useoriginaldisplacement );
        menuItem.addActionListener( menuman );
        popup.add( menuItem );

        menuItem = new JMenuItem( attemptautoalignment );
        menuItem.addActionListener( menuman );
        popup.add( menuItem );

        mouseInputAct mouseactor = new mouseInputAct();
        addMouseMotionListener( mouseactor );
        addMouseListener( mouseactor );
      }

      public void updateImage( Image img )
      {
        myImg = img;
      }

      public void setParent( AlignmentWindow jp )
      {
        parent = jp;
      }

      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        Graphics2D g2 = (Graphics2D) g;

        // The gradient runs from blue at y = 0 to green at y = 30, stays green below, and colours
        // only the drag line.
        GradientPaint gp = new GradientPaint( 0.0f, 0.0f, Color.blue, 0.0f, 30.0f, Color.green );

        g2.setPaint( gp );

        g.drawImage( myImg, 0, 0, this );

        // have chosen which offset i want
        if (true == bDrawLine)
        {
          g2.draw( new Line2D.Double( X1, Y1, X2, Y2 ) );
        }
      }

      public class mouseInputAct extends MouseInputAdapter
      {
        @Override
        public void mousePressed( MouseEvent e )
        {
          // Focus goes back to the frame so keyboard shortcuts keep working after a click on the
          // image.
          parent.requestFocus();
          // The popup trigger is tested on both press and release because platforms differ on
          // which event carries it.
          if (displayPopup(e))
          {
            return;
          }

          if (e.getButton() == MouseEvent.BUTTON1)
          {
            bDrawLine = true;
            // Both ends start at the press point, so a click without dragging yields a zero
            // offset.
            X1 = X2 = e.getX();
            Y1 = Y2 = e.getY();

            repaint();
          }
        }

        @Override
        public void mouseDragged( MouseEvent e )
        {
          // Only drags with the left button held move the line end.
          int onmask = java.awt.event.InputEvent.BUTTON1_DOWN_MASK;

          if ((e.getModifiersEx() & onmask) > 0)
          {
            X2 = e.getX();
            Y2 = e.getY();
            repaint();

          }
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
          if (displayPopup(e))
          {
            return;
          }

          if (e.getButton() == MouseEvent.BUTTON1)
          {
            bDrawLine = false;

            repaint();

            // The finished drag is turned into an offset and applied at once.
            parent.offsetFromMouse( X1, Y1, X2, Y2 );
          }
        }

        public boolean displayPopup( MouseEvent e )
        {
          if (e.isPopupTrigger())
          {
            popup.show( e.getComponent(), e.getX(), e.getY() );
            return (true);
          }
          return (false);
        }
      }

      public class menuHandler implements ActionListener
      {

        public void actionPerformed( ActionEvent e )
        {
          System.out.println( e.getActionCommand() );
          if (e.getActionCommand().equals( savedisplacements ))
          {
            parent.saveDisplacement();
          }
          else if (e.getActionCommand().equals( applydisplacementsall ))
          {
            parent.applyDisplacementsToAll();
          }
          else if (e.getActionCommand().equals( useoriginaldisplacement ))
          {
            parent.useOriginalDisplacement();
          }
          else if (e.getActionCommand().equals( attemptautoalignment ))
          {
            parent.tryAutoAlign();
          }
        }
      }
    }
  }
}
