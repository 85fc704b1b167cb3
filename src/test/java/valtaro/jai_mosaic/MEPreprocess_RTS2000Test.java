/*
 * Runs the RTS2000 preprocessing plugin on three kinds of input and checks the Montage0 folder
 * each one produces: a raw .img scan, an Olympus stage-mosaic XML with one TIFF, and an XY stage
 * log with one TIFF per tile. Each test builds its input in a temporary folder and answers the
 * file chooser and the 3D question through preprocess. It then hands assertMontage a Source that
 * says which input pixels belong to each channel, tile and slice. assertMontage recomputes the
 * maximum projection from that Source, then compares it, the slice stacks, Coordinate.txt and
 * edgeout.ecd. A last test checks that an XML without the expected signature is refused.
 */
package valtaro.jai_mosaic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.IJ;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.io.Fluoview.FluoviewParsersTest;
import valtaro.lib.io.RTS2000.ImgFileWriter;
import valtaro.lib.jai_io.PGMImageReader;
import valtaro.lib.jai_io.PGMImageReaderSpi;

public class MEPreprocess_RTS2000Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Tiles of 16 x 12 pixels, 2 x 2 tiles of 3 slices, 2 channels, 10 % overlap. */
	private static final int W = 16, H = 12, Z = 3;

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	/** Runs the plugin on the file, answering "3D processing?" with the answer. */
	private static void preprocess(File input, Consumer<Component> answer) {
		// Dialogs are answered in the order they open: the chooser gets the input file, and the
		// next dialog gets answer.
		TestSupport.answerDialogs(TestSupport.choose(input), answer);
		new MEPreprocess_RTS2000().run("");
	}

	/** The 8-bit frame of page p, which the TIFF tests write: (7 p + x + 2 y) & 0xff. */
	private static BufferedImage page(int p) {
		// Each page differs from the next by 7 in every pixel, with values wrapping at 256, so a
		// frame taken from the wrong page fails the comparison.
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				img.getRaster().setSample(x, y, 0, (7 * p + x + 2 * y) & 0xff);
		return img;
	}

	/** Writes the pages as a multi-page TIFF, with the page name on page 1 when there is one. */
	static void writeTiff(File file, String pageName, BufferedImage... pages) throws Exception {
		ImageWriter writer = null;
		// Takes the TIFF writer of the JDK's java.desktop module, whose native metadata
		// TIFFDirectory.createFromMetadata can read; if that writer is not registered, it.next
		// throws.
		for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff"); writer == null;) {
			ImageWriter w = it.next();
			if ("java.desktop".equals(w.getClass().getModule().getName()))
				writer = w;
		}
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < pages.length; i++) {
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(pages[i]),
						writer.getDefaultWriteParam());
				// Only the second page, index 1, gets the page name. It is added as a one-value
				// ASCII PAGE_NAME field through a TIFFDirectory, then turned back into that page's
				// metadata.
				if (i == 1 && pageName != null) {
					TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
					dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_PAGE_NAME),
							TIFFTag.TIFF_ASCII, 1, new String[] { pageName }));
					meta = dir.getAsMetadata();
				}
				writer.writeToSequence(new IIOImage(pages[i], null, meta), null);
			}
			writer.endWriteSequence();
		}
	}

	private static int[] samples(BufferedImage img) {
		return img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null);
	}

	/** The frames of a PGM stack. */
	private static BufferedImage[] read(File pgm) throws Exception {
		PGMImageReader reader = new PGMImageReader(new PGMImageReaderSpi());
		// The input is set to seek forward only, which suits the loop below reading frames in
		// increasing index.
		reader.setInput(new RandomAccessFile(pgm, "r"), true);
		BufferedImage[] frames = new BufferedImage[reader.getNumImages(false)];
		for (int i = 0; i < frames.length; i++)
			frames[i] = reader.read(i);
		return frames;
	}

	/** Source of the image of channel c, tile (x, y), slice z. */
	private interface Source {
		BufferedImage image(int c, int x, int y, int z);
	}

	/**
	 * Montage0 of the output folder: per channel the projected stack has one frame per tile, tile
	 * rows first, each the maximum of its slices; with slices, the per-slice stacks hold the
	 * slices; Coordinate.txt and edgeout.ecd are those of 2 x 2 tiles of 16 x 12 with 10 % overlap.
	 */
	private static void assertMontage(File out, String name, Source source, boolean slices) throws Exception {
		File montage = new File(out, "Montage0");
		for (int c = 0; c < 2; c++) {
			File chan = new File(montage, "chan" + (c + 1));
			BufferedImage[] proj = read(new File(chan, name + "_t-0000_z-zproj[-].pgm"));
			assertEquals(4, proj.length);
			// Frame t is tile (t % 2, t / 2). Frames 0 and 1 are the first tile row, at x 0 then
			// 1, and frames 2 and 3 are the second row.
			for (int t = 0; t < 4; t++) {
				// max starts at zero, which is below any unsigned sample, and keeps the pixel-wise
				// maximum over the Z slices.
				int[] max = new int[W * H];
				for (int z = 0; z < Z; z++) {
					int[] s = samples(source.image(c, t % 2, t / 2, z));
					for (int i = 0; i < max.length; i++)
						max[i] = Math.max(max[i], s[i]);
				}
				assertArrayEquals(max, samples(proj[t]));
			}
			for (int z = 0; z < Z; z++) {
				File slice = new File(chan, name + "_t-0000_z-000" + z + "[-].pgm");
				// A slice stack must exist exactly when slices is true, so runs answered No are
				// also checked to write none.
				assertEquals(slices, slice.exists());
				if (slices) {
					BufferedImage[] frames = read(slice);
					assertEquals(4, frames.length);
					for (int t = 0; t < 4; t++)
						assertArrayEquals(samples(source.image(c, t % 2, t / 2, z)), samples(frames[t]));
				}
			}
		}
		// A 10 % overlap leaves steps of 14.4 and 10.8 for 16 x 12 tiles; the file holds 14 and
		// 10, and lists the first tile row at y 10, above the second at y 0.
		assertEquals(List.of("0 10 0", "14 10 0", "0 0 0", "14 0 0"), Files.readAllLines(new File(montage, "Coordinate.txt").toPath()));
		// The header gives 2 edges along x and 2 along y for 2 x 2 tiles, and every edge's
		// displacement starts at zero.
		assertEquals(List.of("2 2", "0.000 0.000", "0.000 0.000", "0.000 0.000", "0.000 0.000"),
				Files.readAllLines(new File(montage, "edgeout.ecd").toPath()));
	}

	@Test
	public void imgGivesProjectionsAndWithYesSliceStacks() throws Exception {
		// The sequence's frame index for tile (x, y), slice z and channel c is passed to
		// ImgFileWriter.pixel below to get the value the .img holds at each pixel.
		ImgFileWriter.Sequence seq = new ImgFileWriter.Sequence(W, H, 8, 2, new int[] { 2, 2, Z });
		File img = tmp.newFile("scan.img");
		ImgFileWriter.write(img, seq);
		// Answering Yes to the 3D question also asks for the per-slice stacks.
		preprocess(img, TestSupport.yes());

		// The output folder and the stack names take the input's name without its extension, here
		// scan.
		assertMontage(new File(tmp.getRoot(), "scan"), "scan", (c, x, y, z) -> {
			BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
			for (int py = 0; py < H; py++)
				for (int px = 0; px < W; px++)
					b.getRaster().setSample(px, py, 0, ImgFileWriter.pixel(seq.index(0, 0, x, y, z, c), px, py));
			return b;
		}, true);
	}

	@Test
	public void olympusXmlReadsTheTiffOfItsNameInMosaicOrder() throws Exception {
		// The XML declares 2 channels, 2 x 2 tiles, 3 slices and 10 % overlap, so the TIFF read
		// with it needs 2 * 2 * 2 * 3 = 24 pages.
		Files.writeString(tmp.newFile("stage.xml").toPath(), "<?xml version=\"1.0\"?>\n<StageMosaic>"
				+ "<MosaicGeneral signature=\"Stage Mosaic Olympus Fluoview\" numberMosaics=\"1\" numberChannels=\"2\">"
				+ "<TimeInfo timeDelay=\"0\" timeDuration=\"0\"/><Mosaic numberX=\"2\" numberY=\"2\" numberZ=\"3\" "
				+ "overlapPerc=\"10\" stepSizeUM=\"1.5\" stageSizeX=\"8\" stageSizeY=\"6\"/></MosaicGeneral></StageMosaic>");
		BufferedImage[] pages = new BufferedImage[24];
		for (int p = 0; p < pages.length; p++)
			pages[p] = page(p);
		// The TIFF shares the XML's base name, stage.tif beside stage.xml.
		writeTiff(tmp.newFile("stage.tif"), null, pages);
		// Answering No skips the slice stacks. As a check of the page order, channel 1, tile (1,
		// 0), slice 2 is page 1 + 2 * (2 + 3 * 1) = 11.
		preprocess(new File(tmp.getRoot(), "stage.xml"), TestSupport.no());

		// tile row, tile column, slice, channel fastest
		assertMontage(new File(tmp.getRoot(), "stage"), "stage", (c, x, y, z) -> page(c + 2 * (z + Z * (x + 2 * y))), false);
	}

	@Test
	public void xyStageLogReadsOneTiffPerTileTopRowFirst() throws Exception {
		// rows are listed bottom first; the top row (largest YPos) comes first in the stacks
		String log = "No,XPos,YPos,ZPos,Status,PPTrack,FileName,Comment,ShiftNo\n";
		for (int i = 0; i < 4; i++) {
			// Log entry i covers tile (i % 2, 1 - i / 2). The first two entries, at YPos 0, are
			// the second tile row; the last two, at YPos 5.4, are the first.
			int x = i % 2, y = 1 - i / 2;
			log += (i + 1) + "," + 7.2 * x + "," + 5.4 * (1 - y) + ",0.0,1,0,Tile" + i + ",none,0\n";
			BufferedImage[] pages = new BufferedImage[2 * Z];
			for (int p = 0; p < pages.length; p++)
				pages[p] = page(10 * (2 * y + x) + p);
			// Each tile folder holds one 6-page TIFF, 2 channels times 3 slices, numbered from 10
			// * (2 y + x) so that tiles use distinct pages. Page 1 carries the page name that the
			// Fluoview parser tests use.
			writeTiff(new File(tmp.newFolder("Tile" + i), "Image.tif"), FluoviewParsersTest.PAGE_NAME, pages);
		}
		Files.writeString(tmp.newFile("XYSTAGE.LOG").toPath(), log);
		// As a check of the page order, tile (1, 0), channel 1, slice 2 must come from page 10 + 1
		// + 2 * 2 = 15.
		preprocess(new File(tmp.getRoot(), "XYSTAGE.LOG"), TestSupport.no());

		// within a tile's TIFF, channel fastest
		assertMontage(new File(tmp.getRoot(), "XYSTAGE"), "XYSTAGE", (c, x, y, z) -> page(10 * (2 * y + x) + c + 2 * z), false);
	}

	@Test
	public void xmlWithoutTheSignatureIsRefused() throws Exception {
		File xml = tmp.newFile("other.xml");
		// The file has the expected element and signature attribute, but different signature text.
		Files.writeString(xml.toPath(), "<MosaicGeneral signature=\"Something else\" numberMosaics=\"1\"/>");
		TestSupport.answerDialogs(TestSupport.choose(xml));
		new MEPreprocess_RTS2000().run("");

		// The refusal is reported through ImageJ's error message, and no output folder named after
		// the input appears.
		assertEquals("Invalid file selected.", IJ.getErrorMessage());
		assertFalse(new File(tmp.getRoot(), "other").exists());
	}
}
