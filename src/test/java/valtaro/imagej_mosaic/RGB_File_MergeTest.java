/*
 * Tests the RGB merge plugins end to end. Each test writes small 8-bit or RGB TIFFs, names the
 * red, green, blue and saving paths in macro options, then reads the merged file back pixel by
 * pixel. A slot without a key falls back to a file chooser; cancelling it leaves that channel at
 * 0.
 */
package valtaro.imagej_mosaic;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;

public class RGB_File_MergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// The first test turns on this static ImageJ preference; resetting it keeps it from
		// carrying into later tests.
		Prefs.useJFileChooser = false;
		WindowManager.closeAllWindows();
	}

	/** Writes a 2 x 1 8-bit TIFF with the two values. */
	private static String tiff(File dir, String name, int v0, int v1) {
		ByteProcessor ip = new ByteProcessor(2, 1);
		ip.set(0, 0, v0);
		ip.set(1, 0, v1);
		String path = new File(dir, name).getPath();
		IJ.saveAsTiff(new ImagePlus(name, ip), path);
		return path;
	}

	@Test
	public void mergesRedAndBlueWithNoGreen() throws Exception {
		File dir = tmp.getRoot();
		String red = tiff(dir, "red.tif", 200, 10);
		String blue = tiff(dir, "blue.tif", 30, 250);
		String out = new File(dir, "merged.tif").getPath();
		// No "green" (nor "path") key, so the green chooser shows and is cancelled.
		Prefs.useJFileChooser = true;
		TestSupport.answerDialogs(TestSupport.cancel());
		TestSupport.macro("red=[" + red + "] blue=[" + blue + "] saving=[" + out + "]");
		new RGB_File_Merge().run("");

		ImagePlus rgb = IJ.openImage(out);
		assertEquals(ImagePlus.COLOR_RGB, rgb.getType());
		// The mask drops the top byte of the packed pixel: red 200 fills bits 16 to 23, blue 30
		// the low byte, and green stays 0.
		assertEquals((200 << 16) | 30, rgb.getProcessor().get(0, 0) & 0xffffff);
		assertEquals((10 << 16) | 250, rgb.getProcessor().get(1, 0) & 0xffffff);
	}

	@Test
	public void takesTheSlotsOwnChannelOfAnRgbImage() throws Exception {
		File dir = tmp.getRoot();
		ColorProcessor cp = new ColorProcessor(2, 1);
		cp.set(0, 0, 0xc80709);
		cp.set(1, 0, 0x0a465a);
		String rgb = new File(dir, "rgb.tif").getPath();
		IJ.saveAsTiff(new ImagePlus("rgb", cp), rgb);
		String out = new File(dir, "merged.tif").getPath();
		TestSupport.macro("red=[" + rgb + "] green=[" + tiff(dir, "green.tif", 30, 250) + "] blue=[" + rgb + "] saving=[" + out + "]");
		new RGB_File_Merge().run("");

		ImagePlus merged = IJ.openImage(out);
		// 0xc80709 gives its red 0xc8 to the red slot and its blue 0x09 to the blue slot, while
		// green comes from green.tif's 30, which is 0x1e.
		assertEquals(0xc81e09, merged.getProcessor().get(0, 0) & 0xffffff);
		assertEquals(0x0afa5a, merged.getProcessor().get(1, 0) & 0xffffff);
	}

	@Test
	public void mergesEachFileSetOfThreeChannelFolders() {
		File[] chans = new File[3];
		for (int c = 0; c < 3; c++) {
			chans[c] = new File(tmp.getRoot(), "chan" + (c + 1));
			chans[c].mkdir();
			tiff(chans[c], "a[-]C.tif", 10 + c, 20 + c);
			tiff(chans[c], "b[-]C.tif", 30 + c, 40 + c);
		}
		// Each option points into a channel folder, and the merged sets follow the a and b files
		// found there.
		TestSupport.macro("red=[" + chans[0] + "/x.tif] green=[" + chans[1] + "/x.tif] blue=["
				+ chans[2] + "/x.tif]");
		new RGB_File_Merge_All().run("");

		// The merged files are written into the blue channel's folder.
		ImagePlus a = IJ.openImage(new File(chans[2], "a[-]RGB.tif").getPath());
		ImagePlus b = IJ.openImage(new File(chans[2], "b[-]RGB.tif").getPath());
		// Pixel (0, 0) of set a takes 10, 11 and 12 from chan1, chan2 and chan3.
		assertEquals((10 << 16) | (11 << 8) | 12, a.getProcessor().get(0, 0) & 0xffffff);
		assertEquals((40 << 16) | (41 << 8) | 42, b.getProcessor().get(1, 0) & 0xffffff);
	}
}
