package valtaro.lib.algorithms.maxheap;

import java.util.Vector;

/**
 * <p>Title: MaxHeap.java</p>
 * <p>Description: Implements a max heap structure in a binary tree
 *  interface implementation allows both variable lengths and maximal depths and
 *  heights of the tree.
 *  This particular implementation allows the finding of the largest element in the
 *  heap in a implementation of arb size.  The elements are of type integer.
 *  The heap is stored in an array (vector), children of index i live at
 *  2i+1 and 2i+2.
 * </p>
 */

public class MaxHeap {
	/**
	 * the current max element of the heap.
	 */
	protected Node currentMax;

	/**
	 * Node structure holding the values.
	 */
	public class Node {
		public Node(int nVal) {
			this.nVal = nVal;
		}
		private int nVal; /* value of the node */
		protected Node leftChild,
				rightChild,
				parent;
	} // class node
    
	/**
	 * Holds the heap in level order, children of index i at 2i+1 and 2i+2, so the largest value is
	 * at index 0.
	 */
	private Vector vecNodes; /* array based implementation */
	/**
	 * Counts the stored nodes and matches vecNodes.size() after every insert and extract; it is
	 * the slot the next insert goes to.
	 */
	private int nCurrent = 0; /* current size of the heap */
	
	public MaxHeap() {
		// Starts with room for 200 entries and grows by 200 at a time.
		this.vecNodes = new Vector(200, 200);
	}
	
	/**
	 * inserts the node into the heap.
	 * @param nVal int value to be inserted into the tree.
	 * @return true for no error false otherwise.  yeah, useless.
	 */
	public boolean insertNode(int nVal) {
		Node tNode = new Node( nVal );
		return this.intInsertNode( tNode );
	} // nodeInsert
	
	/**
	 * extracts the top value of the heap, and performs a bubbleDown method
	 *
	 * steps are:<br>
	 * 1 - check for head existance.
	 * 2 - check for data/count.
	 * 3 - copy the big value to the current max.
	 * 4 - replace the top of the heap with the data at the bottom of the heap.
	 * 5 - remove the element at the end of the nodes.
	 *
	 * @return boolean. true if a value was extracted, false if the heap is empty.
	 */
	public boolean extractNode() {
		// Returns false on an empty heap and leaves currentMax as it was.
		boolean bRet = false;
		// 1 - check for head existance.
		if( this.vecNodes.size() == 0 )
			return bRet;

		// 2 - check for data.
		if( this.nCurrent == 0 )
			return bRet;

		/* 3 - copy the big value to the current max. */
		this.currentMax = (Node)this.vecNodes.get(0);

		// 4 - replace the top of the heap with the data at the bottom of the heap.
		this.vecNodes.setElementAt(vecNodes.get(this.nCurrent-1),0);

		// 5 - remove the element at the end of the nodes.
		this.vecNodes.removeElementAt(this.nCurrent-1);

		// one less size.
		this.nCurrent--;

		// Sifts the moved last element down from the root; on a heap that is now empty, bubbleDown
		// returns at once.
		this.bubbleDown(0);
		bRet = true;
		return bRet;
	} // extractNode

	/**
	 * returns the maximum value in the heap.
	 * @return int.  returns -1 for error
	 */
	public int getMaxVal() {
		// -1 is also a valid stored value, so a result of -1 does not always mean "nothing
		// extracted".
		int nVal = -1;
		if( this.currentMax == null )
			return nVal;
		// Gives the value taken by the last extractNode, not the current root; it stays -1 until
		// the first extraction.
		return this.currentMax.nVal;
	} // getMaxVal()

	/**
	 * simple method to print a simple heap structure.
	 */
	public void debugPrint() {
		int nlvl = 0,
			ncur = 0;
		Node tNode = null;

		System.out.println("--heap--");
		while( ncur < this.vecNodes.size()) {

			tNode = (Node)this.vecNodes.get(ncur);
			System.out.print(tNode.nVal+" ");
			// nlvl holds the index of the last node on each level: 0, 2, 6, 14, and so on (2 +
			// 2*nlvl), so a newline is printed after each full level.
			if( ncur == (nlvl) ) {
				// newline if at the end of the level
				if( nlvl == 0 )
					nlvl = 2;
				else
					nlvl = (2 + (nlvl * 2));
				System.out.println("");
			}
			ncur++;
		} // while
		System.out.println("\n-------");
	} // debugPrint()

	/**
	 * bubbles up the values from the leaves to the root of the heap.
	 *
	 * Steps are:<br>
	 * 1 - Get the parent of element.
	 * 2 - check to see if max is less than the current. if parent , swap with parent
	 * 3 - get parent index
	 * 4 - recurse until the root is reached.
	 *
	 * @param nCurPos int, position in the nodes array that is being changed
	 * @return boolean true if success false otherwise
	 */
	private boolean bubbleUp(int nCurPos) {
		/* get current value */
		Node parent = (Node)this.vecNodes.get(this.getParentInd(nCurPos));
		// Assumes nCurPos > 0; for index 0 getParentInd gives 0 and the root would be compared
		// with itself.
		Node current = (Node)this.vecNodes.get(nCurPos);

		/* grab the current spots parent, perform swap */
		if( parent.nVal < current.nVal ) {
			this.vecNodes.setElementAt(parent, nCurPos);
			this.vecNodes.setElementAt(current, this.getParentInd(nCurPos));
		} // if parent is less than current val.
		/* add 1 less to rec pos */
		if( this.getParentInd(nCurPos) == 0 ) return true;
		// Keeps walking up to the root even after a step that did not swap, so one insert costs
		// O(log n) comparisons either way.
		return this.bubbleUp( this.getParentInd(nCurPos) );
	} // bubbleUp

	/**
	 * simple method to get the parent index number.
	 *
	 * @param nLCurIndex int, the current index to find the parent for
	 * @return int, the parent index.
	 */
	private int getParentInd(int nLCurIndex) {
		// Equals (i-1)/2 for i >= 1: for example i=5 gives ceil(1.5) = 2 and i=6 gives ceil(2.0) =
		// 2. For i=0 it gives ceil(-1) = 0, which is -0.0 cast to 0.
		return (int)Math.ceil((nLCurIndex/2d) - 1);
	}  // getParentIndex

	/**
	 * recursively moves a node from any location down the heap, swapping with
	 * the larger child where needed
	 *
	 * @param nIndex int,  the current/starting nodeIndex.
	 * @return boolean, true if the node has no children, false otherwise
	 */
	private boolean bubbleDown(int nIndex) {
		// Bounds by vecNodes.size(), which matches nCurrent, so an index past the end ends the
		// recursion.
		if( nIndex >= this.vecNodes.size()) return true;
		Node current = (Node)this.vecNodes.get(nIndex);
		Node child2 = null;
		Node child1 = null;

		int c2val = 0,
			c1val = 0;

		if( (2*nIndex)+1 < this.vecNodes.size()) {
			child1 = (Node)this.vecNodes.get((2*nIndex)+1);
			c1val = child1.nVal;
		}
		if( (2*nIndex)+2 < this.vecNodes.size()) {
			child2 = (Node)this.vecNodes.get((2*nIndex)+2);
			c2val = child2.nVal;
		}

		// A leaf cannot move down any further.
		if( (child1 == null) && (child2 == null) )
			return true;

		/* find largest of left and right; a missing right child never wins */
		if( child2 == null || c1val > c2val ) {
			/* swap up need be */
			if(c1val > current.nVal) {
				/* swap the child with the current */
				this.vecNodes.setElementAt(child1, nIndex);
				/* set the current to be where the child node index */
				this.vecNodes.setElementAt(current, (2* nIndex) + 1 );
				/* recurse */
				this.bubbleDown((2* nIndex) + 1);
			} // if
		} else {
			// Ties between the children go to the right child. A child is only swapped in when it
			// is strictly larger, so equal values stay in place.
			if(c2val > current.nVal) {
				/* swap the child with the current */
				this.vecNodes.setElementAt(child2, nIndex);
				/* set the current to be where the child node index */
				this.vecNodes.setElementAt(current, (2* nIndex) + 2);
				/* recurse */
				this.bubbleDown((2* nIndex) + 2);
			} // if
		} // else
		// false only means the node had children, whether or not a swap took place.
		return false;
    } // bubbleDown() recursive version

	/**
	 * inserts the node into the heap.
	 * @param tNode Node : node to insert.
	 * @return true for no err, false otherwise.
	 */
	protected boolean intInsertNode(Node tNode) {
		// Appends at the end; the node then moves up to its place.
		this.vecNodes.add(this.nCurrent, tNode);
		/* no elements yet, this needs to be the location */
		if( this.nCurrent == 0 ) {
			this.nCurrent++;
			return true;
		}
		// Must run before nCurrent is incremented, because nCurrent is still the index of the new
		// node.
		this.bubbleUp(this.nCurrent);
		this.nCurrent++;
		return true;
	} // intInsertNode
} // class
