/*
 * Runs Piece_File_Generation for a 3 x 2 grid of 100 x 80 images with 10 percent overlap, then
 * checks the Coordinate.txt it writes and the edgeout.ecd written beside it.
 */
package valtaro.lib.mosaic.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.TestSupport;

public class Piece_File_GenerationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCoordinatesTopRowFirstAndZeroEdges() throws Exception {
		File dir = tmp.getRoot();
		TestSupport.macro("images=3 images_0=2 image=100 image_0=80 percent=10 path=["
				+ new File(dir, "Coordinate.txt") + "]");
		new Piece_File_Generation().run("");

		List<String> coords = Files.readAllLines(new File(dir, "Coordinate.txt").toPath());
		// The step is 100 * 0.9 = 90 in x and 80 * 0.9 = 72 in y, and the top row, at y 72, is
		// written first.
		assertEquals(List.of("0 72 0", "90 72 0", "180 72 0", "0 0 0", "90 0 0", "180 0 0"), coords);
		List<String> ecd = Files.readAllLines(new File(dir, "edgeout.ecd").toPath());
		// A 3 x 2 grid has 2*2 = 4 horizontal and 3*1 = 3 vertical edges, which are followed by 7
		// zero pairs.
		assertEquals("4 3", ecd.get(0));
		assertEquals(8, ecd.size());
		for (String pair : ecd.subList(1, 8))
			assertEquals("0.000 0.000", pair);
	}
}
