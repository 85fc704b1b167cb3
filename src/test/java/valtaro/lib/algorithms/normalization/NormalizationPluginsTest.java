package valtaro.lib.algorithms.normalization;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.After;
import org.junit.Test;

import valtaro.TestSupport;

public class NormalizationPluginsTest {
	@After
	public void closeWindows() {
		WindowManager.closeAllWindows();
	}

	private static ImagePlus show(String title, int value) {
		ByteProcessor ip = new ByteProcessor(4, 4);
		ip.setValue(value);
		ip.fill();
		ImagePlus imp = new ImagePlus(title, ip);
		imp.show();
		return imp;
	}

	@Test
	public void normalizeV1CorrectsTheCurrentImageWithBrightAndDark() {
		show("bright", 110).getProcessor().set(0, 0, 60);
		show("dark", 10);
		ImagePlus image = show("image", 60);
		TestSupport.macro("bright=bright dark=dark");
		IJ.runPlugIn(image, NormalizeV1_.class.getName(), "");

		// mean(bright) is 106; (60-10)*106/(110-10) = 53, and 50*106/50 = 106 where bright is 60.
		assertEquals(53, image.getProcessor().get(1, 1));
		assertEquals(106, image.getProcessor().get(0, 0));
	}

	@Test
	public void normalizeParametersCorrectsTheCurrentImage() {
		ImagePlus image = show("image", 100);
		TestSupport.macro("a1=2 a2=0 a3=0 a4=0 a5=0 m1=0 m2=0 m3=0 m4=0 m5=0");
		IJ.runPlugIn(image, Normalize_Parameters.class.getName(), "");

		// x runs from -2 to 1, so the additive plane 2x leaves 104 on the left and 98 on the right.
		assertEquals(104, image.getProcessor().get(0, 2));
		assertEquals(98, image.getProcessor().get(3, 2));
	}
}
