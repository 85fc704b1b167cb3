/*
 * Opens a numerator and a denominator image in ImageJ and runs the ratio plugin with macro
 * options. One test checks the Ratio Images window it shows; the other checks that an rmin of zero
 * leaves no such window.
 */
package valtaro.lib.algorithms.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.After;
import org.junit.Test;

import valtaro.TestSupport;

public class Tsien_RatioTest {
	@After
	public void closeWindows() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void showsRatioImagesForTwoOpenImages() {
		ByteProcessor num = new ByteProcessor(8, 4);
		ByteProcessor den = new ByteProcessor(8, 4);
		num.setValue(40);
		num.fill();
		den.setValue(40);
		den.fill();
		// The ratio is 120 / 40 = 3 at (0, 0) and 1 elsewhere, so the first two pixels of the
		// colour result must differ.
		num.set(0, 0, 120);
		new ImagePlus("den", den).show();
		new ImagePlus("num", num).show();
		TestSupport.macro("numerator=num denominator=den amplification=0 rmin=0.3 rmax=1.5");
		new Tsien_Ratio().run("");

		ImagePlus ratio = WindowManager.getImage("Ratio Images");
		assertNotNull(ratio);
		assertEquals(ImagePlus.COLOR_RGB, ratio.getType());
		assertEquals(8, ratio.getWidth());
		assertNotEquals(ratio.getProcessor().get(0, 0), ratio.getProcessor().get(1, 0));
	}

	@Test
	public void refusesAnRminOfZero() {
		new ImagePlus("den", new ByteProcessor(8, 4)).show();
		new ImagePlus("num", new ByteProcessor(8, 4)).show();
		// The OK answer goes to the dialog the plugin raises, so the run can end without hanging.
		TestSupport.answerDialogs(TestSupport.press("OK"));
		TestSupport.macro("numerator=num denominator=den amplification=0 rmin=0 rmax=1.5");
		new Tsien_Ratio().run("");

		assertNull(WindowManager.getImage("Ratio Images"));
	}
}
