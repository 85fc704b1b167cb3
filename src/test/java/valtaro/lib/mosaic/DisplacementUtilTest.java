package valtaro.lib.mosaic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisplacementUtilTest {
	/**
	 * 2 x 2 tiles 32 apart, top row (y 0) at 32. The lower row is chained first; the top right tile
	 * keeps its estimate from below when the one from its left is within 2 pixels, else the mean.
	 */
	@Test
	public void chainsFromTheLowerRowAndAveragesDisagreeingEstimates() {
		// Arrays are indexed [x][y]; the lower-left tile (0, 1) is the origin.
		double[][][] offsets = { { { 0, 32 }, { 0, 0 } }, { { 32, 32 }, { 32, 0 } } };
		double[][][] dX = { { { 0, 0 }, { 0, 0 } }, { { 4, 1 }, { 2, 1 } } };
		double[][][] dY = { { { 0, 3 }, { 0, 0 } }, { { 0, 3 }, { 0, 0 } } };
		DisplacementUtil du = new DisplacementUtil();
		du.setDisplacements(dX, dY);

		double[][][] pos = du.calculateTotalOffsetsN(offsets, dX, dY);
		assertArrayEquals(new double[] { 0, 0 }, pos[0][1], 0);
		// (0, 0) + 32 across + dX[1][1] (2, 1) = (34, 1).
		assertArrayEquals(new double[] { 34, 1 }, pos[1][1], 0);
		// (0, 0) + 32 up + dY[0][0] (0, 3) = (0, 35).
		assertArrayEquals(new double[] { 0, 35 }, pos[0][0], 0);
		// From below: (34, 1) + (0, 32) + (0, 3) = (34, 36); it is 2 from the left estimate, so it
		// is kept.
		assertArrayEquals(new double[] { 34, 36 }, pos[1][0], 0); // from the left: 36, 36
		assertEquals(34, du.getMaxX());
		assertEquals(36, du.getMaxY());

		dX[1][0][0] = 6; // from the left: 38, 36
		// Now 4 apart, so x becomes (34 + 38) / 2 = 36.
		assertArrayEquals(new double[] { 36, 36 }, du.calculateTotalOffsetsN(offsets, dX, dY)[1][0], 0);
		assertEquals(36, du.getMaxX());
	}
}
