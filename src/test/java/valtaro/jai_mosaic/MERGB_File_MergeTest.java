/*
 * Runs the RGB merge plugin three times on a montage of two 8-bit channels, choosing a different
 * output format in its dialog each time. It then checks that the TIFF, PPM and JPEG 2000 files
 * written to a separate save folder hold red from the first channel, green from the second and no
 * blue.
 */
package valtaro.jai_mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;
import valtaro.lib.gui.FinalAssemblyPnl;

public class MERGB_File_MergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeAllWindows();
	}

	@Test
	public void mergesChannelsIntoAnotherFolderAsTifPpmAndJp2() throws Exception {
		File montage = tmp.newFolder("Montage0");
		File save = tmp.newFolder("rgb");
		for (int c = 1; c <= 2; c++) {
			new File(montage, "chan" + c).mkdir();
			ByteProcessor ip = new ByteProcessor(20, 10);
			// Channel c holds 3 c i at pixel i, so pixel 50 is 150 in chan1 and 300 & 0xff = 44 in
			// chan2.
			for (int i = 0; i < 200; i++)
				ip.set(i % 20, i / 20, (i * c * 3) & 0xff);
			IJ.saveAsTiff(new ImagePlus("", ip), montage + "/chan" + c + "/a_t-0001_z-zproj[-]_Combined.tif");
		}
		// These are indexes into the format combo; the three runs together must produce the tif,
		// ppm and jp2 files checked below.
		int[] formats = { 0, 3, 2 };
		for (int format : formats) {
			// Red from chan1, green from chan2, blue none; the save folder's name is typed.
			TestSupport.answerDialogs(TestSupport.choose(montage), pane -> {
				FinalAssemblyPnl pnl = TestSupport.find((Container) pane, FinalAssemblyPnl.class);
				Container colours = (Container) pnl.getComponent(3);
				((JComboBox<?>) colours.getComponent(3)).setSelectedIndex(0);
				((JComboBox<?>) colours.getComponent(4)).setSelectedIndex(1);
				((JComboBox<?>) colours.getComponent(5)).setSelectedIndex(2);
				((JComboBox<?>) pnl.getComponent(4)).setSelectedIndex(format);
				JTextField dir = TestSupport.find(pnl, JTextField.class);
				dir.setText(save.getName());
				// The focus-lost listeners are fired by hand after setText, so whatever the panel
				// does on leaving the field runs before OK is set.
				for (FocusListener l : dir.getFocusListeners())
					l.focusLost(new FocusEvent(dir, FocusEvent.FOCUS_LOST));
				((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
			});
			new MERGB_File_Merge().run("");
			// Closes what the run left open before the next run's dialogs are answered.
			closeWindows();
		}

		for (String ext : new String[] { "tif", "ppm", "jp2" }) {
			ImageInputStream in = ImageIO.createImageInputStream(new File(save, "a_t-0001_z-zproj[-]_Combined_RGB." + ext));
			ImageReader reader = ImageIO.getImageReaders(in).next();
			// The reader is picked from the file's content, so a provider listing this suffix
			// shows that the format matches the file name.
			assertTrue(ext, Arrays.asList(reader.getOriginatingProvider().getFileSuffixes()).contains(ext));
			reader.setInput(in);
			BufferedImage rgb = reader.read(0);
			// Alpha is masked off; each pixel must be 3 i in red and 6 i in green, each wrapped to
			// a byte, with blue zero.
			for (int i = 0; i < 200; i++)
				assertEquals(ext, ((i * 3) & 0xff) << 16 | ((i * 6) & 0xff) << 8, rgb.getRGB(i % 20, i / 20) & 0xffffff);
			in.close();
		}
	}
}
