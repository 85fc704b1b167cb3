/*
 * Tests for the normalization plugins, run through ImageJ. Each test either shows small byte
 * images on screen or writes TIFF stacks into a temporary montage folder, then supplies options
 * through TestSupport or answers to dialogs, runs the plugin, and reads pixel values back. Windows
 * are closed after every test so that a window shown by one test is not looked up by another.
 */
package valtaro.lib.algorithms.normalization;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;

public class NormalizationPluginsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Closes every window so that images shown by show() in one test are not picked up by
		// title in the next.
		WindowManager.closeAllWindows();
	}

	private static ImagePlus show(String title, int value) {
		// Each image is 4 x 4 pixels of one value, and it is shown so the plugin can find it by
		// its title.
		ByteProcessor ip = new ByteProcessor(4, 4);
		ip.setValue(value);
		ip.fill();
		ImagePlus imp = new ImagePlus(title, ip);
		imp.show();
		return imp;
	}

	@Test
	public void normalizeV1CorrectsTheCurrentImageWithBrightAndDark() {
		// Pixel (0, 0) of bright is lowered to 60 so that bright is not uniform, and the
		// correction at that point differs from the rest.
		show("bright", 110).getProcessor().set(0, 0, 60);
		show("dark", 10);
		ImagePlus image = show("image", 60);
		TestSupport.macro("bright=bright dark=dark");
		// The options come from the macro set just above, so the argument string stays empty.
		IJ.runPlugIn(image, NormalizeV1_.class.getName(), "");

		// mean(bright) is 106; (60-10)*106/(110-10) = 53, and 50*106/50 = 106 where bright is 60.
		assertEquals(53, image.getProcessor().get(1, 1));
		assertEquals(106, image.getProcessor().get(0, 0));
	}

	@Test
	public void normalizeParametersCorrectsTheCurrentImage() {
		ImagePlus image = show("image", 100);
		// Only a1 is nonzero. The expected values show the a1 term being subtracted: 100 - 2*(-2)
		// = 104 at column 0 and 100 - 2*1 = 98 at column 3.
		TestSupport.macro("a1=2 a2=0 a3=0 a4=0 a5=0 m1=0 m2=0 m3=0 m4=0 m5=0");
		IJ.runPlugIn(image, Normalize_Parameters.class.getName(), "");

		// x runs from -2 to 1, so the additive plane 2x leaves 104 on the left and 98 on the right.
		assertEquals(104, image.getProcessor().get(0, 2));
		assertEquals(98, image.getProcessor().get(3, 2));
	}

	/** Saves a 2 x 1 image of each pair of values as a stack of that many pages. */
	private static File tiff(File dir, String name, int... values) {
		// Each pair of values becomes one 2 x 1 slice, so the number of values must be even.
		ImageStack stack = new ImageStack(2, 1);
		for (int i = 0; i < values.length; i += 2)
			stack.addSlice(new ByteProcessor(2, 1, new byte[] { (byte) values[i], (byte) values[i + 1] }));
		File file = new File(dir, name);
		IJ.saveAsTiff(new ImagePlus(name, stack), file.getPath());
		return file;
	}

	@Test
	public void normalizeAllCorrectsTheStacksOfEachChannelWithABrightImage() throws Exception {
		// The plugin is pointed at the Montage0 folder and walks its chan subfolders.
		File montage = tmp.newFolder("Montage0"), chan1 = new File(montage, "chan1"), chan2 = new File(montage, "chan2");
		chan1.mkdir();
		chan2.mkdir();
		tiff(chan1, "bright.tif", 150, 50);
		// The stack is named in the t/z-zproj pattern that the plugin looks for, with two pages of
		// 60 and of 90.
		File stack = tiff(chan1, "a_t-0000_z-zproj[-].tif", 60, 60, 90, 90);
		File other = tiff(chan2, "a_t-0000_z-zproj[-].tif", 60, 60);
		// The folder chooser is answered with the montage folder before the plugin asks for it.
		TestSupport.answerDialogs(TestSupport.choose(montage));
		new Normalize_All().run("");

		// mean(bright) is 100, so pixels are divided by 1.5 and by 0.5; chan2 has no bright.tif.
		ImageStack result = new ImagePlus(stack.getPath()).getStack();
		assertEquals(2, result.getSize());
		// 60 / 1.5 = 40 and 60 / 0.5 = 120 on page 1; 90 / 1.5 = 60 and 90 / 0.5 = 180 on page 2.
		assertEquals(40, result.getProcessor(1).get(0, 0));
		assertEquals(120, result.getProcessor(1).get(1, 0));
		assertEquals(60, result.getProcessor(2).get(0, 0));
		assertEquals(180, result.getProcessor(2).get(1, 0));
		// The chan2 stack keeps its 60 because that folder has no bright image.
		assertEquals(60, new ImagePlus(other.getPath()).getProcessor().get(1, 0));
	}

	@Test
	public void normalizeAllPassesOver16BitStacksAndNormalizesASinglePageInTheNextChannel() throws Exception {
		File montage = tmp.newFolder("Montage0"), chan1 = new File(montage, "chan1"), chan2 = new File(montage, "chan2");
		chan1.mkdir();
		chan2.mkdir();
		File wide = new File(chan1, "a_t-0000_z-zproj[-].tif");
		// In chan1, both the bright image and the stack are 16-bit.
		IJ.saveAsTiff(new ImagePlus("", new ShortProcessor(2, 1, new short[] { 1500, 500 }, null)), new File(chan1, "bright.tif").getPath());
		IJ.saveAsTiff(new ImagePlus("", new ShortProcessor(2, 1, new short[] { 600, 600 }, null)), wide.getPath());
		tiff(chan2, "bright.tif", 150, 50);
		File stack = tiff(chan2, "a_t-0000_z-zproj[-].tif", 60, 60);
		TestSupport.answerDialogs(TestSupport.choose(montage));
		new Normalize_All().run("");

		// The 16-bit stack in chan1 is left at 600, so it was passed over rather than divided.
		assertEquals(600, new ImagePlus(wide.getPath()).getProcessor().get(1, 0));
		// The 8-bit page in chan2 is still normalized to 60 / 0.5 = 120, so the run goes on past
		// the skipped channel.
		assertEquals(120, new ImagePlus(stack.getPath()).getProcessor().get(1, 0));
	}
}
