/*
 * Checks that the normalize plugin, run on a montage folder with two channels, writes each
 * channel's min and avg projection images and a normalized copy of every stack. Flat 6x4 frames
 * are written for one projected stack and two per-slice stacks per channel. A scripted dialog
 * turns on every enabled option. The test then reads back min.tif, avg.tif and each normalized PGM
 * stack.
 */
package valtaro.jai_mosaic;

import static org.junit.Assert.assertEquals;
import static valtaro.lib.util.MosaicFileUtilities.formatZFilePath;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.gui.NormalizePnl;
import valtaro.lib.jai_io.PGMImageReader;
import valtaro.lib.jai_io.PGMImageReaderSpi;
import valtaro.lib.jai_io.PGMImageReaderTest;
import valtaro.lib.util.MosaicFileUtilities;

public class MENormalize_Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	/** Writes a stack of flat 6x4 frames, frame i holding first + 10*i. */
	private static void stack(String path, int first) throws Exception {
		BufferedImage[] frames = new BufferedImage[4];
		for (int i = 0; i < 4; i++) {
			frames[i] = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY);
			// Every pixel of frame i gets the same value, so any sample index stands for the whole
			// frame.
			frames[i].getRaster().setPixels(0, 0, 6, 4, flat(first + 10 * i));
		}
		PGMImageReaderTest.writeSequence(new File(path), frames);
	}

	private static int[] flat(int v) {
		int[] px = new int[24];
		java.util.Arrays.fill(px, v);
		return px;
	}

	@Test
	public void normalizesEveryStackOfEveryChannelWithThatChannelsAvgAndMin() throws Exception {
		String dir = tmp.getRoot().getPath();
		File montage = new File(dir, "b/Montage0");
		// Channel c's projected stack holds min, min+10, min+20, min+30: min projection min, average
		// min+15; flat images stay flat through the smoothing, so each result is value - min.
		for (int c = 0; c < 2; c++) {
			new File(montage, "chan" + (c + 1)).mkdirs();
			stack(formatZFilePath(dir, "b", 0, c, 0), 10 + 40 * c);
			// Per-slice stacks start 3 or 6 above their channel's minimum (13 and 16, or 53 and
			// 56), so after subtracting it their frames read 3, 13, 23, 33 and 6, 16, 26, 36.
			for (int z = 0; z < 2; z++)
				stack(formatZFilePath(dir, "b", 0, c, 0, z), 13 + 3 * z + 40 * c);
		}
		// The dialogs are answered in the order they open: the chooser gets the montage folder,
		// and the option pane is filled and confirmed.
		TestSupport.answerDialogs(TestSupport.choose(montage), pane -> {
			for (Component c : TestSupport.find((Container) pane, NormalizePnl.class).getComponents()) {
				if (c instanceof JCheckBox)
					((JCheckBox) c).setSelected(c.isEnabled());
				// Each combo is given both items in turn. A non-editable JComboBox ignores an item
				// it does not list, so one offering "min projection" ends on it, and one offering
				// only "avg projection" keeps that.
				if (c instanceof JComboBox) {
					((JComboBox<?>) c).setSelectedItem("avg projection");
					((JComboBox<?>) c).setSelectedItem("min projection");
				}
			}
			((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
		});
		new MENormalize_().run("");

		for (int c = 0; c < 2; c++) {
			File chan = new File(montage, "chan" + (c + 1));
			assertEquals(10 + 40 * c, ImageIO.read(new File(chan, "min.tif")).getRaster().getSample(2, 1, 0));
			// The average of 10, 20, 30 and 40 is 25, and the second channel adds 40 to each
			// value.
			assertEquals(25 + 40 * c, ImageIO.read(new File(chan, "avg.tif")).getRaster().getSample(2, 1, 0));
			int[] firsts = { 0, 3, 6 };
			String[] stacks = { formatZFilePath(dir, "b", 0, c, 0), formatZFilePath(dir, "b", 0, c, 0, 0),
					formatZFilePath(dir, "b", 0, c, 0, 1) };
			for (int s = 0; s < 3; s++) {
				PGMImageReader reader = new PGMImageReader(new PGMImageReaderSpi());
				// Each stack's normalized counterpart is found through getNormalizedFilename on
				// the stack's path; index 7 of a flat frame is as good as any other.
				reader.setInput(new RandomAccessFile(MosaicFileUtilities.getNormalizedFilename(new File(stacks[s])), "r"));
				assertEquals(4, reader.getNumImages(false));
				for (int i = 0; i < 4; i++)
					assertEquals(stacks[s] + " " + i, firsts[s] + 10 * i,
							reader.read(i).getRaster().getPixels(0, 0, 6, 4, (int[]) null)[7]);
			}
		}
	}
}
