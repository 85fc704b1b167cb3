/*
 * Tests for PageNameParser and XYLogParser. PageNameParser turns page-name text (offsets,
 * resolution and a higher-dimensions table read by column) into per-dimension values, and throws
 * IllegalArgumentException on malformed text. XYLogParser reads a stage-position log with one tile
 * folder per row and arranges the tiles into a grid, top row first, refusing grids that are
 * broken.
 */
package valtaro.lib.io.Fluoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FluoviewParsersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A page name of 3 slices and 2 channels, 0.5 um a pixel. */
	public static final String PAGE_NAME = "Offset 0.0 0.0\nResolution 0.5 0.5\n[Higher Dimensions]\nName Z Ch\n"
			+ "Spatial Position 1 1\nCalibrated Position 0.0 1.0\nUnits um ch\nNumber Of Positions 3 2\n";

	@Test
	public void pageNameGivesDimensionsByColumnAndRefusesMalformedSections() {
		// Values are taken by column of the Name row: Z gets spatial position 2 and calibrated
		// position 3.0, and T gets 5 positions with unit s. The Units row may hold fewer entries
		// than there are names, and .25 is read without a leading zero.
		PageNameParser p = new PageNameParser("Offset 1.5 .25\nResolution 0.5 0.25\n[Higher Dimensions]\nName Z T Ch\n"
				+ "Spatial Position 2 1 1\nCalibrated Position 3.0 0.0 1.0\nUnits um s\nNumber Of Positions 3 5 2\n");
		assertEquals(1.5, p.get_xOffset(), 0);
		assertEquals(.25, p.get_yOffset(), 0);
		assertEquals(.25, p.get_yResolution(), 0);
		assertEquals(2, p.get_zSpatialPosition());
		assertEquals(3.0, p.get_zCalibratedPosition(), 0);
		assertEquals("s", p.get_tUnit());
		assertEquals(3, p.get_numZ());
		assertEquals(5, p.get_numT());
		assertEquals(2, p.get_numC());

		// without Number Of Positions every dimension counts 1; an absent one has no position
		p = new PageNameParser(PAGE_NAME.replace("Ch\n", "\n").replaceAll("Number.*\n", ""));
		assertEquals(1, p.get_numZ());
		assertEquals(1, p.get_numC());
		assertEquals(-1, p.get_cSpatialPosition());
		assertNull(p.get_tUnit());
		assertEquals(0.5, new PageNameParser(PAGE_NAME).get_xResolution(), 0);

		// Each entry breaks one rule: a null text, integer resolutions, a missing section header,
		// a Name row with no known dimension, too few spatial positions, calibrated positions
		// without a decimal point, a misspelled Units key, too few counts, and Resolution placed
		// ahead of Offset.
		String[] bad = { null, PAGE_NAME.replace("0.5 0.5", "1 1"), PAGE_NAME.replace("[Higher Dimensions]\n", ""),
				PAGE_NAME.replace("Name Z Ch", "Name -"), PAGE_NAME.replace("Position 1 1", "Position 1"),
				PAGE_NAME.replace("0.0 1.0", "0 1"), PAGE_NAME.replace("Units", "Unit"), PAGE_NAME.replace("3 2", "3"),
				"Resolution 0.5 0.5\n" + PAGE_NAME.replace("Resolution 0.5 0.5\n", "") };
		// The text is passed as the assertion message, so a failing case identifies itself.
		for (String text : bad)
			assertThrows(text, IllegalArgumentException.class, () -> new PageNameParser(text));
	}

	/** A folder holding an XYSTAGE.LOG of the rows and, for each row's FileName, a folder of one file. */
	private File log(String name, String... rows) throws Exception {
		File dir = tmp.newFolder();
		// FileName is the seventh column, index 6, which is where the tile folder name is read
		// from below.
		String text = "No,XPos,YPos,ZPos,Status,PPTrack,FileName,Comment,ShiftNo\n";
		for (String row : rows) {
			text += row + "\n";
			File tile = new File(dir, row.split(",")[6]);
			tile.mkdir();
			// Each tile folder holds exactly one file, the case the parser accepts.
			new File(tile, "Image.tif").createNewFile();
		}
		File log = new File(dir, name);
		Files.writeString(log.toPath(), text);
		return log;
	}

	@Test
	public void xyLogSortsTilesTopRowFirstAndRefusesBrokenGrids() throws Exception {
		// Six tiles sit at x 0, 10 and 20 and y 0 or 8. The second row is listed out of x order,
		// so the parser has to sort by position rather than keep the row order.
		XYLogParser p = new XYLogParser(log("XYSTAGE.LOG", "1,0.0,0.0,0,1,0,A,,0", "2,10.0,0.0,0,1,0,B,,0",
				"3,20.0,0.0,0,1,0,C,,0", "4,20.0,8.0,0,1,0,F,,0", "5,0.0,8.0,0,1,0,D,,0", "6,10.0,8.0,0,1,0,E,,0"));
		assertEquals(3, p.getNumberImagesX());
		assertEquals(2, p.getNumberImagesY());
		assertEquals(10f, p.getDimensionX(), 0);
		assertEquals(8f, p.getDimensionY(), 0);
		String order = "";
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				order += p.getFile(x, y).getParentFile().getName();
		// Row 0 of the grid holds the tiles at y 8, sorted by x, and row 1 holds those at y 0. The
		// first file, by contrast, is the first row of the log.
		assertEquals("DEFABC", order);
		assertEquals("A", p.getFirstFile().getParentFile().getName());

		// rows 0.6 apart are still sorted top row first
		p = new XYLogParser(log("XYSTAGE.LOG", "1,0.0,0.0,0,1,0,A,,0", "2,10.0,0.0,0,1,0,B,,0", "3,0.0,0.6,0,1,0,C,,0",
				"4,10.0,0.6,0,1,0,D,,0", "5,0.0,1.2,0,1,0,E,,0", "6,10.0,1.2,0,1,0,F,,0"));
		order = "";
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 2; x++)
				order += p.getFile(x, y).getParentFile().getName();
		// E and F at y 1.2 come first, then C and D at 0.6, then A and B at 0.
		assertEquals("EFCDAB", order);

		File twoFiles = log("XYSTAGE.LOG", "1,0.0,0.0,0,1,0,A,,0");
		new File(twoFiles.getParentFile(), "A/Other.tif").createNewFile();
		// Refused cases: a log with a lower-case name, a tile folder with two files, a non-numeric
		// XPos, three tiles that leave a 2 x 2 grid incomplete, and a tile at y 9 among a row at y
		// 8.
		File[] bad = { log("xystage.log", "1,0.0,0.0,0,1,0,A,,0"), twoFiles, log("XYSTAGE.LOG", "1,x,0.0,0,1,0,A,,0"),
				log("XYSTAGE.LOG", "1,0.0,8.0,0,1,0,A,,0", "2,10.0,8.0,0,1,0,B,,0", "3,0.0,0.0,0,1,0,C,,0"),
				log("XYSTAGE.LOG", "1,0.0,8.0,0,1,0,A,,0", "2,10.0,9.0,0,1,0,B,,0", "3,0.0,0.0,0,1,0,C,,0",
						"4,10.0,0.0,0,1,0,D,,0") };
		for (File log : bad)
			assertThrows(log.getPath(), IllegalArgumentException.class, () -> new XYLogParser(log));
	}
}
