package valtaro.jai_mosaic;

import static org.junit.Assert.assertEquals;

import ij.Macro;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.jai_io.PGMImageReaderTest;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;

/**
 * The helpers below close windows after each test and feed dialog answers, so every test runs
 * against an empty screen.
 */
public class MEManual_Align_RTS2000Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	/** A stack of two blank tiles in Montage0/chan1, laid out nx by ny by Piece File Generation. */
	private File twoTiles(File montage, int nx, int ny) throws Exception {
		File chan = new File(montage, "chan1");
		chan.mkdir();
		Piece_File_Generation pieces = new Piece_File_Generation();
		pieces.setValues(nx, ny, 16, 12, 25);
		pieces.calcAndOutput(montage.getPath() + File.separator);
		// Two blank 16 x 12 frames, one per tile, matching the tile size given to Piece File
		// Generation above.
		return PGMImageReaderTest.writeSequence(new File(chan, "a_t-0001_z-zproj[-].pgm"),
				new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY), new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY));
	}

	/** Opens the stack in the alignment window, presses the Up button and saves the displacements. */
	private static void pressUpAndSave(File stack) throws Exception {
		// The window, and its OpenDialog, are built on the event thread: the options go to that thread.
		String[] name = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// Records the event thread's name so that it can be put back once the options have
			// been used.
			name[0] = Thread.currentThread().getName();
			TestSupport.macro("select=[" + stack + "]");
		});
		new MEManual_Align_RTS2000().run("");
		// Queued after the window's construction, so it runs once the window is up.
		SwingUtilities.invokeAndWait(() -> {
			// Clears the options and restores the thread name before the clicks, so the save runs
			// with no macro options.
			Macro.setOptions(null);
			Thread.currentThread().setName(name[0]);
			for (Window w : Window.getWindows())
				if (w instanceof MEManual_Align_RTS2000.AlignmentWindow && w.isShowing()) {
					MEManual_Align_RTS2000.AlignmentWindow aw = (MEManual_Align_RTS2000.AlignmentWindow) w;
					aw._upArrow.doClick();
					((JMenuItem) aw.imgPnl.popup.getComponent(0)).doClick();
				}
		});
	}

	@Test
	public void upButtonMovesTheTileAndSaveRewritesEcdAndMarksTheEdgeInScores() throws Exception {
		File montage = tmp.newFolder("Montage0");
		File stack = twoTiles(montage, 2, 1);
		// A 2 x 1 grid has one X edge and no Y edges; that edge starts with score 5.
		Files.write(new File(montage, "scores.txt").toPath(), "2 1\n5\n".getBytes());
		pressUpAndSave(stack);

		// The Up button moves the tile up the screen, +1 in the stage y of the edge, and marks the edge
		// as set by hand.
		List<String> ecd = Files.readAllLines(new File(montage, "edgeout.ecd").toPath());
		assertEquals(List.of("1 0", "0.000 1.000"), ecd);
		List<String> scores = Files.readAllLines(new File(montage, "scores.txt").toPath());
		// Saving replaces the edge's score of 5 with Integer.MAX_VALUE.
		assertEquals(List.of("2 1", "" + Integer.MAX_VALUE), scores);
	}

	@Test
	public void singleColumnOpensOnItsYEdge() throws Exception {
		File montage = tmp.newFolder("Montage0");
		// No scores.txt is written here, so only edgeout.ecd is checked.
		pressUpAndSave(twoTiles(montage, 1, 2));

		// The window is up on the Y edge, which the Up button moves +1 in stage y.
		assertEquals(List.of("0 1", "0.000 1.000"), Files.readAllLines(new File(montage, "edgeout.ecd").toPath()));
	}
}
