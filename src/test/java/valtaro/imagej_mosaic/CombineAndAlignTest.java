package valtaro.imagej_mosaic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;

/**
 * 2 x 2 tiles of 64 x 64 cut from one textured picture; Coordinate.txt puts them 32 apart (50 %
 * overlap), but the right column is cut 3 pixels further right and the lower row 2 further down.
 */
public class CombineAndAlignTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ByteProcessor picture;
	private File stack;

	@Before
	public void writeTiles() throws Exception {
		// A fixed seed keeps the picture, and with it the expected displacements, the same on
		// every run.
		Random random = new Random(7);
		picture = new ByteProcessor(100, 100);
		picture.setValue(40);
		picture.fill();
		for (int i = 0; i < 200; i++) {
			picture.setValue(60 + random.nextInt(190));
			int r = 3 + random.nextInt(4);
			picture.fillOval(random.nextInt(100) - r, random.nextInt(100) - r, 2 * r, 2 * r);
		}
		ImageStack tiles = new ImageStack(64, 64);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 2; x++) {
				// The right column is cut at 35 = 32 + 3 and the lower row at 34 = 32 + 2, so the
				// true mosaic spans 99 x 98.
				picture.setRoi(35 * x, 34 * y, 64, 64);
				tiles.addSlice(picture.crop());
			}
		File montage = tmp.newFolder("Montage0"), chan = new File(montage, "chan1");
		chan.mkdir();
		stack = new File(chan, "s_t-0000_z-zproj[-].tif");
		IJ.saveAsTiff(new ImagePlus("tiles", tiles), stack.getPath());
		Piece_File_Generation pfg = new Piece_File_Generation();
		// 2 x 2 tiles of 64 x 64 with 50 % overlap puts the tiles 32 apart in Coordinate.txt.
		pfg.setValues(2, 2, 64, 64, 50);
		pfg.calcAndOutput(montage.getPath() + File.separator);
	}

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	private List<String> ecd() throws Exception {
		// The ecd lies in the montage folder, two levels above the stack.
		return Files.readAllLines(new File(stack.getParentFile().getParentFile(), "edgeout.ecd").toPath());
	}

	/**
	 * Without alignment tile (x, y) of the stack lies at (32 x + shift y, 32 y), shift being how far
	 * the lower row lies right of the upper: its outer corner shows.
	 */
	private static void assertPlaced(File stack, ImageProcessor combined, int shift) {
		ImageStack tiles = new ImagePlus(stack.getPath()).getStack();
		// 32 + 64 = 96, with the shifted row adding its shift.
		assertEquals(96 + shift, combined.getWidth());
		assertEquals(96, combined.getHeight());
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 2; x++)
				assertEquals(tiles.getProcessor(1 + x + 2 * y).get(63 * x, 63 * y), combined.get(95 * x + shift * y, 95 * y));
	}

	@Test
	public void combinePlacesTilesByCoordinatesAndAutoAlignsThemByTheirContent() throws Exception {
		// With both questions answered No, the tiles stay where Coordinate.txt and the ecd put
		// them.
		TestSupport.answerDialogs(TestSupport.press("No"), TestSupport.press("No"));
		TestSupport.macro("select=[" + stack + "]");
		new Combine_RTS2000().run("");
		assertPlaced(stack, WindowManager.getImage("Combined").getProcessor(), 0);
		// Closing the windows lets the next lookup of "Combined" find only the next run's image.
		WindowManager.closeAllWindows();

		// Yes, Yes, No makes the run auto-align and save both the ecd and scores.txt.
		TestSupport.answerDialogs(TestSupport.press("Yes"), TestSupport.press("Yes"), TestSupport.press("No"));
		new Combine_RTS2000().run("");
		ImageProcessor combined = WindowManager.getImage("Combined").getProcessor();
		// The picture is cropped at the true extent of 35 + 64 by 34 + 64 pixels.
		picture.setRoi(0, 0, 99, 98);
		assertArrayEquals((byte[]) picture.crop().getPixels(), (byte[]) combined.getPixels());
		// X edges (lower row first), then Y edges.
		assertEquals(List.of("2 2", "3.000 0.000", "3.000 0.000", "0.000 2.000", "0.000 2.000"), ecd());
		assertTrue(new File(stack.getParentFile().getParentFile(), "scores.txt").exists());
		WindowManager.closeAllWindows();

		// Now scores.txt steers the saved displacements.
		TestSupport.answerDialogs(TestSupport.press("No"), TestSupport.press("No"));
		new Combine_RTS2000().run("");
		// The picture's ROI is still the 99 x 98 one set above.
		assertArrayEquals((byte[]) picture.crop().getPixels(), (byte[]) WindowManager.getImage("Combined").getProcessor().getPixels());
	}

	/**
	 * Two tiles side by side, placed by Piece File Generation with this overlap; returns the ecd
	 * and the scores that Combine saves after auto-alignment.
	 */
	private List<String> autoAlignPair(String name, ImageStack tiles, int overlap) throws Exception {
		File montage = tmp.newFolder(name), chan = new File(montage, "chan1");
		chan.mkdir();
		File pair = new File(chan, "s_t-0000_z-zproj[-].tif");
		IJ.saveAsTiff(new ImagePlus(name, tiles), pair.getPath());
		Piece_File_Generation pfg = new Piece_File_Generation();
		pfg.setValues(2, 1, tiles.getWidth(), tiles.getHeight(), overlap);
		pfg.calcAndOutput(montage.getPath() + File.separator);
		TestSupport.answerDialogs(TestSupport.press("Yes"), TestSupport.press("Yes"), TestSupport.press("No"));
		TestSupport.macro("select=[" + pair + "]");
		new Combine_RTS2000().run("");
		List<String> saved = new ArrayList<>(Files.readAllLines(new File(montage, "edgeout.ecd").toPath()));
		saved.addAll(Files.readAllLines(new File(montage, "scores.txt").toPath()));
		return saved;
	}

	@Test
	public void autoAlignFindsTheTrueEdgeAndTakesEachInterestPointOnce() throws Exception {
		// 128 x 112 tiles 96 apart; the second lies 2 pixels right of and 3 below where it should.
		ImageStack tiles = new ImageStack(128, 112);
		// 25 % of 128 is 32, so the tiles are 96 apart; cuts at 98 and 2 - (-1) put the second 2
		// right and 3 down. The ecd keeps y negated, which gives "2.000 -3.000".
		tiles.addSlice(TestSupport.picture(0, -1, 128, 112));
		tiles.addSlice(TestSupport.picture(98, 2, 128, 112));
		assertEquals("2.000 -3.000", autoAlignPair("picture", tiles, 25).get(1));
		WindowManager.closeAllWindows();

		// One spot, where tiles 1024 wide give a gradient image of 512-pixel tiles: one interest
		// point. The right tile is cut 3 pixels further right than Coordinate.txt says.
		ByteProcessor spot = new ByteProcessor(1283, 64);
		spot.setValue(220);
		// The spot at x 765 to 771 lies in both tiles, at x 506 in the second.
		spot.fillOval(765, 30, 7, 7);
		tiles = new ImageStack(1024, 64);
		for (int x = 0; x < 2; x++) {
			spot.setRoi(x * 259, 0, 1024, 64);
			tiles.addSlice(spot.crop());
		}
		// The ecd's two lines come first, followed by the lines of scores.txt.
		assertEquals(List.of("1 0", "3.000 0.000", "2 1", "1"), autoAlignPair("spot", tiles, 75));
	}

	@Test
	public void combineKeepsEveryTileWhereTheEcdAloneShiftsARowLeft() throws Exception {
		// The upper tiles lie 2 pixels left of the lower ones, as two "left" presses on each Y edge save.
		Files.write(new File(stack.getParentFile().getParentFile(), "edgeout.ecd").toPath(),
				List.of("2 2", "0.000 0.000", "0.000 0.000", "-2.000 0.000", "-2.000 0.000"));
		TestSupport.answerDialogs(TestSupport.press("No"), TestSupport.press("No"));
		TestSupport.macro("select=[" + stack + "]");
		new Combine_RTS2000().run("");
		assertPlaced(stack, WindowManager.getImage("Combined").getProcessor(), 2);
	}

	@Test
	public void combineAllSavesAMosaicBesideEachStackAndLeavesTheOtherTiffs() throws Exception {
		// Inverting tile 4 gives this stack a mosaic that differs from the first one's.
		File other = new File(stack.getParentFile(), "s_t-0000_z-0000[-].tif");
		ImagePlus inverted = new ImagePlus(stack.getPath());
		inverted.getStack().getProcessor(4).invert();
		IJ.saveAsTiff(inverted, other.getPath());
		for (String name : new String[] { "bright.tif", "dark.tif" })
			IJ.saveAsTiff(new ImagePlus(name, new ByteProcessor(64, 64)), new File(stack.getParentFile(), name).getPath());
		// The second run finds the first run's mosaics beside the stacks.
		for (int run = 0; run < 2; run++) {
			TestSupport.answerDialogs(TestSupport.press("No"));
			TestSupport.macro("select=[" + other + "]");
			new Combine_All_RTS2000().run("");
		}

		for (File f : new File[] { stack, other })
			assertPlaced(f, new ImagePlus(new File(f.getParent(), "-" + f.getName().replace(".tif", "C.tif")).getPath()).getProcessor(), 0);
		// 6 files: the two stacks, bright.tif, dark.tif and the two mosaics. The second run added
		// no mosaics of mosaics.
		assertEquals(6, stack.getParentFile().list().length);
	}

	@Test
	public void combineAllSkipsATiffWithoutASlicePerTile() throws Exception {
		// This file holds one slice for the four tiles.
		IJ.saveAsTiff(new ImagePlus("one", new ByteProcessor(64, 64)), new File(stack.getParentFile(), "one[-].tif").getPath());
		// This file holds a TIFF header of only three bytes.
		Files.write(new File(stack.getParentFile(), "cut[-].tif").toPath(), new byte[] { 'I', 'I', 42 });
		TestSupport.answerDialogs(TestSupport.press("No"));
		TestSupport.macro("select=[" + stack + "]");
		new Combine_All_RTS2000().run("");
		assertPlaced(stack, new ImagePlus(new File(stack.getParent(), "-s_t-0000_z-zproj[-]C.tif").getPath()).getProcessor(), 0);
		// The stack, the two skipped files and the one mosaic.
		assertEquals(4, stack.getParentFile().list().length);
	}

	@Test
	public void manualAlignSavesTheNudgedEdge() throws Exception {
		TestSupport.macro("select=[" + stack + "]");
		new Manual_Align_RTS2000().run("");
		// run returns while the alignment window stays open, so the window is found among the
		// showing ones.
		Manual_Align_RTS2000.AlignmentWindow window = null;
		for (Window w : Window.getWindows())
			if (w instanceof Manual_Align_RTS2000.AlignmentWindow && w.isShowing())
				window = (Manual_Align_RTS2000.AlignmentWindow) w;
		Container pane = window.getContentPane();
		// The toolbar and the popup menu are driven on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			// X edge 1 joins the upper tiles; the right arrow moves the right one by a pixel.
			for (Component c : TestSupport.find(pane, JToolBar.class).getComponents())
				if (c instanceof JButton && ((JButton) c).getActionListeners()[0] instanceof Manual_Align_RTS2000.AlignmentWindow.rightArrowAct)
					((JButton) c).doClick();
			JPopupMenu popup = TestSupport.find(pane, Manual_Align_RTS2000.AlignmentWindow.ImagePanel.class).popup;
			((JMenuItem) popup.getComponent(0)).doClick();
		});
		// The ecd lists the lower row's X edge first.
		assertEquals(List.of("2 2", "0.000 0.000", "1.000 0.000", "0.000 0.000", "0.000 0.000"), ecd());
	}

	@Test
	public void manualAlignOpensASingleColumnOnItsYEdge() throws Exception {
		ImageStack tiles = new ImageStack(64, 64);
		for (int y = 0; y < 2; y++) {
			picture.setRoi(0, 32 * y, 64, 64);
			tiles.addSlice(picture.crop());
		}
		// The stage drifted a pixel left down the column.
		File column = tmp.newFolder("column");
		// The upper tile lies at x = 1 and the lower at x = 0. The ecd's "0 1" holds a single Y
		// edge and no X edge.
		Files.write(new File(column, "Coordinate.txt").toPath(), List.of("1 32 0", "0 0 0"));
		Files.write(new File(column, "edgeout.ecd").toPath(), List.of("0 1", "0.000 0.000"));
		File pair = new File(column, "s_t-0000_z-zproj[-].tif");
		IJ.saveAsTiff(new ImagePlus("column", tiles), pair.getPath());
		TestSupport.macro("select=[" + pair + "]");
		new Manual_Align_RTS2000().run("");
		for (Window w : Window.getWindows())
			if (w instanceof Manual_Align_RTS2000.AlignmentWindow && w.isShowing())
				SwingUtilities.invokeAndWait(() -> {
					Container pane = ((Manual_Align_RTS2000.AlignmentWindow) w).getContentPane();
					for (Component c : TestSupport.find(pane, JToolBar.class).getComponents())
						if (c instanceof JButton && ((JButton) c).getActionListeners()[0] instanceof Manual_Align_RTS2000.AlignmentWindow.upArrowAct)
							((JButton) c).doClick();
					((JMenuItem) TestSupport.find(pane, Manual_Align_RTS2000.AlignmentWindow.ImagePanel.class).popup.getComponent(0)).doClick();
				});
		// One press of the up arrow gives a y displacement of 1.
		assertEquals(List.of("0 1", "0.000 1.000"), Files.readAllLines(new File(column, "edgeout.ecd").toPath()));
	}
}
