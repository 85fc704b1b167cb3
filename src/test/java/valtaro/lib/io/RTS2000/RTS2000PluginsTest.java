/*
 * Tests for the RTS2000 .img reading code. Each test writes .img files with ImgFileWriter, in
 * which image i holds ImgFileWriter.pixel(i, x, y). It then checks that the reader plugins,
 * MosaicIMG, IMGImageReader and Get_IMG_Parameters return those images, the calibration and the
 * footer values. Images and text windows are found by title, so windows are closed after each test
 * and between passes of the bit-depth loops.
 */
package valtaro.lib.io.RTS2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.text.TextWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.IIOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.jai_io.IMGImageReader;
import valtaro.lib.jai_io.IMGImageReaderSpi;
import valtaro.lib.jai_io.MosaicIMG;

public class RTS2000PluginsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Closes every window, since the tests look images up by title and a leftover window would
		// match.
		WindowManager.closeAllWindows();
	}

	/** 2 channels, one montage of 2 x 2 tiles with 2 planes, 16 x 12 pixels: 16 images. */
	private static final ImgFileWriter.Sequence SCAN = new ImgFileWriter.Sequence(16, 12, 8, 2, new int[] { 2, 2, 2 });

	private File write(ImgFileWriter.Sequence... sequences) throws Exception {
		// Every file is named scan.img and overwrites the previous one, which is why window titles
		// start with "scan.img".
		File img = new File(folder.getRoot(), "scan.img");
		ImgFileWriter.write(img, sequences);
		return img;
	}

	/** The stack holds n slices; slice s (1-based) of the channel c stack holds the file's image 2 (s - 1) + c. */
	private static void assertChannel(ImagePlus imp, int c, int n) {
		// Only pixel (3, 5) is compared on each slice. It equals image*16 + 13 and does not wrap
		// for these 16 images; for example, slice 8 of channel 1 is image 15, which holds 253.
		assertEquals(n, imp.getStackSize());
		for (int s = 1; s <= n; s++)
			assertEquals(ImgFileWriter.pixel(2 * (s - 1) + c, 3, 5), imp.getStack().getProcessor(s).get(3, 5));
	}

	@Test
	public void imgReaderOpensBothChannelsCalibratedAtEachBitDepth() throws Exception {
		for (int depth : new int[] { 8, 16 }) {
			File img = write(new ImgFileWriter.Sequence(16, 12, depth, 2, new int[] { 2, 2, 2 }));
			// begin=1 stop=8 selects all 8 frames of the 16 images in 2 channels, so each channel
			// stack gets 8 slices.
			TestSupport.macro("open=[" + img + "] begin=1 stop=8 channel channel_0");
			new IMG_Reader().run("");

			for (int c = 0; c < 2; c++) {
				ImagePlus imp = WindowManager.getImage("scan.img channel " + c);
				assertEquals(depth, imp.getBitDepth());
				assertChannel(imp, c, 8);
				// The expected 0.5 and 2 are the writer's default pixResolution and zDist.
				assertEquals(0.5, imp.getCalibration().pixelWidth, 1e-9);
				assertEquals(2, imp.getCalibration().pixelDepth, 1e-9);
				assertTrue(((String) imp.getProperty("Info")).contains("Montage 0: 2 x 2 x 2 images"));
			}
			// Closes the windows before the next bit depth so that getImage finds this pass's
			// windows.
			WindowManager.closeAllWindows();
		}
	}

	@Test
	public void imgReaderRefusesSequenceZero() throws Exception {
		// The file holds two sequences, but which=0 is refused, so sequences are numbered from 1
		// here.
		TestSupport.macro("open=[" + write(SCAN, SCAN) + "] which=0");
		new IMG_Reader().run("");

		assertEquals("Error: there is no sequence 0", IJ.getErrorMessage());
		// A null ID list means the refused sequence opened no window at all.
		assertNull(WindowManager.getIDList());
	}

	@Test
	public void openFileShowsTheFirstSequenceAndReportsABadHeader() throws Exception {
		// openFile takes the file name and a directory ending in a separator, and opens the first
		// sequence's 16 images as one stack, with slice 16 holding image 15.
		new IMG_Reader().openFile("scan.img", write(SCAN).getParent() + File.separator);
		ImagePlus all = WindowManager.getImage("scan.img");
		assertEquals(16, all.getStackSize());
		assertEquals(ImgFileWriter.pixel(15, 3, 5), all.getStack().getProcessor(16).get(3, 5));

		File bad = folder.newFile("bad.img");
		// The file starts with a wrong eight-byte signature.
		Files.write(bad.toPath(), "NIKONRAW and more bytes".getBytes("US-ASCII"));
		new IMG_Reader().openFile("bad.img", bad.getParent() + File.separator);
		// Only the earlier scan.img window remains, so the bad header opened nothing.
		assertEquals(1, WindowManager.getImageCount());
	}

	@Test
	public void imgReaderTestStacksRedAndGreenOfMontagesOfDifferentLayouts() throws Exception {
		for (int depth : new int[] { 8, 16 }) {
			// The two montages hold 2*2*2 + 3*1*1 = 11 frames, which gives 22 images and 11 slices
			// per channel.
			File img = write(new ImgFileWriter.Sequence(16, 12, depth, 2, new int[] { 2, 2, 2 }, new int[] { 3, 1, 1 }));
			TestSupport.macro("open=[" + img + "]");
			new IMG_Reader_test().run("");

			assertEquals(depth, WindowManager.getImage("red").getBitDepth());
			assertChannel(WindowManager.getImage("red"), 0, 11);
			assertChannel(WindowManager.getImage("green"), 1, 11);
			WindowManager.closeAllWindows();
		}
	}

	@Test
	public void mosaicAndReaderRefuseIndicesOutsideTheFile() throws Exception {
		// image 16 would lie in the second sequence
		File img = write(SCAN, SCAN);
		// Two separate handles are used because MosaicIMG and the reader each move their own file
		// pointer.
		try (RandomAccessFile in = new RandomAccessFile(img, "r"); RandomAccessFile in2 = new RandomAccessFile(img, "r")) {
			MosaicIMG mosaic = new MosaicIMG(in);
			// An index of 2 in the second or third argument, past the 2 x 2 tiles, returns null
			// instead of reading beyond the montage.
			assertNull(mosaic.getImage(0, 2, 0, 0, 0));
			assertNull(mosaic.getImage(0, 0, 2, 0, 0));
			IMGImageReader reader = new IMGImageReader(new IMGImageReaderSpi());
			reader.setInput(in2);
			assertThrows(IIOException.class, () -> reader.read(16));
		}
	}

	@Test
	public void getImgParametersShowsEverySequence() throws Exception {
		// The second sequence has 1 channel, a 1 x 2 x 1 montage and 2 time points, which makes 4
		// images.
		ImgFileWriter.Sequence second = new ImgFileWriter.Sequence(8, 4, 16, 1, new int[] { 1, 2, 1 });
		second.timePoints = 2;
		File img = write(SCAN, second);
		// Both dialogs of the plugin are answered yes, which opens the laser and time windows
		// along with the header.
		TestSupport.answerDialogs(TestSupport.yes(), TestSupport.yes());
		TestSupport.macro("open=[" + img + "]");
		new Get_IMG_Parameters().run("");

		String header = text("Header information");
		assertTrue(header, header.contains("File Version: 1.2") && header.contains("Number of Sequences: 2"));
		assertTrue(header, header.contains("Width: 16\nHeight: 12\nBit depth: 8\nChannels: 2\nImages: 16"));
		assertTrue(header, header.contains("Sequence: 1") && header.contains("Width: 8\nHeight: 4\nBit depth: 16\nChannels: 1\nImages: 4"));
		String lasers = text("Laser Powers"), times = text("Time at each frame acq.");
		// sequence 0 has 8 frames per laser, sequence 1 has 4
		assertTrue(lasers, lasers.contains("7\t17.0\nSequence: 1\nLaser Powers: 0\n") && lasers.endsWith("\n3\t3.0\n"));
		// Frame f spans 100f to 100f + 50, which gives 700, 750 and 300, 350.
		assertTrue(times, times.contains("7: 700, 750\nSequence: 1\n") && times.endsWith("\n3: 300, 350\n"));
	}

	private static String text(String title) {
		// The window with that title is cast to TextWindow to read its panel's text.
		return ((TextWindow) WindowManager.getWindow(title)).getTextPanel().getText();
	}

}
