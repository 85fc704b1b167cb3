/*
 * Tests that the edge optimizer places tiles along the best-scored edges. It also checks that,
 * with equal scores, DisplacementUtil's path through scores.txt matches its plain
 * calculateTotalOffsetsN result. A last test writes a scores file, reads it back, and checks that
 * it is refused for a grid of another size.
 */
package valtaro.lib.algorithms.maxheap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.lib.mosaic.DisplacementUtil;

public class EdgesOptimizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 3 x 2 grid, 90 px apart, top row at y 72 (as Coordinate.txt lists it). */
	private static double[][][] grid() {
		double[][][] offsets = new double[3][2][];
		// Tile (x, y) sits 90 x across and 72 (1 - y) up, so row 0 is the top row.
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				offsets[x][y] = new double[] { 90 * x, 72 * (1 - y) };
		return offsets;
	}

	@Test
	public void followsTheBestScoredEdgesInBothDirections() {
		double[][][] offsets = grid();
		double[][][] dX = new double[3][2][], dY = new double[3][2][];
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++) {
				dX[x][y] = new double[] { 2, 1 };
				dY[x][y] = new double[] { -1, 3 };
			}
		dY[0][0] = new double[] { 40, -30 }; // wrong, and scored 1
		// Tree from (0,1): right to (1,1), up to (1,0), right to (2,0), then (0,0) leftwards and
		// (2,1) downwards, against the stored edge directions.
		int[][] scoresX = { { 30, Integer.MAX_VALUE }, { 50, 5 } };
		int[][] scoresY = { { 1, 40, 20 } };
		double[][][] pos = new EdgesOptimizer(3, 2, scoresX, scoresY).calculateDisplacements(offsets, dX, dY);
		// Each x step adds 92 across and 1 up, and the step from row 1 up to row 0 adds 75 up and
		// -1 across. Tile (2, 0), reached from (0, 1) through (1, 1) and (1, 0), is at 92 - 1 + 92
		// = 183 across and 1 + 75 + 1 = 77 up.
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				assertArrayEquals("tile " + x + "," + y, new double[] { 90 * x + 2 * x - (1 - y), 72 * (1 - y) + x + 3 * (1 - y) },
						pos[x][y], 1e-9);
	}

	@Test
	public void equalScoresFromScoresFileAgreeWithCalculateTotalOffsetsN() throws Exception {
		File dir = tmp.getRoot();
		File piece = new File(dir, "Coordinate.txt"), ecd = new File(dir, "edgeout.ecd"), scores = new File(dir, "scores.txt");
		Files.writeString(piece.toPath(), "0 72 0\n90 72 0\n180 72 0\n0 0 0\n90 0 0\n180 0 0\n");
		// There are 4 x-edges of (2, 1) and 3 y-edges of (-1, 3), so every loop of tiles sums to
		// zero. Any spanning tree, however ties among the equal 7s are broken, therefore gives the
		// same positions.
		Files.writeString(ecd.toPath(), "4 3\n2 1\n2 1\n2 1\n2 1\n-1 3\n-1 3\n-1 3\n");
		Files.writeString(scores.toPath(), "3 2\n7 7\n7 7\n7 7 7\n");
		DisplacementUtil du = new DisplacementUtil();
		assertTrue(du.readFiles(piece, ecd));
		double[][][] smart = du.calculateTotalOffsetsSmart(scores);
		double[][][] plain = du.normalizeCoordinates(du.calculateTotalOffsetsN());
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				assertArrayEquals(plain[x][y], smart[x][y], 1e-9);
	}

	@Test
	public void scoresFileRoundTripsAndIsRefusedForAnotherGrid() {
		File scores = new File(tmp.getRoot(), "scores.txt");
		int[][] scoresX = { { 1, 2 }, { 3, 4 } }, scoresY = { { 5, 6, 7 } };
		EdgesOptimizer eo = new EdgesOptimizer(3, 2, scoresX, scoresY);
		// The written file must carry this edit, made after construction.
		scoresX[1][0] = Integer.MAX_VALUE; // edited through the caller's alias, as MEManual does
		assertTrue(eo.writeFile(scores));

		EdgesOptimizer read = new EdgesOptimizer(3, 2);
		assertTrue(read.readFile(scores));
		assertArrayEquals(scoresX, read.scoresX);
		assertArrayEquals(scoresY, read.scoresY);

		// A 2 x 3 optimizer refuses a file written for 3 x 2 tiles, and a missing file gives
		// false.
		assertFalse(new EdgesOptimizer(2, 3).readFile(scores));
		assertFalse(new EdgesOptimizer(3, 2).readFile(new File(tmp.getRoot(), "missing.txt")));
	}
}
