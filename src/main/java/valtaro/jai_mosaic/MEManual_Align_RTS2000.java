/*
 * Shows two neighbouring tiles of a PGM montage stack as an overlay so a user can align each X
 * edge (left–right pair) or Y edge (top–bottom pair) by hand, with the mouse, the keyboard or an
 * automatic search. The stack, stage offsets and displacements are read once when the window is
 * built. The user picks an edge with the spinners, which swap the images feeding a fixed JAI
 * chain. Every move adds a pending delta that updateUI folds into the editable displacement arrays
 * and turns into the overlay's translate parameters. Edits reach disk only through the popup's
 * save item.
 */
package valtaro.jai_mosaic;

import ij.IJ;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.imageio.IIOException;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.registry.RIFRegistry;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import valtaro.lib.algorithms.maxheap.EdgesOptimizer;
import valtaro.lib.gui.HelpWindow;
import valtaro.lib.gui.ImageDisplay;
import valtaro.lib.jai_io.PGMImageReader;
import valtaro.lib.jai_io.PGMImageReaderSpi;
import valtaro.lib.jai_operator.ManualAlignmentDisplayDescriptor;
import valtaro.lib.mosaic.DisplacementUtil;
import valtaro.lib.mosaic.metadata.SupplementaryFileHelper;

public class MEManual_Align_RTS2000 implements PlugIn {

	static
	{
		// A shared 768 MB tile cache with tile recycling lets the scale, translate and lookup
		// nodes reuse tiles while the same pair is redrawn at each step.
		JAI.getDefaultInstance().getTileCache().setMemoryCapacity(768*1024*1024); //768MB; 
		JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, true);
		JAI.enableDefaultTileCache();
		
		// Registering the descriptor and its factory lets JAI.create find this display operator by
		// name; the factory is listed under the product name given as the third argument.
		ManualAlignmentDisplayDescriptor desc = new ManualAlignmentDisplayDescriptor();
		OperationRegistry or = JAI.getDefaultInstance().getOperationRegistry();
		or.registerDescriptor(desc);
		RIFRegistry.register(or, desc.getName(), "edu.ncmir", desc);
		
		try {
			
			// If this look and feel cannot be loaded, the exception is swallowed and Swing keeps
			// its default.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}catch(Exception e){}
	}
	/**
	 * A relative path, so the toolbar icons are looked up under the process's working directory.
	 */
	String iconsdirectory = "./icons/";

	public void run(String arg) 
	{	
		// The window is built and shown on the Swing event thread, as Swing components require.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new AlignmentWindow();
			}
		});
	}

	/**
	 * Holds all state for one aligned stack. It owns the open file, the JAI chain, both sets of
	 * displacements and the edge currently shown, and serves as listener for the toolbar buttons.
	 */
	public class AlignmentWindow extends JFrame implements ActionListener
	{
		static final String _title = "Manual Alignment";

		String szCurrentFile;

		String xtext = " X :";
		String ytext = " Y :";

		/**
		 * Edge numbers are 1-based and match the spinner values; the max values count the edges of
		 * each kind.
		 */
		int curXEdge = 1, curYEdge = 1; 
		int maxXEdge = 1, maxYEdge = 1; 

		/**
		 * Total shift, in unscaled image pixels, between the two shown tiles: the stage offset
		 * difference plus the edited displacement, with Y already flipped to screen direction by
		 * updateUI.
		 */
		double curXOffset = 0.0;  
		double curYOffset = 0.0; 

		/**
		 * Pending shift from one user action. updateUI adds it to the edited displacement and then
		 * sets it back to zero, so it never builds up across calls.
		 */
		double newXOffset = 0.0; 
		double newYOffset = 0.0; 

		int nXImages = 0;
		int nYImages = 0;
		int nWidth = 0, nHeight = 0; 

		PGMImageReader imgReader; 

		/**
		 * The "null" nodes at the head of each chain, whose source the spinners replace when the
		 * edge changes.
		 */
		private RenderedOp _imgStatic; 
		private RenderedOp _imgStaticScale; 
		private RenderedOp _imgStaticDisp; 

		private RenderedOp _imgTranslate;
		private RenderedOp _imgTranslateScale;
		private RenderedOp _imgTranslateTr; //translation image should be stored here. 
		private RenderedOp _imgTranslateDisp; 

		/**
		 * Display scale, changed by powers of two; the translate node is set to offsets multiplied
		 * by this value and rounded.
		 */
		float _scaleFactor; 
		
		ImagePanel imgPnl; 

		SpinnerNumberModel xSpinNumbers, ySpinNumbers;

		/**I'll store all the offsets in here.*/
		double offsets[][][];
		/**
		 * Displacements as read from disk, indexed [x][y][0 for X, 1 for Y]; they are only read
		 * after loading, so the popup can restore one edge from them.
		 */
		double displacementsX[][][];
		double displacementsY[][][];
		/**
		 * Editable copies of the loaded displacements; every alignment change is written here and
		 * these are what saveDisplacement stores.
		 */
		double ndisplacementsX[][][];
		double ndisplacementsY[][][];

		Autoalign Aligner;

		RandomAccessFile inputFile;
		/**
		 * True while the current edge is an X edge; it picks the spinner, the index formulas and
		 * which displacement array is edited.
		 */
		boolean bxory = true; 

		DisplacementUtil dispUtil;

		/**
		 * Present only when a scores file exists; its score arrays are indexed [y][x] and are
		 * changed in place by updateScores.
		 */
		EdgesOptimizer _EOScores; 
		int[][] _scoresX; 
		int[][] _scoresY; 
		File _FScores; 
		
		/**
		 * bToggle is set when the checkbox shows one gray image at a time, bToggleImg1or2 while
		 * space is held (static image shown), and bToggleOverlay draws the auto-align feature
		 * lines.
		 */
		boolean bToggle = false; 
		boolean bToggleImg1or2 = false; 
		boolean bToggleOverlay = false; 
		
		JCheckBox togglebox;
	
	    HelpWindow callingForHelp; 
		
		JButton _leftArrow;
		JButton _rightArrow;
		JButton _upArrow;
		JButton _downArrow;
		JButton _zoomIn;
		JButton _zoomOut; 
		JButton _enter;
		
		JFormattedTextField _xPxField, _yPxField; 
		
		JLabel _zoomLbl;

		public AlignmentWindow ()
		{
			super(MEManual_Align_RTS2000.AlignmentWindow._title + " 100 %");

			// If file loading fails, the stack is closed and the window is left empty, never shown.
			if(false == readFiles())
			{
				try { if(inputFile != null) inputFile.close(); } catch(IOException e) { }
				return; 
			}

			// Built after readFiles succeeds; if loading fails the constructor returns before any
			// component exists.
			_leftArrow = new JButton(new ImageIcon(iconsdirectory + "Back16.gif", ""));
			_rightArrow = new JButton(new ImageIcon(iconsdirectory + "Forward16.gif", ""));
			_upArrow = new JButton(new ImageIcon(iconsdirectory + "Up16.gif", ""));
			_downArrow = new JButton(new ImageIcon(iconsdirectory + "Down16.gif", ""));
			_zoomIn = new JButton(new ImageIcon(iconsdirectory + "ZoomIn16.gif", "" ));
			_zoomOut = new JButton(new ImageIcon(iconsdirectory + "ZoomOut16.gif", "" ));
			togglebox = new JCheckBox("Toggle Images", false);

			JLabel edgeLblX = new JLabel(xtext+maxXEdge);
			JLabel edgeLblY = new JLabel(ytext+maxYEdge);

			edgeLblX.setHorizontalAlignment(SwingConstants.CENTER);
			edgeLblY.setHorizontalAlignment(SwingConstants.CENTER);

			_upArrow.addActionListener(this);
			_downArrow.addActionListener(this);
			_leftArrow.addActionListener(this);
			_rightArrow.addActionListener(this);
			_zoomIn.addActionListener(this);
			_zoomOut.addActionListener(this);
			
			//creates spinners with numbers from 1 to the max number of edges inclusive.
			JToolBar toolBar = new JToolBar();
			// A spinner exists only for an edge kind with at least one edge; the key handlers
			// check the same counts before using the models.
			JSpinner xspinner = null, yspinner = null;

			if(maxXEdge > 0)
			{
				xSpinNumbers = new SpinnerNumberModel(1, 1, maxXEdge, 1);
				xspinner = new JSpinner(xSpinNumbers);
				xspinner.setMaximumSize(new Dimension(50, 32));
				xspinner.addChangeListener(
						new ChangeListener()	
						{
							public void stateChanged(ChangeEvent e)
							{
								bxory = true;

								// Maps the X edge to tile (xind, yind) and its right neighbour,
								// stored one apart in the stack; for nXImages=3 and edge 4,
								// xind=1, yind=1, so images 4 and 5 are shown.
								curXEdge = xSpinNumbers.getNumber().intValue();
								int xind = getXInd(); 
								int yind = getYInd(); 
								
								int nImage = yind*(nXImages)+xind;

								try
								{
									_imgStatic.setSource(imgReader.read(nImage), 0);
									_imgTranslate.setSource(imgReader.read(nImage+1), 0);

									updateUI();

									imgPnl.repaint();
								}
								catch ( IOException ioe )
								{
									IJ.error("exception has occured while reading images");
									ioe.printStackTrace();
								}
							}
						});
			}
			if(maxYEdge > 0)
			{
				ySpinNumbers = new SpinnerNumberModel(1, 1, maxYEdge, 1);
				yspinner = new JSpinner(ySpinNumbers);

				yspinner.setMaximumSize(new Dimension(50,32));
				yspinner.addChangeListener(
						new ChangeListener()	
						{
							public void stateChanged(ChangeEvent e)
							{
								// Y edge k joins tile k-1 (top, moving) with tile k-1+nXImages
								// directly below it (static); edge 1 with nXImages=3 pairs images
								// 0 and 3.
								bxory = false; 

								curYEdge = ySpinNumbers.getNumber().intValue();

								try {
									// Only the sources of the null nodes change, so the scale,
									// translate and lookup nodes and the panel keep their
									// references; updateUI then sets the offset for the new pair.
									_imgStatic.setSource(imgReader.read(curYEdge+nXImages-1), 0);
									_imgTranslate.setSource(imgReader.read(curYEdge-1), 0);
									updateUI(); 

									imgPnl.repaint();
								}
								catch ( IOException ioe )
								{
									IJ.error("An exception has occured while trying to read images.");
									ioe.printStackTrace();
								}
							}
						});
			}
			
			// Switches the panel between the tinted overlay and single gray images, then takes
			// focus back so the frame's key listener keeps getting keys.
			togglebox.addItemListener(
					new ItemListener() 
					{
						public void itemStateChanged(ItemEvent e) {
							if(e.getStateChange() == ItemEvent.SELECTED)
							{
								bToggle = true; 
							}
							else
								bToggle = false; 

							imgPnl.setToggleMode(bToggle);
							toggleImages();
							requestFocus();
						}
					});

			toolBar.add(edgeLblX); if(xspinner != null)toolBar.add(xspinner);
			toolBar.add(edgeLblY); if(yspinner != null)toolBar.add(yspinner);
			toolBar.addSeparator();
			toolBar.add(_leftArrow); toolBar.add(_downArrow); toolBar.add(_upArrow); toolBar.add(_rightArrow);
			toolBar.addSeparator();
			toolBar.add(_zoomIn); toolBar.add(_zoomOut);
			toolBar.addSeparator();
			toolBar.add(togglebox); 

			JToolBar toolBar2 = new JToolBar(); 
			// The "#" pattern shows and parses whole numbers only, which the Enter handler reads
			// back as Long values.
			DecimalFormat format = new DecimalFormat("#");
			
			_xPxField = new JFormattedTextField(format);
			_xPxField.setHorizontalAlignment(SwingConstants.RIGHT);
			_xPxField.setValue(new Long(0));
			_yPxField = new JFormattedTextField(format); 
			_yPxField.setHorizontalAlignment(SwingConstants.RIGHT);
			_yPxField.setValue(new Long(0));
			_enter = new JButton("Enter"); 
			_enter.addActionListener(this);
			
			
			toolBar2.add(new JLabel("x px")); toolBar2.add(_xPxField); toolBar2.addSeparator();
			toolBar2.add(new JLabel("y px")); toolBar2.add(_yPxField); toolBar2.add(_enter);

			ParameterBlock pbNull; 
			
			// "null" nodes wrap the first edge's two images so the spinners can later swap their
			// source without rebuilding the chain.
			try
			{
				pbNull = new ParameterBlock();
				// Starts on X edge 1 (images 0 and 1) when X edges exist, otherwise on Y edge 1
				// (image nXImages over image 0), matching how the Y spinner pairs images.
				pbNull.setSource(imgReader.read(bxory ? 0 : nXImages), 0);
				_imgStatic = JAI.create("null", pbNull); 
				
				pbNull = new ParameterBlock(); 
				pbNull.setSource(imgReader.read(bxory ? 1 : 0), 0);
				_imgTranslate = JAI.create("null", pbNull);
			}
			catch ( IOException e )
			{
				IJ.error("Unable to open images.");
				try { inputFile.close(); } catch(IOException ioe) { }
				return; 
			}
			
			//creates the imaging chain for the imagepanel
			_scaleFactor = 1.0f; //the scale factor for our image. 
			// The chain must exist before the panel, which keeps direct references to its end
			// nodes.
			setUpImagingChainForDisplay(); 

			// The panel gets the tinted nodes for the overlay and the untinted scaled and
			// translated nodes for toggle mode.
			imgPnl = new ImagePanel(_imgStaticDisp, _imgTranslateDisp, _imgStaticScale, _imgTranslateTr); 
			imgPnl.setParent(this); 

			getContentPane().add(toolBar, BorderLayout.NORTH);
			getContentPane().add(toolBar2, BorderLayout.SOUTH); 

			// Disposing fires windowClosed, where WindowCloseListener closes the stack file.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			addWindowListener(new WindowCloseListener());
			updateUI();

			getContentPane().add(new JScrollPane(imgPnl), BorderLayout.CENTER);
			pack();
			setVisible(true);

			//Tie key events to outselves (otherwise components would have to grab focus...)
			requestFocus(); 
			// Keys go to the frame, so every component that takes focus gives it back to the frame
			// afterwards.
			addKeyListener(new frameKeyAct());

			callingForHelp = new HelpWindow(this); 
			
			callingForHelp.addShortCut("[", "- 1 X Edge");
			callingForHelp.addShortCut("]", "+ 1 X Edge");
			callingForHelp.addShortCut(";", "- 1 Y Edge");
			callingForHelp.addShortCut("'", "+ 1 Y Edge");
			callingForHelp.addShortCut("space", "toggle images");
			callingForHelp.addShortCut("t", "activate toggling of images");
			callingForHelp.addShortCut("left", "Move image -1 pixel in X");
			callingForHelp.addShortCut("right", "Move image +1 pixel in X");
			callingForHelp.addShortCut("up", "Move image +1 pixel in Y");
			callingForHelp.addShortCut("down", "Move image -1 pixel in Y");
			callingForHelp.addShortCut("a", "attempt to auto-align");
			callingForHelp.addShortCut("-", "zoom ");
			callingForHelp.addShortCut("= or +", "zoom in");
			callingForHelp.addShortCut("h", "Align pair of images 1 left");
			callingForHelp.addShortCut("j", "Align pair of images 1 down");
			callingForHelp.addShortCut("k", "Align pair of images 1 up");
			callingForHelp.addShortCut("l", "Align pair of images 1 right");
			
			callingForHelp.packageUp(); 
		}

		private boolean readFiles()
		{
			// Loads all input in a fixed order: the chosen stack, the piece and ecd files beside
			// it, the optional scores file, then the tile size. Any failure reports an error and
			// returns false.
			imgReader = new PGMImageReader(new PGMImageReaderSpi());

			OpenDialog od = new OpenDialog("Select the pgm stack you want to combine", "");
			String strFileName = od.getFileName();
			String strDir = od.getDirectory();

			if ( (strFileName != null) && (strDir != null) )
			{
				// Only the file suffix is checked; the reader parses the content later.
				if (!strFileName.endsWith(".pgm"))
				{
					IJ.error("This plugin can only open files ending with a \".pgm\"");
					return false; 
				}

				File FSrcInput = new File(strDir+strFileName);
				File FPiece = SupplementaryFileHelper.getPieceFile(strDir, false);
				File FECD = SupplementaryFileHelper.getEcdFile(strDir, false);

				dispUtil = new DisplacementUtil();
				// The piece and ecd files supply the stage offsets, grid size, displacements and
				// edge counts that every later index relies on.
				if(false == dispUtil.readFiles(FPiece, FECD))
				{
					IJ.error(dispUtil.getError());
					return false;
				}

				offsets = dispUtil.getOffsets();

				nXImages = dispUtil.getNumberXImages();
				nYImages = dispUtil.getNumberYImages();

				displacementsX = dispUtil.getDisplacementsX();
				displacementsY = dispUtil.getDisplacementsY();

				// A copy is made per element so that edits to the n-arrays leave the originals
				// intact for useOriginalDisplacement.
				ndisplacementsX = new double[nXImages][nYImages][2];
				ndisplacementsY = new double[nXImages][nYImages][2];

				for(int y=0; y<nYImages; ++y)
					for(int x=0; x<nXImages; ++x)
					{
						ndisplacementsX[x][y][0] = displacementsX[x][y][0];
						ndisplacementsX[x][y][1] = displacementsX[x][y][1];

						ndisplacementsY[x][y][0] = displacementsY[x][y][0];
						ndisplacementsY[x][y][1] = displacementsY[x][y][1];

					}

				maxXEdge = dispUtil.getMaxXEdge();
				maxYEdge = dispUtil.getMaxYEdge();
				// A single column has no X edge, so the window starts on the first Y edge.
				bxory = maxXEdge > 0;

				try {
					// The file stays open for the window's lifetime because images are read from
					// it each time the edge changes.
					inputFile = new RandomAccessFile(FSrcInput,"r");
					imgReader.setInput(inputFile, false);
				} catch ( FileNotFoundException e )
				{
					IJ.error("Unable to open image file");
					return false;
				}
				// A single image has no neighbour to align against.
				if (imgReader.getNumImages(false) == 1)
				{
					IJ.error("File selected consists of only 1 image.  Nothing to align.");
					return false; 
				}


				// Scores are optional; without the file, _EOScores stays null and updateScores
				// does nothing.
				_FScores =  SupplementaryFileHelper.getScoresFile(strDir, false);
				
				if(_FScores != null && true == _FScores.exists())
				{	
					_EOScores = new EdgesOptimizer(nXImages, nYImages);
					_EOScores.readFile(_FScores);
					
					_scoresX = _EOScores.scoresX;
					_scoresY = _EOScores.scoresY; 
				}
				else _EOScores = null; 

				try {
					// The size of image 0 is used for every tile, both for the offset clamp in
					// updateUI and for the aligner.
					nWidth = imgReader.getWidth(0);
					nHeight = imgReader.getHeight(0);
				}catch( IIOException e )
				{
					IJ.error("Unable to determine the width or height of the file.");
					return false;
				}
				// The aligner gets the editable arrays and the offsets.
				Aligner = new Autoalign(nWidth, nHeight, ndisplacementsX, ndisplacementsY, offsets);		
				
			}
			else
			{
				IJ.error("no file selected");
				return false; 
			}

			return true; 
		}

		/**
		 * Worked example with nXImages=3: X edges run 1,2 in row 0 and 3,4 in row 1, so X edge 4
		 * gives xind=(3)%2=1; Y edge 5 gives xind=(4)%3=1.
		 */
		public int getXInd()
		{
			int xind = 0; 
			// X edges number nXImages-1 per row, Y edges nXImages per row, so the divisor depends
			// on the edge kind. With nXImages=1 there is no X edge and bxory stays false, so the
			// zero X divisor is never used.
			if(bxory)
				xind = (curXEdge-1)%(nXImages-1);
			else
				xind = (curYEdge-1)%nXImages;

			return xind; 
		}

		/**
		 * Row of the current edge's first tile; with nXImages=3, X edge 4 gives (3)/2=1 and Y edge
		 * 5 gives (4)/3=1.
		 */
		public int getYInd()
		{
			int yind = 0; 
			if(bxory)
				yind = (curXEdge-1)/(nXImages-1);
			else
				yind = (curYEdge-1)/nXImages;

			return yind; 
		}
		
		/**
		 * Setting the score to Integer.MAX_VALUE marks the current edge as edited by hand; it is
		 * called before each move by mouse, arrow key, toolbar button and the A key.
		 */
		public void updateScores()
		{
			if(_EOScores != null)
			{
				int xind = getXInd(); 
				int yind =  getYInd(); 
				//mark the edge as being manually changed.
				if(bxory)
					_scoresX[yind][xind] = Integer.MAX_VALUE; 
				else
					_scoresY[yind][xind] = Integer.MAX_VALUE; 
			}
		}
		
		/**
		 * Writes the last feature points, their alignments and the chosen-set flags as three
		 * matrix literals, one point per line, to align_file.m in the working directory. An I/O
		 * error is printed and the method returns.
		 */
		public void dumpResultsToText(Point[] pts, Point2D.Float[] trans, int[] indices)
		{
			File alignFile = new File("align_file.m"); 
			
			try(FileWriter writer = new FileWriter(alignFile)){ 
				
				writer.write("features = [...\n"); 
				for(int i=0; i<pts.length; ++i)
				{
					writer.write(pts[i].x + " " + pts[i].y + "\n"); 
				}
				writer.write("];\n\n"); 
				
				writer.write("featureAlignments = [...\n");
				for(int i=0; i<trans.length; ++i)
				{
					writer.write(trans[i].x + " " + trans[i].y + "\n"); 
				}
				writer.write("];\n\n"); 

				writer.write("indices = [");
				for(int i=0; i<indices.length; ++i)
				{
					writer.write(indices[i] + " "); 
				}
				writer.write("];"); 
				
				writer.close();
			}catch (IOException io)
			{
				io.printStackTrace(); 
				return; 
			}
			
		}
		
		/**
		 * Folds the pending delta into the current edge's edited displacement, recomputes the
		 * total offset from stage offsets plus displacement, and pushes the scaled offset into the
		 * translate node. Every action that changes an edge or offset calls it.
		 */
		public void updateUI()
		{
			int xind = getXInd();
			int yind = getYInd();

			// The clamp uses the total from before this call: with nWidth=512, curXOffset=500 and
			// a pending +20, |520|>=511, so the delta shrinks to 11 and the total stops at 511.
			if ( Math.abs(curXOffset+newXOffset) >= nWidth-1)
				newXOffset = Math.signum(newXOffset) * (nWidth - Math.abs(curXOffset)-1);
			if ( Math.abs(curYOffset+newYOffset) >= nHeight-1)
				newYOffset = Math.signum(newYOffset) * (nHeight - Math.abs(curYOffset)-1);

			/**
			 * Displacements are given in a stage coordinate system.  Where
			 * +X is right, -X is left, +Y is up, and -Y is down.  Thus, for
			 * imaging purposes, one has to reverse the y sign.  
			 */

			if (bxory){
				// For an X edge the displacement belongs to the right tile (xind+1); Y is
				// subtracted because stage Y points up while screen Y points down.
				ndisplacementsX[xind+1][yind][0] += newXOffset;
				ndisplacementsX[xind+1][yind][1] -= newYOffset;

				// For nXImages=3, X edge 4: right tile (2,1) minus left tile (1,1) stage offset,
				// plus the edited displacement of tile (2,1).
				curXOffset = offsets[xind+1][yind][0] - offsets[xind][yind][0];
				curYOffset = offsets[xind+1][yind][1] - offsets[xind][yind][1];

				curXOffset += ndisplacementsX[xind+1][yind][0];
				curYOffset += ndisplacementsX[xind+1][yind][1];
			}
			else {
				ndisplacementsY[xind][yind][0] += newXOffset;
				ndisplacementsY[xind][yind][1] -= newYOffset;

				curXOffset = offsets[xind][yind][0] - offsets[xind][yind+1][0];
				curYOffset = offsets[xind][yind][1] - offsets[xind][yind+1][1];

				curXOffset += ndisplacementsY[xind][yind][0];
				curYOffset += ndisplacementsY[xind][yind][1];
			}


			/**
			 * Stage displacements are left handed in terms of pgm's coordinate system.  The actual
			 * values that we use for our transforms need to be negated to be right handed.  i.e. y_disp
			 * means move me down 2, rather than -2 as you would read off the .ecd file. 
			 */

			curYOffset = -curYOffset;

			// The order xTrans, yTrans, interpolation matches the parameters of the JAI translate
			// operation; offsets are scaled and rounded to whole display pixels.
			Vector<Object> params = new Vector<Object>(); 
			
			params.add(new Float(Math.round(curXOffset*_scaleFactor))); 
			
			params.add(new Float(Math.round(curYOffset*_scaleFactor))); 
			params.add(new InterpolationNearest());
			_imgTranslateTr.setParameters(params);
			
			// Clearing the delta lets an updateUI call with no pending change leave the
			// displacement as it is.
			newXOffset = 0;
			newYOffset = 0;
		}
		
		/**
		 * Builds both chains once: source, 8-bit conversion, scale, then a colour lookup; the
		 * moving image also gets a translate before its lookup. Later changes only set parameters
		 * or sources on these nodes.
		 */
		public void setUpImagingChainForDisplay()
		{
			if(_imgStatic == null || _imgTranslate == null)
			{
				IJ.error("no images selected"); 
				return; 
			}
			
			// Three-band tables turn each gray level into a tinted RGB colour: the static image
			// keeps red and blue with green at a fifth, the moving one keeps red and green with
			// blue at a fifth, so the two differ in the overlay.
			byte[][] tableStatic = new byte[3][256];
			byte[][] tableTranslate = new byte[3][256];
			
			//create our lookup tables for static and transforming
			for(int i=0; i<256; ++i)
			{
				tableStatic[0][i] = (byte)(0xFF & i);
				tableStatic[1][i] = (byte)(0xFF & i/5); 
				tableStatic[2][i] = (byte)(0xFF & i);
				
				tableTranslate[0][i] = (byte)(0xFF & i);
				tableTranslate[1][i] = (byte)(0xFF & i);
				tableTranslate[2][i] = (byte)(0xFF & i/5);
			}
			
			LookupTableJAI lutStatic = new LookupTableJAI(tableStatic);
			LookupTableJAI lutTranslate = new LookupTableJAI(tableTranslate); 
			
			AffineTransform tr = new AffineTransform(); 
			tr.setToScale(_scaleFactor, _scaleFactor); 
			
			// Both images share one scale transform, so zooming keeps them at the same size.
			ParameterBlockJAI pb = new ParameterBlockJAI("affine"); 
			pb.setSource(ImageDisplay.convTo8Bits(_imgStatic, 2), 0);
			pb.setParameter("transform", tr);
			
			_imgStaticScale = JAI.create("affine", pb); 
			
			pb = new ParameterBlockJAI("affine"); 
			pb.setSource(ImageDisplay.convTo8Bits(_imgTranslate, 2), 0); 
			pb.setParameter("transform", tr);
			
			_imgTranslateScale = JAI.create("affine", pb); 
			
			pb = new ParameterBlockJAI("lookup");
			pb.setSource(_imgStaticScale, 0);
			pb.setParameter("table", lutStatic); 
			
			_imgStaticDisp = JAI.create("lookup", pb);
		
			// The first translate uses the offset from updateUI's run before the chain existed,
			// scaled and rounded.
			pb = new ParameterBlockJAI("translate");
			pb.setSource(_imgTranslateScale, 0);  
			pb.setParameter("xTrans", new Float(Math.round(curXOffset*_scaleFactor))); 
			pb.setParameter("yTrans", new Float(Math.round(curYOffset*_scaleFactor)));
			
			_imgTranslateTr = JAI.create("translate", pb); 
			
			pb = new ParameterBlockJAI("lookup");
			pb.setSource(_imgTranslateTr, 0); 
			pb.setParameter("table", lutTranslate); 
			
			_imgTranslateDisp = JAI.create("lookup", pb); 
		}
		
		/**
		 * Applies a new _scaleFactor in place: the translate offset is rescaled, then parameter 0
		 * (the transform) of both affine nodes is replaced, so the nodes after them render at the
		 * new size.
		 */
		private void changeScaling()
		{
			//perform translate to "nearest known neighborhood"
			
			Vector<Object> params = new Vector<Object>(); 
			
			params.add(new Float(Math.round(curXOffset*_scaleFactor))); 
			
			params.add(new Float(Math.round(curYOffset*_scaleFactor))); 
			params.add(new InterpolationNearest());
			_imgTranslateTr.setParameters(params);
			
			AffineTransform tr = new AffineTransform();
			tr.setToScale(_scaleFactor, _scaleFactor);
		
			// The new transform replaces the old one, so the scale set here is absolute, not
			// multiplied.
			_imgTranslateScale.setParameter(tr, 0); 
			_imgStaticScale.setParameter(tr, 0); 
		}
		
		/**
		 * Passes the space-key state to the panel; toggle mode decides whether it has any visible
		 * effect.
		 */
		private void toggleImages()
		{
			imgPnl.setToggle1or2(bToggleImg1or2);
			imgPnl.repaint();
		}
		
		/**
		 * Writes the edited displacements through the displacement helper, then the scores file if
		 * one was loaded; each failure shows an error.
		 */
		public void saveDisplacement()
		{
			if(false == dispUtil.updateDisplacements(ndisplacementsX, ndisplacementsY))
				IJ.error(dispUtil.getError());
			
			if(_FScores != null && _FScores.exists())
				if(false == _EOScores.writeFile(_FScores))
					IJ.error(dispUtil.getError());
		}


		/**
		 * Copies the current edge's edited displacement to every edge of the same kind,
		 * overwriting all others.
		 */
		public void applyDisplacementsToAll()
		{
			int xind = getXInd();
			int yind = getYInd();
			if( bxory )
			{
				double xoffset = ndisplacementsX[xind+1][yind][0];
				double yoffset = ndisplacementsX[xind+1][yind][1];

				// X displacements start at column 1 because column 0 has no left neighbour.
				for(int y=0; y < nYImages; ++y)
					for(int x=1; x < nXImages; ++x) 
					{
						ndisplacementsX[x][y][0] = xoffset;
						ndisplacementsX[x][y][1] = yoffset;
					}
			}
			else
			{
				double xoffset = ndisplacementsY[xind][yind][0];
				double yoffset = ndisplacementsY[xind][yind][1];

				// Y displacements stop at row nYImages-2, the last row with a tile below it.
				for(int y=0; y < nYImages - 1; ++y)
					for(int x=0; x < nXImages; ++x)
					{
						ndisplacementsY[x][y][0] = xoffset;
						ndisplacementsY[x][y][1] = yoffset;
					}
			}
		}

		/**shrinks the images */
		private void zoomOut()
		{
			// Halving stops once the scale is at or below 0.1: 1, 0.5, 0.25, 0.125, 0.0625. The
			// chain and title are updated even when the scale did not change.
			if(_scaleFactor > 0.1)
				_scaleFactor /= 2.0f; 
		
			changeScaling(); 
		
			setTitle(MEManual_Align_RTS2000.AlignmentWindow._title + " " + 100.0f*_scaleFactor + " %");
			pack(); 
		}
		/**
		 * Doubling stops at 4, and pack() resizes the frame to the panel's new preferred size.
		 */
		private void zoomIn()
		{
			if(_scaleFactor < 4.0f)
				_scaleFactor *= 2.0f; 
	
			changeScaling(); 
	
			setTitle(MEManual_Align_RTS2000.AlignmentWindow._title + " " + 100.0f*_scaleFactor + " %");
			pack(); 
		}

		/**
		 * Handles the toolbar buttons; every button ends with updateUI, repaint and focus back to
		 * the frame, so one click moves one pixel at most.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The arrow buttons mark the current edge as edited, as the arrow keys do.
			if(e.getSource() == _rightArrow || e.getSource() == _leftArrow || e.getSource() == _upArrow || e.getSource() == _downArrow)
				updateScores();
			if(e.getSource() == _rightArrow)
			{
				newXOffset = newXOffset + 1; 
			}
			else if(e.getSource() == _leftArrow)
			{
				newXOffset = newXOffset - 1;
			}
			else if(e.getSource() == _upArrow)
			{
				// Up gives newYOffset=-1; updateUI adds 1 to the stored Y displacement, then
				// negates the total, so the moving image shifts one screen pixel up.
				newYOffset = newYOffset - 1;
			}
			else if(e.getSource() == _downArrow)
			{
				newYOffset = newYOffset + 1; 
			}
			else if(e.getSource() == _zoomIn)
			{
				zoomIn(); 
			}
			else if(e.getSource() == _zoomOut)
			{
				zoomOut();
			}
			else if(e.getSource() == _enter)
			{
				// Jumps to the edge whose tile covers the typed montage pixel position; negative
				// values become 0 and values past the last tile are pulled back.
				if(_xPxField.isValid() && _yPxField.isValid())
				{
					int xPx = ((Long)_xPxField.getValue()).intValue();
					int yPx = ((Long)_yPxField.getValue()).intValue();
					int yind = -1, xind = -1; 
					
					if(xPx < 0)
						xPx = 0; 
					if(yPx < 0)
						yPx = 0;
					if(xPx > offsets[offsets.length-1][0][0] + nWidth)
						xPx = (int)offsets[offsets.length-1][0][0]; 
					if(yPx > offsets[0][0][1])
						yPx = (int)offsets[0][0][1]; 

					// Columns are found by where X rises past the stage offsets, rows by where Y
					// falls below them, since stage Y decreases down the grid.
					for(int i=0; i<offsets.length; ++i)
						if(xPx < offsets[i][0][0])
						{
							i = i-1; 
							xind = i; 
							break; 
						}
					for(int i=0; i<offsets[0].length; ++i)
						if(yPx > offsets[0][i][1])
						{
							i = i-1; 
							yind = i; 
							break; 
						}
					
					if(xind == -1)
						xind = nXImages-1; 
					if(yind == -1)
						yind = nYImages-1; 
					
					// The last column has no X edge to its right, and the last row no Y edge below
					// it, so the index steps back one.
					if(bxory)
					{
						if(xind == nXImages-1)
							xind--;
						// Edge number from tile: with nXImages=3, tile (1,2) gives 1+2*2+1=6 for
						// an X edge. Setting the spinner fires its listener, which loads the new
						// pair.
						xSpinNumbers.setValue(xind+yind*(nXImages-1) + 1);						
					}
					else
					{
						if(yind == nYImages-1)
							yind--;
						ySpinNumbers.setValue(xind+yind*nXImages + 1);
					}
					
					_xPxField.setValue(new Long(xPx)); 
					_yPxField.setValue(new Long(yPx)); 
				}
				else
				{
					//mark both as invalid
					_xPxField.setValue(new String("Err")); 
					_yPxField.setValue(new String("Err")); 
				}
			}

			updateUI();
			imgPnl.repaint();

			requestFocus(); 
		}

		/**
		 * Sets the current edge back to the displacement read from disk, then redraws.
		 */
		public void useOriginalDisplacement()
		{
			int xind = getXInd(); 
			int yind = getYInd(); 
			if( bxory ) {
				ndisplacementsX[xind+1][yind][0] = displacementsX[xind+1][yind][0];
				ndisplacementsX[xind+1][yind][1] = displacementsX[xind+1][yind][1];
			}
			else{
				ndisplacementsY[xind][yind][0] = displacementsY[xind][yind][0];
				ndisplacementsY[xind][yind][1] = displacementsY[xind][yind][1];
			}

			updateUI();

			imgPnl.repaint();
		}
		
		/**
		 * Asks the aligner for a shift from the current offsets and, if it finds one, queues it as
		 * the pending delta; the feature data is written to file and the view updated in either
		 * case.
		 */
		public void tryAutoAlign()
		{
			Point2D.Float newTrans = Aligner.getTranslation(_imgStatic, _imgTranslate, curXOffset, curYOffset); 
			
			if(newTrans != null)
			{
				System.out.println("translation:"+newTrans.x+" "+newTrans.y);  
				System.out.println("score: " + Aligner.getLastScore());
				
				newXOffset = newTrans.x; 
				newYOffset = newTrans.y; 
			}
			
			dumpResultsToText(Aligner._features, Aligner._featureAlignments, Aligner._bestSet);
			
			updateUI(); 
			imgPnl.repaint();
		}
		
		/**
		 * Turns a drag from screen pixels into image pixels: at scale 0.5 a 10-pixel drag right
		 * gives newXOffset=20. Y keeps screen direction, so the moving image follows the drag.
		 */
		public void offsetFromMouse(int X1, int Y1, int X2, int Y2)
		{
			newXOffset = (X2-X1) * (1.0f/_scaleFactor); //set the offsets where we'll transfrom them. 
			newYOffset = (Y2-Y1) * (1.0f/_scaleFactor);
			updateScores();
			updateUI();
			imgPnl.repaint();

		}

		/**
		 * Sends each key event to the frame's own handling and returns true, which tells the focus
		 * manager the event needs no more dispatching.
		 */
		public class frameKeyDisp implements KeyEventDispatcher
		{
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				processKeyEvent(e); 
				
				return true; 
			}
		}
		
		/**
		 * Keyboard control of the frame: movement keys and A first mark the edge as edited, then a
		 * second switch does the action.
		 */
		public class frameKeyAct extends KeyAdapter
		{
			public void keyPressed(KeyEvent e)
			{
				switch(e.getKeyCode())
				{
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_A:
				case KeyEvent.VK_KP_UP:
				case KeyEvent.VK_KP_DOWN:
				case KeyEvent.VK_KP_LEFT:
				case KeyEvent.VK_KP_RIGHT:
					updateScores();
				}
				
				int curInd = 0;
				// H, J, K and L step through edges of the current kind only, using its spinner and
				// edge count.
				SpinnerNumberModel spin = bxory? xSpinNumbers : ySpinNumbers;
				int max = bxory? maxXEdge : maxYEdge;
				
				switch ( e.getKeyCode() )
				{
				// Space shows the static image while held; keyReleased switches back, so toggle
				// mode flickers between the tiles.
				case KeyEvent.VK_SPACE:
					bToggleImg1or2 = true; 
					toggleImages(); 
					break; 

				case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT:
					newXOffset = newXOffset + 1;
					updateUI();
					imgPnl.repaint();
					break;
				case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT:
					newXOffset = newXOffset - 1; 
					updateUI(); 
					imgPnl.repaint(); 
					break; 

				// The keyboard up key gives a negative screen Y step, as the toolbar up button does.
				case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP:

					newYOffset = newYOffset - 1; 
					updateUI(); 
					imgPnl.repaint(); 

					break; 
				case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN:

					newYOffset = newYOffset + 1; 
					updateUI(); 
					imgPnl.repaint(); 

					break; 
				case KeyEvent.VK_MINUS:
					zoomOut();
					break;

				case KeyEvent.VK_EQUALS: case KeyEvent.VK_PLUS:
					zoomIn(); 
					break;

				case KeyEvent.VK_OPEN_BRACKET:
					if(maxXEdge > 0)
						if(null != xSpinNumbers.getPreviousValue())
							xSpinNumbers.setValue(xSpinNumbers.getPreviousValue());

					break;

				case KeyEvent.VK_CLOSE_BRACKET:
					if(maxXEdge > 0)
						if(null != xSpinNumbers.getNextValue())
							xSpinNumbers.setValue(xSpinNumbers.getNextValue());

					break;
				case KeyEvent.VK_SEMICOLON:
					if(maxYEdge > 0)
						if(null != ySpinNumbers.getPreviousValue())
							ySpinNumbers.setValue(ySpinNumbers.getPreviousValue());

					break;
				case KeyEvent.VK_QUOTE:
					if(maxYEdge > 0)
						if(null != ySpinNumbers.getNextValue())
							ySpinNumbers.setValue(ySpinNumbers.getNextValue());

					break;
				
				case KeyEvent.VK_A: 
					tryAutoAlign(); 
					break; 
					
				// O only switches whether the panel draws the feature lines from the last
				// auto-align.
				case KeyEvent.VK_O: 
					bToggleOverlay = !bToggleOverlay;
					imgPnl.repaint();
					break; 
				// doClick goes through the checkbox's item listener, so T and a mouse click act
				// the same.
				case KeyEvent.VK_T:
					togglebox.doClick();
					break;

				case KeyEvent.VK_H:
					// H goes to the previous edge and stops at 1.
					curInd = (Integer) spin.getValue();
					if((--curInd) > 0)
						spin.setValue(new Integer(curInd));
					break; 
				// J moves down one row: with nXImages=4, X edge 2 becomes 2+3=5, accepted only if
				// it does not pass the edge count.
				case KeyEvent.VK_J:
					curInd = (Integer) spin.getValue(); 
					curInd += bxory? nXImages-1 : nXImages; 
					if(curInd <= max)
						spin.setValue(new Integer(curInd)); 
					break; 
				case KeyEvent.VK_K:
					curInd = (Integer) spin.getValue();
					curInd -= bxory? nXImages-1 : nXImages; 
					if(curInd > 0)
						spin.setValue(new Integer(curInd));
					break; 
				case KeyEvent.VK_L:
					curInd = (Integer) spin.getValue();
					if((++curInd) <= max)
						spin.setValue(new Integer(curInd));
					break; 
					
				case KeyEvent.VK_F1:
					callingForHelp.setVisible(true);
				}
			}
			/**
			 * Releasing space shows the moving image again.
			 */
			public void keyReleased(KeyEvent e)
			{
				switch ( e.getKeyCode() )
				{
				case KeyEvent.VK_SPACE:
					bToggleImg1or2 = false; 
					toggleImages(); 
					repaint();
					break; 

				}
			}
		}

		/**
		 * Runs after dispose: it closes the stack file and drops the images, the panel and the
		 * displacement helper before asking for garbage collection.
		 */
		public class WindowCloseListener extends WindowAdapter
		{
			public void windowClosed(WindowEvent e)
			{
				try {
					inputFile.close();
				}
				catch (IOException exc)
				{
					IJ.error(exc.toString());
				}

				imgReader = null; 
				_imgStatic = null; 
				_imgTranslate = null; 
				imgPnl = null; 
				dispUtil = null; 
				System.gc();
			}

		}

		/**
		 * Draws the current pair at the current scale and turns mouse drags and popup choices into
		 * calls on the parent window. Its size follows the scaled static image, so the scroll pane
		 * shows scroll bars once zoomed past the window.
		 */
		public class ImagePanel extends JPanel implements Scrollable
		{
			RenderedOp _imgStaticRGB; 
			RenderedOp _imgTranslateRGB;
			RenderedOp _imgStaticBW; 
			RenderedOp _imgTranslateBW; 
			
			AlignmentWindow parent; 
			boolean bDrawLine; 
			boolean _bToggleMode; 
			boolean _bToggle1or2; 
					
			/**
			 * Start and end of the drag line in panel coordinates.
			 */
			int X1 = 0, Y1 = 0, X2 = 0, Y2 = 0;
			
			String savedisplacements = "Save displacements";
			String applydisplacementsall = "Apply displacements to all";
			String useoriginaldisplacement = "Use original displacement";
			String attemptautoalignment = "Attempt auto alignment"; 
			/**
			 * Scroll step in pixels; with 1 the unit increment works out to 1 pixel each way.
			 */
			int maxinc = 1; 
			
			int panelHeight = 0;
			int panelWidth = 0;
			
			JPopupMenu popup; 
			
			public ImagePanel(RenderedOp imgStaticRGB, RenderedOp imgTranslateRGB, RenderedOp imgStaticBW, RenderedOp imgTranslateBW)
			{
				bDrawLine = false; 
				_bToggleMode = false; 
				_bToggle1or2 = false; 
				
				_imgStaticRGB = imgStaticRGB; 
				_imgTranslateRGB = imgTranslateRGB;
				_imgStaticBW = imgStaticBW; 
				_imgTranslateBW = imgTranslateBW; 
				
				menuHandler menuman = new menuHandler(); 
				popup = new JPopupMenu(); 
				JMenuItem menuItem = new JMenuItem(savedisplacements); 
				menuItem.addActionListener(menuman);
				popup.add(menuItem); 
				popup.addSeparator(); 
				menuItem = new JMenuItem(applydisplacementsall);
				menuItem.addActionListener(menuman);
				popup.add(menuItem);
				menuItem = new JMenuItem(useoriginaldisplacement);
				menuItem.addActionListener(menuman);
				popup.add(menuItem);
				menuItem = new JMenuItem(attemptautoalignment); 
				menuItem.addActionListener(menuman); 
				popup.add(menuItem); 
				
				mouseInputAct mouseactor = new mouseInputAct(); 
				
				setAutoscrolls(true); 
				addMouseMotionListener(mouseactor); 
				addMouseListener(mouseactor); 
			}
			
			public void setToggleMode(boolean toggle)
			{
				_bToggleMode = toggle; 
			}
			
			public void setToggle1or2(boolean toggle)
			{
				_bToggle1or2 = toggle;
			}
			
			public void setParent(AlignmentWindow jp)
			{
				parent = jp; 
			}
			
			/**
			 * In overlay mode the moving tinted image is drawn at 50% alpha over the static one;
			 * in toggle mode one untinted image is drawn alone.
			 */
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g); 
				Graphics2D g2 = (Graphics2D) g; 
				
				if(_bToggleMode == false){ //overlay both images half transparent

					Composite oldComposite = g2.getComposite(); 
					g2.drawRenderedImage(_imgStaticRGB, new AffineTransform());
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g2.drawRenderedImage(_imgTranslateRGB, new AffineTransform()); 
					g2.setComposite(oldComposite);
				}
				else{
					if(_bToggle1or2)
						g2.drawRenderedImage(_imgStaticBW, new AffineTransform()); 
					else
						g2.drawRenderedImage(_imgTranslateBW, new AffineTransform());
				}

				if(true == bDrawLine)
				{
					// A non-cyclic gradient from y=0 to y=30, so the drag line is blue near the
					// top and green from y=30 down.
					GradientPaint gp = new GradientPaint(0.0f, 0.0f, Color.blue,
							0.0f, 30, Color.green); 
					g2.setPaint(gp); 
					g2.draw(new Line2D.Double(X1, Y1, X2, Y2)); 
				}

				if(true == bToggleOverlay)
				{
					// Draws features until the first null entry: green when the chosen-set flag is
					// 1, red otherwise, each shifted by the current offset.
					for(int i=0; i<Aligner._features.length; ++i)
					{
						if(Aligner._features[i] == null)
							break; 
						if(1 == Aligner._bestSet[i])
							g2.setPaint(Color.GREEN);
						else
							g2.setPaint(Color.RED);
						
						g2.draw(new Line2D.Double(Aligner._features[i].getX() + curXOffset, Aligner._features[i].getY() + curYOffset, Aligner._features[i].getX() + Aligner._featureAlignments[i].getX() + curXOffset, Aligner._features[i].getY() + Aligner._featureAlignments[i].getY() + curYOffset));
					}
				}
			}
			/**
			 * Both sizes follow the scaled static node, so a zoom followed by pack() resizes the
			 * frame.
			 */
			public Dimension getPreferredScrollableViewportSize()
			{
				return new Dimension(_imgStaticBW.getWidth(), _imgStaticBW.getHeight());
			}

			public Dimension getPreferredSize()
			{
				return new Dimension(_imgStaticBW.getWidth(), _imgStaticBW.getHeight());
			}

			/**
			 * Returns the distance to the next multiple of maxinc; with maxinc=1 both directions
			 * give 1.
			 */
			public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
				int currentPosition=0;
				if (orientation == SwingConstants.HORIZONTAL)
					currentPosition = visibleRect.x;
				else
					currentPosition = visibleRect.y;
				if (direction < 0) {
					int newPosition = currentPosition -
					(currentPosition / maxinc)
					* maxinc;
					return (newPosition == 0) ? maxinc : newPosition;
				}
				else {
					return ((currentPosition / maxinc) + 1)
					* maxinc
					- currentPosition;
				}
				
			}

			/**
			 * One page scrolls the visible width or height minus one step.
			 */
			public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		    {
		    	if(orientation == SwingConstants.HORIZONTAL)
		    		return visibleRect.width - maxinc; 
		    	else
		    		return visibleRect.height - maxinc;
		    }

			/**
			 * Returning false keeps the panel at image size, so the scroll pane scrolls it.
			 */
			public boolean getScrollableTracksViewportWidth()
			{return false;}

			public boolean getScrollableTracksViewportHeight()
			{return false;}

			public class mouseInputAct extends MouseInputAdapter
		    {
		    	public void mousePressed(MouseEvent e)
		    	{
		    		// Gives focus back to the frame, where the key listener is attached.
		    		parent.requestFocus();
		    		
		    		// The popup trigger is checked on both press and release because platforms
		    		// report it on different events.
		    		if(false == displayPopup(e))
		    			if(e.getButton() == MouseEvent.BUTTON1)
		    			{
			    			bDrawLine = true; 
			    			X1 = X2 = e.getX();
			    			Y1 = Y2 = e.getY();
			    			repaint();
		    			}
		    	}
		    	public void mouseDragged(MouseEvent e)
		    	{
		    		int onmask = MouseEvent.BUTTON1_DOWN_MASK;
		    		if(0 < (e.getModifiersEx() & onmask) )
		    		{
			    		X2 = e.getX(); 
		    			Y2 = e.getY(); 
		    			repaint(); 
		    		}
		    	}
		    	
		    	public void mouseReleased(MouseEvent e)
		    	{
		    		// Releasing the left button applies the whole drag as one offset change.
		    		if(false == displayPopup(e))
		    			if(e.getButton() == MouseEvent.BUTTON1)
		    			{
			    			bDrawLine = false; 
			    			repaint();
			    			
			    			parent.offsetFromMouse(X1, Y1, X2, Y2); 
		    			}
		    	}
		    	
		    	public boolean displayPopup(MouseEvent e)
		    	{
		    		if(e.isPopupTrigger())
		    		{
		    			popup.show(e.getComponent(), e.getX(), e.getY());
		    			return true; 
		    		}
		    		return false;
		    	}
		    }
		
			/**
			 * Chooses the action by the menu item's text, so the command strings must stay the
			 * same as the labels.
			 */
			public class menuHandler implements ActionListener 
			{
		    	public void actionPerformed(ActionEvent e)
		    	{
		    		if(e.getActionCommand().equals(savedisplacements))
		    			parent.saveDisplacement();
		    		else if(e.getActionCommand().equals(applydisplacementsall))
		    			parent.applyDisplacementsToAll();
		    		else if(e.getActionCommand().equals(useoriginaldisplacement))
		    			parent.useOriginalDisplacement();
		    		else if(e.getActionCommand().equals(attemptautoalignment))
		    			parent.tryAutoAlign();
		    	}
			}
		}	
	}


}
