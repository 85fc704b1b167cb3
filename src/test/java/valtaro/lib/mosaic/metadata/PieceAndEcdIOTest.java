package valtaro.lib.mosaic.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PieceAndEcdIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void pieceFileRowsBreakWhereXFallsBack() throws Exception {
		// Entries may share a line; the second row starts where x drops from 180 to 0.
		PieceIO piece = new PieceIO();
		// Each entry is an x y z triple; offsets are indexed [x][y], with the first row as y 0.
		assertTrue(piece.readFile(write("Coordinate.txt", "0 72 0 90 72 0\n180 72 0\n0 0 0\n90 0 0\n180 0 0\n")));
		assertEquals(3, piece.getXImages());
		assertEquals(2, piece.getYImages());
		assertArrayEquals(new double[] { 180, 72 }, piece.getOffsets()[2][0], 0);
		assertArrayEquals(new double[] { 90, 0 }, piece.getOffsets()[1][1], 0);

		// In a single column x never rises, so each image is a row of its own.
		assertTrue(piece.readFile(write("column.txt", "0 72 0\n0 0 0\n")));
		assertEquals(1, piece.getXImages());
		assertEquals(2, piece.getYImages());

		// The last entry has only two numbers, so the file is refused.
		assertFalse(new PieceIO().readFile(write("short.txt", "0 72 0\n90 72\n")));
	}

	@Test
	public void ecdRowsAreFlippedOnReadAndWrittenBackTheSameWay() throws Exception {
		// For 3 x 2 images the header gives 4 X edges (2 per row) and 3 Y edges (1 per column),
		// followed by one pair per edge.
		File ecd = write("edgeout.ecd", "4 3\n1 2\n3 4\n5 6\n7 8\n9 10\n11 12\n13 14\n");
		EcdIO io = new EcdIO();
		io.setNumImages(3, 2);
		assertTrue(io.readFile(ecd));
		// The first X edges belong to the lower row (y 1); Y edges run column by column.
		assertArrayEquals(new double[] { 1, 2 }, io.getDisplacementsX()[1][1], 0);
		assertArrayEquals(new double[] { 7, 8 }, io.getDisplacementsX()[2][0], 0);
		assertArrayEquals(new double[] { 11, 12 }, io.getDisplacementsY()[1][0], 0);

		io.getDisplacementsX()[2][0][0] = -1.5;
		// Values are written back with three decimals, in the order they were read.
		assertTrue(io.updateFile(ecd));
		assertEquals(List.of("4 3", "1.000 2.000", "3.000 4.000", "5.000 6.000", "-1.500 8.000", "9.000 10.000",
				"11.000 12.000", "13.000 14.000"), Files.readAllLines(ecd.toPath()));

		EcdIO other = new EcdIO();
		other.setNumImages(2, 3);
		// A 2 x 3 grid needs 3 X edges and 4 Y edges, which does not match the header 4 3.
		assertFalse(other.readFile(ecd));
		io.setNumImages(3, 2);
		// A line of three numbers is not a displacement pair.
		assertFalse(io.readFile(write("odd.ecd", "4 3\n1 2 3\n")));
	}
}
