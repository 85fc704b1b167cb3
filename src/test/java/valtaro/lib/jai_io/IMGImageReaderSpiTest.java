/*
 * Checks that IMGImageReaderSpi accepts a file written by ImgFileWriter and refuses one whose
 * signature differs. It also checks that canDecodeInput leaves the file pointer where it found it.
 */
package valtaro.lib.jai_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.lib.io.RTS2000.ImgFileWriter;

public class IMGImageReaderSpiTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyFilesWithTheNikonSignatureAreDecoded() throws Exception {
		File good = folder.newFile("good.img");
		ImgFileWriter.write(good, new ImgFileWriter.Sequence(4, 2, 8, 1, new int[] { 1, 1, 1 }));
		File bad = folder.newFile("bad.img");
		Files.write(bad.toPath(), "NIKONRAW and more bytes".getBytes("US-ASCII"));
		IMGImageReaderSpi spi = new IMGImageReaderSpi();

		try (RandomAccessFile in = new RandomAccessFile(bad, "r")) {
			assertFalse(spi.canDecodeInput(in));
		}
		// the reader that follows reads the same file, so the position must stay where it was
		try (RandomAccessFile in = new RandomAccessFile(good, "r")) {
			// If the check read from the current position, the bytes after offset 5 would not
			// match the signature. Accepting the file here shows the check looks at the start of
			// the file.
			in.seek(5);
			assertTrue(spi.canDecodeInput(in));
			assertEquals(5, in.getFilePointer());
		}
	}
}
