/*
 * Drives the tiled display viewer on a combined TIFF chosen through a macro option. The first test
 * checks the window, its display size and the key commands for saving the view, the bleed-through
 * preview, the channel window and help. The second checks that a 16-bit image is stretched over
 * the full 8-bit range. Keys reach the viewer by calling its window's key listeners on the event
 * thread, and the shown pixels are read from the viewer's _scaleOp.
 */
package valtaro.jai_mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;

public class METiled_DisplayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	/** Presses the key in the viewer window, on the event thread. */
	private static void press(METiled_Display viewer, int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Each listener is called directly rather than by posting the event, so the press is
			// handled before invokeAndWait returns.
			for (KeyListener l : viewer._window.getKeyListeners())
				l.keyPressed(new KeyEvent(viewer._window, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		});
	}

	@Test
	public void showsACombinedTiffAtItsSizeAndSavesTheView() throws Exception {
		File chan = tmp.newFolder("Montage0", "chan1");
		ColorProcessor ip = new ColorProcessor(40, 30);
		// Red is 5 i wrapped to a byte, green 90 and blue 30, so pixel 20 is 100, 90, 30.
		for (int i = 0; i < 1200; i++)
			ip.set(i % 40, i / 40, ((i * 5) & 0xff) << 16 | 90 << 8 | 30);
		File combined = new File(chan, "a_t-0001_z-zproj[-]_Combined.tif");
		IJ.saveAsTiff(new ImagePlus("", ip), combined.getPath());
		Piece_File_Generation pieces = new Piece_File_Generation();
		// Two pieces of 20 x 30 with no overlap cover the 40 x 30 image; they are written to
		// Montage0, the parent of chan1.
		pieces.setValues(2, 1, 20, 30, 0);
		pieces.calcAndOutput(chan.getParent() + File.separator);

		TestSupport.macro("select=[" + combined + "]");
		METiled_Display viewer = new METiled_Display();
		viewer.run("");
		assertEquals("Tiled display", viewer._window.getTitle());
		assertTrue(viewer._window.isShowing());
		assertEquals(new Dimension(40, 30), viewer._imgDisplay.getPreferredSize());

		File saved = new File(tmp.getRoot(), "view.tif");
		TestSupport.answerDialogs(TestSupport.choose(saved));
		// S opens a chooser, answered with view.tif; band 0 of the saved image must equal the red
		// values written above.
		press(viewer, KeyEvent.VK_S);
		Raster view = ImageIO.read(saved).getRaster();
		assertEquals(40, view.getWidth());
		for (int i = 0; i < 1200; i++)
			assertEquals((i * 5) & 0xff, view.getSample(i % 40, i / 40, 0));

		// Half of green taken from red, previewed, then the window closed without Apply.
		press(viewer, KeyEvent.VK_B);
		SwingUtilities.invokeAndWait(() -> {
			TestSupport.find(viewer._bleedthroughWindow.getContentPane(), JSpinner.class).setValue(50);
			for (Component c : viewer._bleedthroughWindow.getContentPane().getComponents())
				if (c instanceof JButton && ((JButton) c).getText().equals("Preview"))
					((JButton) c).doClick();
		});
		// Pixel (20, 0) has red 100 and green 90, so taking half of green from red gives 100 - 45
		// = 55.
		assertEquals(100 - 90 / 2, viewer._scaleOp.getData().getSample(20, 0, 0));
		SwingUtilities.invokeAndWait(() -> viewer._bleedthroughWindow.dispatchEvent(new WindowEvent(viewer._bleedthroughWindow, WindowEvent.WINDOW_CLOSING)));
		// Closing the window without Apply must bring back the unchanged red values.
		Raster shown = viewer._scaleOp.getData();
		for (int i = 0; i < 1200; i++)
			assertEquals((i * 5) & 0xff, shown.getSample(i % 40, i / 40, 0));

		// C and H open the channel window and the help window; their visibility is checked on the
		// event thread.
		press(viewer, KeyEvent.VK_C);
		press(viewer, KeyEvent.VK_H);
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(viewer._channelWindow.isShowing());
			assertTrue(viewer._callForHelp.isShowing());
		});
	}

	@Test
	public void stretchesA16BitTiffFromItsMinimumToItsMaximum() throws Exception {
		File combined = new File(tmp.newFolder("Montage0", "chan1"), "a_t-0001_z-zproj[-]_Combined.tif");
		IJ.saveAsTiff(new ImagePlus("", new ShortProcessor(3, 1, new short[] { 1000, 1100, 1200 }, null)), combined.getPath());
		TestSupport.macro("select=[" + combined + "]");
		METiled_Display viewer = new METiled_Display();
		viewer.run("");

		Raster shown = viewer._scaleOp.getData();
		// 1000 to 1200 maps linearly onto 0 to 255, so 1100 gives 100 / 200 * 255 = 127.5, shown
		// as 128.
		assertEquals(0, shown.getSample(0, 0, 0));
		assertEquals(128, shown.getSample(1, 0, 0));
		assertEquals(255, shown.getSample(2, 0, 0));
	}
}
