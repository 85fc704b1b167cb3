/*
 * An ImageJ plugin that opens a tiled image of up to three bands, converts it to 8 bits, splits it
 * into one image per band and shows it in a scrollable JAI window through a single scale
 * operation. That operation object is never replaced: zooming and colour changes only swap its
 * parameter block, so the display keeps the same node and redraws it. The key handler and the
 * channel and bleedthrough dialogs rewrite the red, green and blue slot images, then call
 * selectBand to rebuild the three-band merge. setupDisplayFromFile must succeed before anything
 * else runs, since it builds every shared field.
 */
package valtaro.jai_mosaic;

import ij.IJ;
import ij.Prefs;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jpl.mipl.jade.JadeDisplay;

import valtaro.jai_mosaic.gui.OverlayTiledDisplay;
import valtaro.lib.gui.BleedthroughCallback;
import valtaro.lib.gui.BleedthroughWindow;
import valtaro.lib.gui.ChannelCallback;
import valtaro.lib.gui.ChannelWindow;
import valtaro.lib.gui.HelpWindow;
import valtaro.lib.gui.ImageDisplay;
import valtaro.lib.jai_io.EmptyPlanar;
import valtaro.lib.mosaic.DisplacementUtil;
import valtaro.lib.mosaic.metadata.SupplementaryFileHelper;

public class METiled_Display implements PlugIn, ChannelCallback, BleedthroughCallback, ChangeListener {

  /**
   * Default channel names are this prefix plus a zero-based index, such as "Channel0". The
   * callbacks look channels up by these names.
   */
  public static final String _channelBaseName = "Channel";
  RenderedOp _scaleOp, _Img;
  RenderedOp _channels[];
  /**
   * _placeHolders holds the image assigned to each of the red, green and blue slots.
   * _imagesBeforeCommit is the snapshot taken by saveRGBState and is used by preview, revert and
   * commit.
   */
  PlanarImage _placeHolders[], _imagesBeforeCommit[];
  /**
   * Each colour either refers to its slot image, meaning shown, or to _nothing, meaning hidden.
   * selectBand tells them apart by reference comparison.
   */
  PlanarImage _red, _green, _blue, _nothing;
  ParameterBlockJAI _scalePb;
  JScrollPane _scroller;
  JFrame _window;
  JadeDisplay _imgDisplay;
  HelpWindow _callForHelp;
  ChannelWindow _channelWindow;
  BleedthroughWindow _bleedthroughWindow;
  OverlayTiledDisplay _overlay;
  String _lastError;
  float _fScale = (float) 1.0;
  int _numBands;
  int _orig;
  /**
   * _enableOverlay is true only when the displacement files could be read. _overlayOnOff is the
   * overlay's current visibility.
   */
  boolean _overlayOnOff, _enableOverlay;
  /**
   * The target view position in scaled coordinates, set by zoomIn and zoomOut and applied by
   * stateChanged once the view has resized.
   */
  int _oldXPosition, _oldYPosition;
  Dimension _oldSize;
  String _channelNames[];
  DisplacementUtil _dispUtil;



  /**
   * If the dialog is cancelled, a null name or directory skips setup silently. A setup failure is
   * reported through _lastError.
   */
  public void run(String arg) {

    OpenDialog od = new OpenDialog("Select tiled-tif to be opened.", null);
    String szFileName = od.getFileName();
    String szDirectory = od.getDirectory();
    System.out.println(szDirectory + szFileName);

    if (szFileName != null && szDirectory != null) {
      if (!setupDisplayFromFile(szDirectory, szFileName)) {
         IJ.error(this._lastError);
         return;
      }
    }
  }


  public boolean setupDisplayFromFile(String directoryName, String fileName) {

    // setup default display params
    String fullFilePath = directoryName + fileName;
    // The supplementary files are looked up in the image's own directory and feed the displacement
    // data behind the optional overlay.
    File pieceFile = SupplementaryFileHelper.getPieceFile(directoryName, false);
    File ecdFile = SupplementaryFileHelper.getEcdFile(directoryName, false);
    File scoresFile = SupplementaryFileHelper.getScoresFile(directoryName, false);
    JAI jai = JAI.getDefaultInstance();
    // These settings apply to the process-wide default JAI instance, so they also affect every
    // other JAI operation. The tile cache below is 64*1024*1024 = 67,108,864 bytes.
    jai.getTileScheduler().setParallelism(4);
    _dispUtil = new DisplacementUtil();

    _enableOverlay = _dispUtil.readFiles(pieceFile, ecdFile);

    JAI.getDefaultInstance().getTileCache().setMemoryCapacity(64*1024*1024);

    // open image and do batch operations
    _Img = JAI.create("fileload", fullFilePath);
    // The conversion happens before band selection, so every channel, merge and arithmetic preview
    // works on 8-bit data.
    _Img = ImageDisplay.convTo8Bits(_Img, 1);

    // One parameter block is reused for every band, with its bandIndices parameter reset before
    // each create.
    ParameterBlockJAI bSelPb = new ParameterBlockJAI("bandselect");
    bSelPb.addSource(_Img);

    _numBands = _Img.getNumBands();
    if (_numBands > 3) {
      _lastError = "Cannot open a file with more than 3 bands.";
      return false;
    }

    // An empty image with the source's size and tiling. It fills hidden or missing colours, so the
    // band merge always gets three sources.
    _nothing = new EmptyPlanar(_Img.getTileWidth(), _Img.getTileHeight(), _Img.getWidth(), _Img.getHeight());
    _channels = new RenderedOp[_numBands];
    _channelNames = new String[_numBands];
    _placeHolders = new PlanarImage[3]; // always have r, g and b place holders
    // Sized by band count, so the snapshot covers only the slots that hold real channels.
    _imagesBeforeCommit = new RenderedOp[_numBands];
    int i = 0;
    for (i = 0; i < _numBands; i++) {
      bSelPb.setParameter("bandIndices", new int[]{i});
      _channels[i] = JAI.create("bandselect", bSelPb);
      _placeHolders[i] = _channels[i];
      _channelNames[i] = new String(_channelBaseName + i);
    }
    // The loop continues from the index left by the band loop. For a one-band image i is 1, so
    // slots 1 and 2 get _nothing.
    for (; i < 3; i++) {
      _placeHolders[i] = _nothing;
    }
    _red = _placeHolders[0];
    _green = _placeHolders[1];
    _blue = _placeHolders[2];

    // setup the scaling Op.
    _scalePb = new ParameterBlockJAI("scale");
    // Until the first selectBand call, the display shows the whole 8-bit image rather than a merge
    // of the channels.
    _scalePb.setSource(_Img, 0);
    _scalePb.setParameter("xScale", _fScale);
    _scalePb.setParameter("yScale", _fScale);
    _scaleOp = JAI.create("scale", _scalePb);

	_scroller = JadeDisplay.createDisplay(_scaleOp, 800, 600, true);
	_imgDisplay = (JadeDisplay)_scroller.getViewport().getView();

    if (_enableOverlay) {
      double[][][] offsets;
      // The presence of a scores file selects which offset calculation feeds the overlay. The
      // overlay starts hidden and is toggled with the O key.
      if (scoresFile != null && scoresFile.exists()) {
        offsets = _dispUtil.calculateTotalOffsetsSmart(scoresFile);
      }
      else {
        offsets = _dispUtil.calculateTotalOffsetsN();
      }

      _overlayOnOff = false;
	  _overlay = new OverlayTiledDisplay(offsets, 512, 480);
      JadeDisplay jd = (JadeDisplay)_scroller.getViewport().getView();
      jd.addOverlayPainter(_overlay);
      _overlay.setOnOff(_overlayOnOff);
    }

	((JadeDisplay)_scroller.getViewport().getView()).setRepaintPolicy(1);

    // The viewport listener and this size baseline let stateChanged detect when a zoom has
    // actually resized the view.
    _scroller.getViewport().addChangeListener(this);
    _oldSize = _scroller.getViewport().getView().getPreferredSize();

    _window = new javax.swing.JFrame("Tiled display");
    _window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    _window.getContentPane().add(_scroller);
    _window.pack();
    _window.setVisible(true);
    _window.requestFocus();
    _window.addKeyListener(new FrameKeyAct());

    _callForHelp = new HelpWindow(_window);
    _callForHelp.addShortCut("0", "All Channels");
    _callForHelp.addShortCut("1", "Channel 1");
    _callForHelp.addShortCut("2", "Channel 2 (if available)");
    _callForHelp.addShortCut("3", "Channel 3 (if available)");
    _callForHelp.addShortCut("c", "Colors");
    _callForHelp.addShortCut("=", "Zoom in");
    _callForHelp.addShortCut("-", "Zoom out");
    _callForHelp.addShortCut("s", "Save file as normal tiff");
    _callForHelp.addShortCut("b", "Bleedthrough correction");
    _callForHelp.packageUp();

    // The window calls back into channelsChanged. Its initial assignment gives slot k the channel
    // named k, matching the placeholders filled above.
    _channelWindow = new ChannelWindow(_window, _channelNames, this);

    if (_numBands > 0) {
      _channelWindow.setChannel(0, _channelNames[0]);
    }
    if (_numBands > 1) {
      _channelWindow.setChannel(1, _channelNames[1]);
    }
    if (_numBands > 2) {
      _channelWindow.setChannel(2, _channelNames[2]);
    }

    _bleedthroughWindow = new BleedthroughWindow(_window, _channelNames);
    _bleedthroughWindow.setCallback(this);
    _overlayOnOff = false;

    return true;
  }

  /**
   * The limit is checked before doubling. Starting at 1.0 the scale goes 2, 4, 8, 16; at 16 the
   * next call returns false. The position is doubled because view coordinates double with the
   * scale.
   */
  public boolean zoomIn(int x, int y) {
    System.out.println(_fScale);
    if (_fScale > 10.0) return false;
    _fScale *= 2.0;

    _oldXPosition = x * 2;
    _oldYPosition = y * 2;

    if (_enableOverlay) _overlay.setScale(_fScale);
    _scalePb.setParameter("xScale", _fScale);
    _scalePb.setParameter("yScale", _fScale);
    // Updating the parameter block of the existing op makes the display re-render. Repaint is held
    // off until stateChanged sees the new size and restores the position.
    _scaleOp.setParameterBlock(_scalePb);

    _window.setTitle("Tiled Display : " + 100*_fScale + "%");
	_imgDisplay.setIgnoreRepaint(true);
    return true;
  }

  /**
   * Halving stops once the scale is below .01. From 1.0 the seventh call reaches 1/128 =
   * 0.0078125, and the eighth returns false.
   */
  public boolean zoomOut(int x, int y) {
    System.out.println(_fScale);
    if (_fScale < .01) return false;

    _fScale /= 2.0;

    _oldXPosition = x / 2;
    _oldYPosition = y / 2;

    if (_enableOverlay) _overlay.setScale(_fScale);
    _scalePb.setParameter("xScale", _fScale);
    _scalePb.setParameter("yScale", _fScale);
    _scaleOp.setParameterBlock(_scalePb);

    _window.setTitle("Tiled Display : " + 100*_fScale + "%");
	_imgDisplay.setIgnoreRepaint(true);
    return true;
  }

  /**
   * A single-band image has no colour mixing, so it keeps its original source. Band 3 shows every
   * colour that has a real image; bands 0 to 2 toggle one colour.
   */
  public boolean selectBand(int band) {
    if (_numBands == 1) return true;

    if (band == 3) {
      if (_red == _nothing) _red = _placeHolders[0];
      if (_green == _nothing) _green = _placeHolders[1];
      if (_blue == _nothing) _blue = _placeHolders[2];

      _scalePb.setSource(combineRGB(_red, _green, _blue), 0);
    }
    else {

      boolean changed = false;
      // A slot holding _nothing never toggles. For example, pressing 3 on a two-band image leaves
      // the display unchanged.
      if (band == 0 && _placeHolders[0] != _nothing) {
        _red = (_red == _nothing) ? _placeHolders[0] : _nothing;
        changed = true;
      }

      if (band == 1 && _placeHolders[1] != _nothing) {
        _green = (_green == _nothing) ? _placeHolders[1] : _nothing;
        changed = true;
      }

      if (band == 2 && _placeHolders[2] != _nothing) {
        _blue = (_blue == _nothing) ? _placeHolders[2] : _nothing;
        changed = true;
      }
      if (changed) {
        _scalePb.setSource(combineRGB(_red, _green, _blue), 0);
      }
    }
    _scaleOp.setParameterBlock(_scalePb);
    return true;
  }

  /**
   * Each bandmerge here joins two sources. Red and green form a two-band image, and blue is
   * appended, giving bands in red, green, blue order.
   */
  public RenderedOp combineRGB(PlanarImage red, PlanarImage green, PlanarImage blue) {
    ParameterBlock rgbPb = new ParameterBlock();
    rgbPb.addSource(red);
    rgbPb.addSource(green);
    RenderedOp tempOp = JAI.create("bandmerge", rgbPb);
    rgbPb = new ParameterBlock();
    rgbPb.addSource(tempOp);
    rgbPb.addSource(blue);
    return JAI.create("bandmerge", rgbPb);
  }

  /**
   * What gets stored is the displayed scaled op, so the file reflects the current zoom and colour
   * selection. The chooser starts in ImageJ's stored image directory.
   */
  public void saveAsNormalTiff() {
    JFileChooser fc = new JFileChooser(Prefs.getString("dir.image"));
    int ret = fc.showSaveDialog(_window);

    if (ret != JFileChooser.APPROVE_OPTION) return;

    File saveFile = fc.getSelectedFile();

    ParameterBlockJAI fsPb = new ParameterBlockJAI("filestore");
    fsPb.setSource(_scaleOp, 0);
    fsPb.setParameter("filename", saveFile.getAbsolutePath());
    fsPb.setParameter("format", "tiff");
    JAI.create("filestore", fsPb);
  }


  /**
   * The name is matched with equals. The colour is first cleared so that selectBand toggles it
   * back on with the new image. For example, assigning Channel0 to slot 1 sets _green to
   * _channels[0] and rebuilds the merge.
   */
  public void channelsChanged(int channel, String channelName) {
    int ind = 0;
    for (ind = 0; ind < _numBands; ind++) {
      if (_channelNames[ind].equals(channelName)) break;
    }
    switch(channel) {
      case 0:
        _red = _nothing;
        _placeHolders[0] = _channels[ind];
		System.out.println("Red channel changed: " + ind);
        break;
      case 1:
        _green = _nothing;
        _placeHolders[1] = _channels[ind];
		System.out.println("Green channel changed: " + ind);
        break;
      case 2:
        _blue = _nothing;
        _placeHolders[2] = _channels[ind];
		System.out.println("Blue channel changed: " + ind);
        break;
      default:
        break;
    }

    selectBand(channel);
  }

  /**
   * The names are compared by reference, so callers must pass the same String objects held in
   * _channelNames. The result is the first-band mean ratio in percent: means of 50 and 200 give
   * 25.0.
   */
  public double requestRatio(String channel1, String channel2) {
    RenderedOp ro2 = null;
    RenderedOp ro1 = null;
    int ind = 0;
    for (ind = 0; ind < _numBands; ind++) {
      if (channel1 == _channelNames[ind]) {
        break;
      }
    }
    ro1 = _channels[ind];
    for (ind = 0; ind < _numBands; ind++) {
      if (channel2 == _channelNames[ind]) {
        break;
      }
    }
    ro2 = _channels[ind];

    ParameterBlockJAI pb = new ParameterBlockJAI("mean");
    pb.setSource(ro1, 0);
    RenderedOp results = JAI.create("mean", pb);
    double[] mean1 = (double[])results.getProperty("mean");
    pb.setSource(ro2, 0);
    results = JAI.create("mean", pb);
    double[] mean2 = (double[])results.getProperty("mean");
    return (mean1[0]/mean2[0])*100;
  }

  /**
   * The preview is channel1 minus ratio times channel2. For a pixel with channel1 100, channel2 80
   * and ratio 0.25, the preview is 100 - 20 = 80. The names are again matched by reference.
   */
  public void previewChanges(String channel1, String channel2, double ratio) {
    RenderedOp tempOp;
    System.out.println("ratio: " + ratio);
    int ind2 = 0, ind3;
    int ind1 = 0;
    for (ind1 = 0; ind1 < _numBands; ind1++) {
      if (_channelNames[ind1] == channel1) {
        break;
      }
    }
    for (ind2 = 0; ind2 < _numBands; ind2++) {
      if (_channelNames[ind2] == channel2) {
        break;
      }
    }
    ParameterBlockJAI pb = new ParameterBlockJAI("multiplyconst");
    pb.setSource(_channels[ind2], 0);
    pb.setParameter("constants", new double[]{ratio});
    tempOp = JAI.create("multiplyconst", pb);

    pb = new ParameterBlockJAI("subtract");
    pb.setSource(_channels[ind1], 0);
    pb.setSource(tempOp, 1);
    tempOp = JAI.create("subtract", pb);
    // The result goes into the colour slot whose snapshot holds channel1, so saveRGBState must
    // have run first.
    for (ind3 = 0; ind3 < _numBands; ind3++) {
      if (_imagesBeforeCommit[ind3] == _channels[ind1]) {
        _placeHolders[ind3] = tempOp;
		break;
      }
    }
    // Clearing the matched colour makes the following selectBand toggle it back on, showing the
    // preview.
    if (ind3 == 0) {
      _red = _nothing;
    }
    if (ind3 == 2) {
      _blue = _nothing;
    }
    if (ind3 == 1) {
      _green = _nothing;
    }

    selectBand(ind3);
  }

  /**
   * Only the first _numBands slots are copied; the slots beyond them hold _nothing and never
   * change.
   */
  public void saveRGBState() {
    for (int i = 0; i < _numBands; i++) {
      _imagesBeforeCommit[i] = _placeHolders[i];
    }
  }

  public void revertRGBState() {
    for (int i = 0; i < _numBands; i++) {
      _placeHolders[i] = _imagesBeforeCommit[i];
    }
    // The colours still show the preview, so selectBand refills each from its restored slot.
    _red = _green = _blue = _nothing;
    selectBand(3);
  }

  /**
   * For each slot whose image differs from its snapshot, the channel that was snapshotted is
   * replaced by the preview op. Later name lookups then return the corrected channel.
   */
  public void commitChanges() {
    for (int i = 0; i < _numBands; i++) {
      if (_placeHolders[i] != _imagesBeforeCommit[i]) {
        for (int j = 0; j < _numBands; j++) {
          if (_channels[j] == (RenderedOp) _imagesBeforeCommit[i]) {
            _channels[j] = (RenderedOp) _placeHolders[i];
          }
        }
      }
    }
  }

  /**
   * Viewport changes include plain scrolling, so the method acts only when the view's preferred
   * size has changed, which happens after a zoom.
   */
  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == _scroller.getViewport() && !_oldSize.equals(_scroller.getViewport().getView().getPreferredSize())) {
      _scroller.getViewport().getView().invalidate();
      _scroller.getViewport().setViewPosition(new Point(_oldXPosition, _oldYPosition));
      _oldSize = _scroller.getViewport().getView().getPreferredSize();
	  // Repaint is re-enabled on a later event-queue pass, so the redraw happens after the new
	  // position is in place.
	  SwingUtilities.invokeLater(
		new Runnable() {
		  public void run() {
		    _imgDisplay.setIgnoreRepaint(false);
		    _scroller.getViewport().getView().repaint();
		  }
		}
	);
    }
  }


  // inner classes of types of actions available from mouse/ keyboard input

  public class FrameKeyAct extends KeyAdapter {

    public void keyPressed(KeyEvent e) {
      System.out.println("Key pressed" + e);
      Rectangle rect;
      int posX, posY;
      switch(e.getKeyCode()) {
        case KeyEvent.VK_1:
          selectBand(0);
          break;
        case KeyEvent.VK_2:
          selectBand(1);
          break;
        case KeyEvent.VK_3:
          selectBand(2);
          break;
        case KeyEvent.VK_0:
          selectBand(3);
          break;
        case KeyEvent.VK_EQUALS:
        case KeyEvent.VK_ADD:
          rect = _scroller.getViewport().getViewRect();
          // These offsets keep the view centred after zoomIn doubles them. With x 100 and width
          // 800, posX is 300 and the target is 600. The old centre 500 becomes 1000, which is the
          // middle of 600 to 1400.
          posX = rect.x + rect.width / 4;
          posY = rect.y + rect.height / 4;
          zoomIn(posX, posY);
          break;
        case KeyEvent.VK_MINUS:
          rect = _scroller.getViewport().getViewRect();
          // These offsets keep the centre after zoomOut halves them. With x 1000 and width 800,
          // posX is 600 and the target is 300. The old centre 1400 becomes 700, which is the
          // middle of 300 to 1100. The values can be negative near the left or top edge.
          posX = rect.x - rect.width / 2;
          posY = rect.y - rect.height / 2;
          zoomOut(posX, posY);
          break;
        case KeyEvent.VK_C:
          _channelWindow.display(true);
          break;
        case KeyEvent.VK_S:
          System.out.println("saving image");
          saveAsNormalTiff();
          break;
        case KeyEvent.VK_B:
          _bleedthroughWindow.display(true);
          break;
		case KeyEvent.VK_H:
		case KeyEvent.VK_F1:
		  System.out.println("h pressed");
		  _callForHelp.setVisible(true);
		  break;
		case KeyEvent.VK_F5:
		{
		  JadeDisplay jd = (JadeDisplay)_scroller.getViewport().getView();
		  jd.repaint();
		} 
		  break;
		case KeyEvent.VK_O:
          // The overlay exists only when the displacement files were read, so the key does nothing
          // otherwise.
          if (_enableOverlay) {
		    JadeDisplay jd = (JadeDisplay)_scroller.getViewport().getView();
            _overlayOnOff = !_overlayOnOff;
            _overlay.setOnOff(_overlayOnOff);
		    jd.repaint();
          }
          break;
      }
    }
  }

  public class MouseAct extends MouseAdapter {

    /**
     * Only prints the click position in component coordinates.
     */
    public void mouseClicked(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
	  System.out.println("(" + x + ", " + y + ")");
    }
  }
}
