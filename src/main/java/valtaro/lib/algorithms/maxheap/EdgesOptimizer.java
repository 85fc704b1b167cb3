package valtaro.lib.algorithms.maxheap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * <p>Title: EdgesOptimizer.java</p>
 * <p>Description: Places the tiles of a mosaic along their best scored edges.
 *  Starting from tile (0, nY-1) at its nominal offset, the edge with the highest
 *  score that reaches a tile not yet placed is taken from the heap each time
 *  (a maximum spanning tree), so a badly scored displacement is only used when
 *  no better one reaches its tile.
 *  Scores are kept per edge: scoresX[y][x] for the edge between tiles (x,y) and
 *  (x+1,y), scoresY[y][x] for the edge between (x,y) and (x,y+1), y counted from
 *  the top row.  Integer.MAX_VALUE marks an edge set by hand.
 *  scores.txt holds "nX nY" on its first line, then nY lines of nX-1 X edge
 *  scores, then nY-1 lines of nX Y edge scores.
 * </p>
 */

public class EdgesOptimizer extends MaxHeap {
	/**
	 * X edge scores, [nY][nX-1].
	 */
	public int[][] scoresX;
	/**
	 * Y edge scores, [nY-1][nX].
	 */
	public int[][] scoresY;
	private int nXImages,
		nYImages;

	/**
	 * Heap node keyed by the score of the edge it carries; (nX, nY) is the left
	 * or upper tile of the edge.
	 */
	class EdgeNode extends Node {
		public EdgeNode(int nScore, int nX, int nY, boolean bXEdge) {
			super(nScore);
			this.nX = nX;
			this.nY = nY;
			this.bXEdge = bXEdge;
		}
		private int nX, nY;
		private boolean bXEdge;
	} // class EdgeNode

	/**
	 * Scores are left unset until readFile.
	 */
	public EdgesOptimizer(int nXImages, int nYImages) {
		this.nXImages = nXImages;
		this.nYImages = nYImages;
	}

	/**
	 * Keeps the given arrays, so changes made to them later are written by writeFile.
	 */
	public EdgesOptimizer(int nXImages, int nYImages, int[][] scoresX, int[][] scoresY) {
		this(nXImages, nYImages);
		this.scoresX = scoresX;
		this.scoresY = scoresY;
	}

	/**
	 * reads the scores from a scores file.
	 * @param fScores File to read.
	 * @return false when the file is missing, malformed or made for another grid.
	 */
	public boolean readFile(File fScores) {
		// New arrays are filled so that a refused or failed read leaves the current scores
		// untouched.
		int[][] nX = new int[this.nYImages][this.nXImages - 1];
		int[][] nY = new int[this.nYImages - 1][this.nXImages];
		try (Scanner in = new Scanner(fScores)) {
			// The grid size on the first line must match this optimizer's, or the file is refused.
			if( in.nextInt() != this.nXImages || in.nextInt() != this.nYImages )
				return false;
			for( int y = 0; y < this.nYImages; y++ )
				for( int x = 0; x < this.nXImages - 1; x++ )
					nX[y][x] = in.nextInt();
			for( int y = 0; y < this.nYImages - 1; y++ )
				for( int x = 0; x < this.nXImages; x++ )
					nY[y][x] = in.nextInt();
			// Any token left after the expected scores marks the file as malformed.
			if( in.hasNext() )
				return false;
		} catch(IOException | NoSuchElementException e) {
			// NoSuchElementException also covers too few numbers and non-integer tokens; a missing
			// file is an IOException.
			return false;
		}
		this.scoresX = nX;
		this.scoresY = nY;
		return true;
	} // readFile

	/**
	 * writes the current scores to a scores file.
	 * @param fScores File to write.
	 * @return true if written, false otherwise.
	 */
	public boolean writeFile(File fScores) {
		try (FileWriter out = new FileWriter(fScores)) {
			out.write(this.nXImages + " " + this.nYImages + "\n");
			// X rows are written before Y rows, the order readFile expects, so both arrays must be
			// set.
			for( int[][] scores : new int[][][] { this.scoresX, this.scoresY } )
				for( int[] row : scores ) {
					for( int x = 0; x < row.length; x++ )
						out.write((x > 0 ? " " : "") + row[x]);
					out.write("\n");
				}
		} catch(IOException e) {
			return false;
		}
		return true;
	} // writeFile

	/**
	 * calculates the tile positions along the best scored edges.
	 * Across an X edge pos(x+1,y) = pos(x,y) + offsets[x+1][y] - offsets[x][y] + displacementsX[x+1][y],
	 * across a Y edge pos(x,y) = pos(x,y+1) + offsets[x][y] - offsets[x][y+1] + displacementsY[x][y];
	 * either is used backwards when the tile it leads from is the one not yet placed.
	 *
	 * @return double[nX][nY][2] tile positions, tile (0, nY-1) at its nominal offset.
	 */
	public double[][][] calculateDisplacements(double[][][] offsets, double[][][] displacementsX, double[][][] displacementsY) {
		double[][][] pos = new double[this.nXImages][this.nYImages][2];
		boolean[][] bPlaced = new boolean[this.nXImages][this.nYImages];
		// Tile (0, nY-1) anchors the layout, and every other position is relative to it.
		pos[0][this.nYImages - 1][0] = offsets[0][this.nYImages - 1][0];
		pos[0][this.nYImages - 1][1] = offsets[0][this.nYImages - 1][1];
		this.place(bPlaced, 0, this.nYImages - 1);
		// Only edges from placed tiles enter the heap, so each extracted edge touches at least one
		// placed tile.
		while( this.extractNode() ) {
			EdgeNode edge = (EdgeNode)this.currentMax;
			/* the edge leads from tile a to tile b by the displacement d */
			int ax = edge.nX, ay = edge.bXEdge ? edge.nY : edge.nY + 1,
				bx = edge.bXEdge ? edge.nX + 1 : edge.nX, by = edge.nY;
			// Both ends placed means a better edge reached the tile after this one was queued.
			// Using this edge would close a cycle.
			if( bPlaced[ax][ay] == bPlaced[bx][by] )
				continue;
			// The displacement is indexed by the edge's b tile, so it is taken before a and b may
			// be swapped.
			double[] d = edge.bXEdge ? displacementsX[bx][by] : displacementsY[bx][by];
			double dSign = 1;
			// Backwards the relation is inverted. With offsets 0 and 100 and d = 3, forward gives
			// pos(b) = pos(a) + 103 and backwards gives pos(a) = pos(b) - 103.
			if( bPlaced[bx][by] ) {
				/* backwards: b is placed, a follows */
				int t = ax; ax = bx; bx = t;
				t = ay; ay = by; by = t;
				dSign = -1;
			}
			for( int k = 0; k < 2; k++ )
				pos[bx][by][k] = pos[ax][ay][k] + offsets[bx][by][k] - offsets[ax][ay][k] + dSign * d[k];
			// Queues the new tile's edges. The grid is connected, so the loop ends with every tile
			// placed.
			this.place(bPlaced, bx, by);
		} // while
		return pos;
	} // calculateDisplacements

	/**
	 * marks the tile placed and puts its edges to tiles not yet placed in the heap.
	 */
	private void place(boolean[][] bPlaced, int x, int y) {
		bPlaced[x][y] = true;
		// The left edge is scoresX[y][x-1], and its node carries the left tile x-1. A tile can be
		// queued from several placed neighbours, and the loop drops the extra copies.
		if( x > 0 && !bPlaced[x - 1][y] )
			this.intInsertNode(new EdgeNode(this.scoresX[y][x - 1], x - 1, y, true));
		if( x < this.nXImages - 1 && !bPlaced[x + 1][y] )
			this.intInsertNode(new EdgeNode(this.scoresX[y][x], x, y, true));
		// The upper edge is scoresY[y-1][x], carried by the upper tile y-1.
		if( y > 0 && !bPlaced[x][y - 1] )
			this.intInsertNode(new EdgeNode(this.scoresY[y - 1][x], x, y - 1, false));
		if( y < this.nYImages - 1 && !bPlaced[x][y + 1] )
			this.intInsertNode(new EdgeNode(this.scoresY[y][x], x, y, false));
	} // place
} // class
