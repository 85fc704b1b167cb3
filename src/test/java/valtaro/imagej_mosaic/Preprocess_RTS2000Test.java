package valtaro.imagej_mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.io.RTS2000.ImgFileWriter;

public class Preprocess_RTS2000Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		WindowManager.closeAllWindows();
	}

	/** Page (x, y) of a stack holds tile (x, y) of plane z, or the maximum over planes for z = -1. */
	private static void assertStack(ImgFileWriter.Sequence seq, File file, int z, int c) {
		ImagePlus imp = new ImagePlus(file.getPath());
		assertEquals(file.getName(), 4, imp.getStackSize());
		assertEquals(ImagePlus.GRAY8, imp.getType());
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 2; x++) {
				int expected = 0;
				for (int p = 0; p < 2; p++)
					if (z == -1 || z == p)
						expected = Math.max(expected, ImgFileWriter.pixel(seq.index(0, 0, x, y, p, c), 5, 3));
				assertEquals(file.getName(), expected, imp.getStack().getProcessor(1 + x + 2 * y).get(5, 3));
			}
	}

	@Test
	public void splitsTheImgIntoProjectedAndPerSliceTileStacks() throws Exception {
		// One montage of 2 x 2 tiles of 16 x 12 with 2 planes, in 2 channels.
		ImgFileWriter.Sequence seq = new ImgFileWriter.Sequence(16, 12, 8, 2, new int[] { 2, 2, 2 });
		File img = tmp.newFile("scan.img");
		ImgFileWriter.write(img, seq);
		File montage = new File(tmp.getRoot(), "scan/Montage0");

		// Yes then No gives the projected stacks, and two Nos (below) give one stack per plane.
		TestSupport.answerDialogs(TestSupport.yes(), TestSupport.no());
		TestSupport.macro("open=[" + img + "]");
		new Preprocess_RTS2000().run("");
		for (int c = 0; c < 2; c++)
			assertStack(seq, new File(montage, "chan" + (c + 1) + "/scan_t-0000_z-zproj[-].tif"), -1, c);
		// 10 % of 16 x 12 is 1 pixel, made even: tiles 14 apart in x and 10 in y.
		assertEquals(List.of("0 10 0", "14 10 0", "0 0 0", "14 0 0"), Files.readAllLines(new File(montage, "Coordinate.txt").toPath()));
		assertEquals(List.of("2 2", "0.000 0.000", "0.000 0.000", "0.000 0.000", "0.000 0.000"),
				Files.readAllLines(new File(montage, "edgeout.ecd").toPath()));

		TestSupport.answerDialogs(TestSupport.no(), TestSupport.no());
		new Preprocess_RTS2000().run("");
		for (int c = 0; c < 2; c++)
			for (int z = 0; z < 2; z++)
				assertStack(seq, new File(montage, "chan" + (c + 1) + "/scan_t-0000_z-000" + z + "[-].tif"), z, c);
	}

	@Test
	public void projectsAndCutsEachMontageByItsOwnDepthAndCutoff() throws Exception {
		// 2 x 2 tiles of 2 planes; 2 x 1 tiles of 3 planes, 6 rows cut off; 2 x 2 tiles of 1 plane.
		ImgFileWriter.Sequence seq = new ImgFileWriter.Sequence(40, 30, 8, 1, new int[] { 2, 2, 2 }, new int[] { 2, 1, 3, 6 },
				new int[] { 2, 2, 1 });
		File img = tmp.newFile("scan.img");
		ImgFileWriter.write(img, seq);

		TestSupport.answerDialogs(TestSupport.yes(), TestSupport.no());
		TestSupport.macro("open=[" + img + "]");
		new Preprocess_RTS2000().run("");
		for (int m = 0; m < 3; m++) {
			int[] g = seq.montages[m];
			// A fourth entry gives the rows cut off; without one, no rows are cut.
			int cutoff = g.length > 3 ? g[3] : 0;
			File montage = new File(tmp.getRoot(), "scan/Montage" + m);
			ImagePlus imp = new ImagePlus(new File(montage, "chan1/scan_t-0000_z-zproj[-].tif").getPath());
			assertEquals(g[0] * g[1], imp.getStackSize());
			assertEquals(30 - cutoff, imp.getHeight());
			// The pixels grow with the plane, so the maximum is the tile's last plane.
			assertEquals(ImgFileWriter.pixel(seq.index(0, m, 1, 0, g[2] - 1, 0), 5, 3 + cutoff), imp.getStack().getProcessor(2).get(5, 3));
			// 10 % of 40 x 30 or 40 x 24, made even: tiles 36 apart in x and 26 or 22 in y.
			assertEquals(g[1] == 1 ? List.of("0 0 0", "36 0 0") : List.of("0 26 0", "36 26 0", "0 0 0", "36 0 0"),
					Files.readAllLines(new File(montage, "Coordinate.txt").toPath()));
		}
	}

	/** Without a sequence the run would go on to its dialogs: the timeout fails it there. */
	@Test(timeout = 20000)
	public void refusesSequenceZero() throws Exception {
		ImgFileWriter.Sequence seq = new ImgFileWriter.Sequence(16, 12, 8, 2, new int[] { 2, 2, 2 });
		File img = tmp.newFile("scan.img");
		// The file holds two sequences, and which=0 names neither of them.
		ImgFileWriter.write(img, seq, seq);

		TestSupport.macro("open=[" + img + "] which=0");
		new Preprocess_RTS2000().run("");
		assertEquals("Error: there is no sequence 0", IJ.getErrorMessage());
		// Nothing is written when the sequence is refused.
		assertFalse(new File(tmp.getRoot(), "scan").exists());
	}
}
