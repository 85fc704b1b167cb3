package valtaro.lib.algorithms.maxheap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>Title: mhDriver.java</p>
 * <p>Description: simple driver for the max heap operation.</p>
 *
 */

public class mhDriver {
	private static BufferedReader in;

	/**
	 * Reads commands line by line: "i", then an integer on the next line to insert, or "e" to
	 * extract. Any other line is ignored.
	 */
	public static void main(String[] args) {
		try {
			MaxHeap t = new MaxHeap();
			in = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("1.  'i' to insert");
			System.out.println("2.  'e' to extract");
			while(true) {
				System.out.print(">");
				boolean bRet = false;
				// At end of input readLine returns null, so val.equals throws and the program
				// exits through the catch.
				String val = getLine();
				if( val.equals("i") ) {
					val = getLine();
					// A non-numeric value throws NumberFormatException, which ends the loop
					// through the catch below.
					bRet = t.insertNode(new Integer(val).intValue());
					if( bRet ) t.debugPrint();
					else { System.out.println("error, insertNode");break;
					}
				} else if( val.equals("e") ) {
					bRet = t.extractNode();
					if( !bRet ) {
						System.out.println("error, nothing more to extract");
					} else t.debugPrint();
				} // else if(e);
			} // while
		}
		catch(Exception e) {
			System.out.println("Exception has occurred:"+e.getMessage());
			e.printStackTrace();
		}
	} // main

	private static String getLine() throws IOException {
		// One reader serves every call, so lines it has buffered ahead are not lost.
		return in.readLine();
	}
} // class
