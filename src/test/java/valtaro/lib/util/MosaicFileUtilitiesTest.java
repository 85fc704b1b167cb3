/*
 * Checks how MosaicFileUtilities builds the montage layout's file names and how it finds stacks
 * and channel folders inside a directory.
 */
package valtaro.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MosaicFileUtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsTheNamesOfTheLayout() {
		String s = File.separator;
		// The channel index 1 becomes folder chan2, and t and z are padded to four digits.
		assertEquals("d" + s + "b" + s + "Montage1" + s + "chan2" + s + "b_t-0003_z-0012[-].pgm",
				MosaicFileUtilities.formatZFilePath("d", "b", 1, 1, 3, 12));
		// Without a z index the form gives the zproj name, and channel 3 becomes chan4.
		assertEquals("d" + s + "b" + s + "Montage0" + s + "chan4" + s + "b_t-0000_z-zproj[-].pgm",
				MosaicFileUtilities.formatZFilePath("d", "b", 0, 3, 0));
		assertEquals(new File("d", "b_t-0000_z-0001[-]N.pgm"), MosaicFileUtilities.getNormalizedFilename(new File("d", "b_t-0000_z-0001[-].pgm")));
		// A name without the t and z part gives no normalized name.
		assertNull(MosaicFileUtilities.getNormalizedFilename(new File("d", "b[-].tif")));
		assertEquals(new File("d", "b[-]_Combined_RGB.tif"), MosaicFileUtilities.getCombinedRGBFilename(new File("d", "b[-]_Combined.tif")));
	}

	@Test
	public void findsStacksAndContiguousChannels() throws Exception {
		File dir = tmp.getRoot();
		// The .tif file is there to show that only .pgm names are counted.
		for (String name : new String[] { "b_t-0000_z-0001[-].pgm", "b_t-0000_z-0000[-].pgm", "b_t-0000_z-zproj[-].pgm",
				"b_t-0000_z-0000[-]N.pgm", "b_t-0000_z-0000[-].tif" })
			new File(dir, name).createNewFile();
		assertEquals(new File(dir, "b_t-0000_z-zproj[-].pgm"), MosaicFileUtilities.getProjectedFile(dir));
		// Normalized stacks come first when there are any; the projection is never among them.
		assertEquals(List.of(new File(dir, "b_t-0000_z-0000[-]N.pgm")), MosaicFileUtilities.getNonProjectedFiles(dir));
		assertEquals(List.of(new File(dir, "b_t-0000_z-0000[-].pgm"), new File(dir, "b_t-0000_z-0001[-].pgm")),
				MosaicFileUtilities.getNonProjectedFiles(dir, false));

		assertFalse(MosaicFileUtilities.isBaseDirectory(dir));
		// Without chan folders the directory is not a base directory, and getChannels returns
		// null.
		assertNull(MosaicFileUtilities.getChannels(dir));
		new File(dir, "chan1").mkdir();
		new File(dir, "chan3").mkdir();
		assertTrue(MosaicFileUtilities.isBaseDirectory(dir));
		// chan3 is not returned while chan2 is missing, so only channels running on from chan1
		// without a gap are returned.
		assertArrayEquals(new File[] { new File(dir, "chan1") }, MosaicFileUtilities.getChannels(dir));
		new File(dir, "chan2").mkdir();
		assertEquals(3, MosaicFileUtilities.getChannels(dir).length);
	}
}
