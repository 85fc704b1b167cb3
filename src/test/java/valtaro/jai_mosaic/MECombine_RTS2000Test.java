/*
 * Drives the multi-stack stitcher end to end on gray PGM tile sequences, with Coordinate.txt
 * written by Piece File Generation. Each run answers a folder chooser with the montage and then an
 * option pane whose AlignAndStitchPnl picks the channel to align. It then reads each stack's
 * _Combined.tif and checks every pixel against where the tiles were cut from a known picture.
 * Alignment results are also read back from edgeout.ecd through EcdIO.
 */
package valtaro.jai_mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valtaro.lib.util.MosaicFileUtilities.formatZFilePath;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.gui.AlignAndStitchPnl;
import valtaro.lib.jai_io.PGMImageReaderTest;
import valtaro.lib.mosaic.metadata.EcdIO;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;

public class MECombine_RTS2000Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A textured picture; the tiles are cut from it. */
	private final BufferedImage picture = new BufferedImage(144, 144, BufferedImage.TYPE_BYTE_GRAY);

	/** Where tile x + 2*y is cut from the picture: 48 apart as Coordinate.txt says, plus a shift. */
	private final int[][] cut = { { 8, 8 }, { 59, 6 }, { 6, 60 }, { 58, 57 } };

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	/**
	 * The option pane gets every enabled check box ticked and every disabled one cleared. Its
	 * combo takes channelToAlign: in these tests 0 leaves the tiles at their Coordinate.txt places
	 * and 1 auto-aligns them.
	 */
	private void run(File montage, int channelToAlign) throws Exception {
		TestSupport.answerDialogs(TestSupport.choose(montage), pane -> {
			AlignAndStitchPnl pnl = TestSupport.find((Container) pane, AlignAndStitchPnl.class);
			for (Component c : pnl.getComponents())
				if (c instanceof JCheckBox)
					((JCheckBox) c).setSelected(c.isEnabled());
			TestSupport.find(pnl, JComboBox.class).setSelectedIndex(channelToAlign);
			((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
		});
		new MECombine_RTS2000().run("");
		// Closing everything keeps this run's windows from being picked up by the next run's
		// dialog answers.
		closeWindows();
	}

	/**
	 * Each pixel of the combined file shows the tile of lowest index that is drawn over it when
	 * tile i sits at at[i] (y down); every tile is drawn without its last column.
	 */
	private void assertCombined(String stack, int add, int[][] at) throws Exception {
		ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
		tiff.setInput(ImageIO.createImageInputStream(new File(stack.replace(".pgm", "_Combined.tif"))));
		assertTrue(tiff.isImageTiled(0));
		BufferedImage combined = tiff.read(0);
		// The size follows the farthest tile corner; at the first layout's places that is 48 + 80
		// = 128.
		int maxX = Math.max(at[1][0], at[3][0]), maxY = Math.max(at[2][1], at[3][1]);
		assertEquals(maxX + 80, combined.getWidth());
		assertEquals(maxY + 80, combined.getHeight());
		for (int y = 0; y < combined.getHeight(); y++)
			for (int x = 0; x < combined.getWidth(); x++)
				for (int i = 0; i < 4; i++)
					if (x >= at[i][0] && x < at[i][0] + 79 && y >= at[i][1] && y < at[i][1] + 80) {
						int expected = picture.getRaster().getSample(cut[i][0] + x - at[i][0], cut[i][1] + y - at[i][1], 0) + add;
						assertEquals(stack + " at " + x + "," + y, expected, combined.getRaster().getSample(x, y, 0));
						break;
					}
	}

	@Test
	public void stitchesEveryStackAtCoordinatesAndAfterAutoAlignAtTheTruePlaces() throws Exception {
		// Oval gray values stay below 200, so with at most 30 added per stack every pixel fits a
		// byte.
		Random random = new Random(5);
		Graphics2D g = picture.createGraphics();
		for (int i = 0; i < 400; i++) {
			int v = random.nextInt(200);
			g.setColor(new java.awt.Color(v, v, v));
			g.fillOval(random.nextInt(144), random.nextInt(144), 3 + random.nextInt(9), 3 + random.nextInt(9));
		}
		String dir = tmp.getRoot().getPath();
		File montage = new File(dir, "b/Montage0");
		Piece_File_Generation pieces = new Piece_File_Generation();
		pieces.setValues(2, 2, 80, 80, 40);
		String[] stacks = new String[4];
		for (int s = 0; s < 4; s++) {
			// Stacks 0 and 1 go to chan1, stacks 2 and 3 to chan2, one for each formatZFilePath
			// overload. Each stack adds 10 times its index, so a combined file shows which stack
			// it came from.
			int c = s / 2;
			new File(montage, "chan" + (c + 1)).mkdirs();
			stacks[s] = s % 2 == 0 ? formatZFilePath(dir, "b", 0, c, 0) : formatZFilePath(dir, "b", 0, c, 0, 0);
			BufferedImage[] tiles = new BufferedImage[4];
			for (int i = 0; i < 4; i++) {
				tiles[i] = new BufferedImage(80, 80, BufferedImage.TYPE_BYTE_GRAY);
				int[] px = picture.getRaster().getPixels(cut[i][0], cut[i][1], 80, 80, (int[]) null);
				for (int p = 0; p < px.length; p++)
					px[p] += 10 * s;
				tiles[i].getRaster().setPixels(0, 0, 80, 80, px);
			}
			PGMImageReaderTest.writeSequence(new File(stacks[s]), tiles);
		}
		pieces.calcAndOutput(montage.getPath() + File.separator);

		run(montage, 0);
		for (int s = 0; s < 4; s++)
			assertCombined(stacks[s], 10 * s, new int[][] { { 0, 0 }, { 48, 0 }, { 0, 48 }, { 48, 48 } });
		assertTrue(new File(montage, "coordinates.m").exists());

		run(montage, 1);
		for (int s = 0; s < 4; s++)
			assertCombined(stacks[s], 10 * s, new int[][] { { 2, 2 }, { 53, 0 }, { 0, 54 }, { 52, 51 } });
		assertTrue(new File(montage, "scores.txt").exists());
		// Stage y points up: edge displacements are the shifts between the tiles with y negated.
		EcdIO ecd = new EcdIO();
		ecd.setNumImages(2, 2);
		assertTrue(ecd.readFile(new File(montage, "edgeout.ecd")));
		double[][][] dx = ecd.getDisplacementsX(), dy = ecd.getDisplacementsY();
		// With y negated the cut corners are (8, -8), (59, -6), (6, -60) and (58, -57), and each
		// edge holds its tiles' difference less the 48 spacing. Tile 1 minus tile 0 is (51, 2),
		// giving (3, 2); tile 0 minus tile 2 is (2, 52), giving (2, 4).
		assertEquals(3, dx[1][0][0], 0);
		assertEquals(2, dx[1][0][1], 0);
		assertEquals(4, dx[1][1][0], 0);
		assertEquals(3, dx[1][1][1], 0);
		assertEquals(2, dy[0][0][0], 0);
		assertEquals(4, dy[0][0][1], 0);
		assertEquals(1, dy[1][0][0], 0);
		assertEquals(3, dy[1][0][1], 0);
	}

	@Test
	public void autoAlignsTilesWiderThanOneImageTileAndTilesOverlappingByLessThanTheBlur() throws Exception {
		String dir = tmp.getRoot().getPath();
		// Two tiles side by side, the second 3 right and 2 down of its place in Coordinate.txt:
		// 1024 x 40 with 25 % overlap (an image the JAI operations cut into tiles), and 80 x 80
		// with 5 % overlap (4 columns in common, fewer than the blur takes off).
		int[][] sizes = { { 1024, 40, 25 }, { 80, 80, 5 } };
		for (int[] size : sizes) {
			// step is the Coordinate.txt spacing: 1024 - 256 = 768, or 80 - 4 = 76.
			int w = size[0], h = size[1], step = w - w * size[2] / 100;
			BufferedImage scene = new BufferedImage(step + w + 10, h + 10, BufferedImage.TYPE_BYTE_GRAY);
			Random random = new Random(5);
			Graphics2D g = scene.createGraphics();
			for (int i = 0; i < scene.getWidth() * scene.getHeight() / 50; i++) {
				int v = random.nextInt(200);
				g.setColor(new java.awt.Color(v, v, v));
				g.fillOval(random.nextInt(scene.getWidth()), random.nextInt(scene.getHeight()), 3 + random.nextInt(9), 3 + random.nextInt(9));
			}
			File montage = new File(dir, "w" + w + "/Montage0");
			new File(montage, "chan1").mkdirs();
			String stack = formatZFilePath(dir, "w" + w, 0, 0, 0);
			// Cut at (4, 4) and (step + 7, 6), so the second tile lies 3 right and 2 down of its
			// place, which the ecd stores as 3 and -2.
			PGMImageReaderTest.writeSequence(new File(stack), scene.getSubimage(4, 4, w, h), scene.getSubimage(step + 7, 6, w, h));
			Piece_File_Generation pieces = new Piece_File_Generation();
			pieces.setValues(2, 1, w, h, size[2]);
			pieces.calcAndOutput(montage.getPath() + File.separator);

			run(montage, 1);
			assertTrue(stack, new File(stack.replace(".pgm", "_Combined.tif")).exists());
			EcdIO ecd = new EcdIO();
			ecd.setNumImages(2, 1);
			assertTrue(ecd.readFile(new File(montage, "edgeout.ecd")));
			// Too narrow a common area gives no alignment: the displacement stays 0.
			assertEquals(w == 1024 ? 3 : 0, ecd.getDisplacementsX()[1][0][0], 0);
			assertEquals(w == 1024 ? -2 : 0, ecd.getDisplacementsX()[1][0][1], 0);
		}
	}

	@Test
	public void autoAlignFindsTheTrueEdgeOfTwoTilesOfAPicture() throws Exception {
		// 128 x 112 tiles 96 apart; the second lies 2 pixels right of and 3 below where it should.
		File montage = new File(tmp.getRoot(), "p/Montage0");
		new File(montage, "chan1").mkdirs();
		String stack = formatZFilePath(tmp.getRoot().getPath(), "p", 0, 0, 0);
		PGMImageReaderTest.writeSequence(new File(stack), TestSupport.picture(0, -1, 128, 112).getBufferedImage(),
				TestSupport.picture(98, 2, 128, 112).getBufferedImage());
		Piece_File_Generation pieces = new Piece_File_Generation();
		pieces.setValues(2, 1, 128, 112, 25);
		pieces.calcAndOutput(montage.getPath() + File.separator);

		run(montage, 1);
		// The second ecd line, after the grid size, is the only X edge; with y negated, 3 rows
		// down reads -3.
		assertEquals("2.000 -3.000", Files.readAllLines(new File(montage, "edgeout.ecd").toPath()).get(1));
	}
}
