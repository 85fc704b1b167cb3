/*
 * Runs the max-heap console driver with scripted standard input and captures what it prints,
 * splitting it at each --heap-- marker. Piece k, counted from 1, is then the heap shown after the
 * k-th command.
 */
package valtaro.lib.algorithms.maxheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class mhDriverTest {
	/** Hands out one typed line per read, as a terminal does. */
	static class TypedLines extends InputStream {
		private final String[] _lines;
		private int _next = 0;

		TypedLines(String... lines) {
			_lines = lines;
		}

		@Override
		public int read() {
			// Single-byte reads are refused, so the driver passes only if it reads its input in
			// blocks.
			throw new UnsupportedOperationException();
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (_next == _lines.length)
				return -1;
			// Each call hands back exactly one line with its newline, as a terminal returns one
			// typed line at a time.
			byte[] line = (_lines[_next++] + "\n").getBytes();
			System.arraycopy(line, 0, b, off, line.length);
			return line.length;
		}
	}

	/** Runs the driver on the input and returns the heaps it printed. */
	private static String[] run(InputStream input) {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(input);
			System.setOut(new PrintStream(printed, true));
			// Anything the driver writes to standard error is discarded.
			System.setErr(new PrintStream(new ByteArrayOutputStream()));
			mhDriver.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString().split("--heap--");
	}

	@Test
	public void extractRemovesTheLargest() {
		String[] heaps = run(new TypedLines("i", "5", "i", "9", "i", "2", "e"));
		// The heap prints one level per line: 9 on top, and 5 and 2 below it.
		assertTrue(heaps[3].startsWith("\n9 \n5 2"));
		assertTrue(heaps[4].startsWith("\n5 \n2"));
	}

	@Test
	public void readsEveryLineOfPipedInput() {
		String[] heaps = run(new ByteArrayInputStream("i\n5\ni\n9\ne\n".getBytes()));
		// Three commands give three heaps, plus the text before the first marker.
		assertEquals(4, heaps.length);
		assertTrue(heaps[3].startsWith("\n5 \n"));
	}
}
