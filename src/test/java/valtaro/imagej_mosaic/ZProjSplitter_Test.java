/*
 * Runs the group-projection plugin on a ten-slice stack through macro options and checks the
 * Result_Stack window it opens. Each group of slices collapses to the maximum over the chosen
 * slice range.
 */
package valtaro.imagej_mosaic;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.After;
import org.junit.Test;

import valtaro.TestSupport;

public class ZProjSplitter_Test {
	@After
	public void closeWindows() {
		WindowManager.closeAllWindows();
	}

	/** Runs the plugin on stack and returns the stack of the window it shows. */
	private static ImageStack project(ImagePlus stack, String options) {
		WindowManager.setTempCurrentImage(stack);
		TestSupport.macro(options);
		new ZProjSplitter_().run("");
		return WindowManager.getImage("Result_Stack").getStack();
	}

	@Test
	public void projectsTheChosenRangeOfEachGroup() {
		ImageStack st = new ImageStack(2, 1);
		for (int i = 1; i <= 10; i++) {
			ByteProcessor ip = new ByteProcessor(2, 1);
			ip.set(0, 0, 10 * i);
			ip.set(1, 0, 100 - 10 * i);
			st.addSlice(ip);
		}
		ImagePlus stack = new ImagePlus("stack", st);
		stack.show();

		// Groups of 5 give 2 output slices. Slices 2 to 4 of the first group hold 20, 30, 40 at x
		// = 0, so the maximum is 40, and 80, 70, 60 at x = 1, so 80.
		ImageStack res = project(stack, "how=5 start=2 end=4");
		assertEquals(2, res.getSize());
		assertEquals(40, res.getProcessor(1).get(0, 0));
		assertEquals(80, res.getProcessor(1).get(1, 0));
		assertEquals(90, res.getProcessor(2).get(0, 0));
		assertEquals(30, res.getProcessor(2).get(1, 0));
		// Closed so the next lookup by title finds the second run's window.
		WindowManager.getImage("Result_Stack").close();

		// A group size of 1 keeps every slice, the last one included.
		res = project(stack, "how=1 start=1 end=1");
		assertEquals(10, res.getSize());
		assertEquals(100, res.getProcessor(10).get(0, 0));
	}
}
