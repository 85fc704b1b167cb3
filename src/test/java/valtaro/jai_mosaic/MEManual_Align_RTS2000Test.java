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

public class MEManual_Align_RTS2000Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	@Test
	public void upButtonMovesTheTileAndSaveRewritesEcdAndMarksTheEdgeInScores() throws Exception {
		File montage = tmp.newFolder("Montage0");
		File chan = new File(montage, "chan1");
		chan.mkdir();
		Piece_File_Generation pieces = new Piece_File_Generation();
		pieces.setValues(2, 1, 16, 12, 25);
		pieces.calcAndOutput(montage.getPath() + File.separator);
		Files.write(new File(montage, "scores.txt").toPath(), "2 1\n5\n".getBytes());
		File stack = PGMImageReaderTest.writeSequence(new File(chan, "a_t-0001_z-zproj[-].pgm"),
				new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY), new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY));

		// The window, and its OpenDialog, are built on the event thread: the options go to that thread.
		String[] name = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			name[0] = Thread.currentThread().getName();
			TestSupport.macro("select=[" + stack + "]");
		});
		new MEManual_Align_RTS2000().run("");
		// Queued after the window's construction, so it runs once the window is up.
		SwingUtilities.invokeAndWait(() -> {
			Macro.setOptions(null);
			Thread.currentThread().setName(name[0]);
			for (Window w : Window.getWindows())
				if (w instanceof MEManual_Align_RTS2000.AlignmentWindow && w.isShowing()) {
					MEManual_Align_RTS2000.AlignmentWindow aw = (MEManual_Align_RTS2000.AlignmentWindow) w;
					aw._upArrow.doClick();
					((JMenuItem) aw.imgPnl.popup.getComponent(0)).doClick();
				}
		});

		// The Up button moves the tile up the screen, +1 in the stage y of the edge, and marks the edge
		// as set by hand.
		List<String> ecd = Files.readAllLines(new File(montage, "edgeout.ecd").toPath());
		assertEquals(List.of("1 0", "0.000 1.000"), ecd);
		List<String> scores = Files.readAllLines(new File(montage, "scores.txt").toPath());
		assertEquals(List.of("2 1", "" + Integer.MAX_VALUE), scores);
	}

	@Test
	public void singleColumnOpensOnItsYEdge() throws Exception {
		File montage = tmp.newFolder("Montage0");
		File chan = new File(montage, "chan1");
		chan.mkdir();
		// One column of two tiles, at stage x positions that differ by half a pixel, as a stage gives them
		Files.write(new File(montage, "Coordinate.txt").toPath(), "0.5 9 0\n0 0 0\n".getBytes());
		Files.write(new File(montage, "edgeout.ecd").toPath(), "0 1\n0.000 0.000\n".getBytes());
		File stack = PGMImageReaderTest.writeSequence(new File(chan, "a_t-0001_z-zproj[-].pgm"),
				new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY), new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY));

		String[] name = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			name[0] = Thread.currentThread().getName();
			TestSupport.macro("select=[" + stack + "]");
		});
		new MEManual_Align_RTS2000().run("");
		SwingUtilities.invokeAndWait(() -> {
			Macro.setOptions(null);
			Thread.currentThread().setName(name[0]);
			for (Window w : Window.getWindows())
				if (w instanceof MEManual_Align_RTS2000.AlignmentWindow && w.isShowing()) {
					MEManual_Align_RTS2000.AlignmentWindow aw = (MEManual_Align_RTS2000.AlignmentWindow) w;
					aw._upArrow.doClick();
					((JMenuItem) aw.imgPnl.popup.getComponent(0)).doClick();
				}
		});

		// The window is up on the Y edge, which the Up button moves +1 in stage y.
		assertEquals(List.of("0 1", "0.000 1.000"), Files.readAllLines(new File(montage, "edgeout.ecd").toPath()));
	}
}
