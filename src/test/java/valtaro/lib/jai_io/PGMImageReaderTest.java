/*
 * Writes P5 sequences with PGMImageWriter and reads them back with PGMImageReader. The tests check
 * the frame count, size, sample depth and samples, reading frames out of order. A truncated file
 * counts only whole frames, and the SPI accepts P5 but refuses ASCII P2 without moving the file
 * pointer.
 */
package valtaro.lib.jai_io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGMImageReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the frames as one PGM sequence, as MEPreprocess_RTS2000 and MENormalize_ do. */
	public static File writeSequence(File file, BufferedImage... frames) throws Exception {
		ImageWriter writer = new PGMImageWriter(new PGMImageWriterSpi());
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		writer.setOutput(out);
		// ImageIO needs prepareWriteSequence before any writeToSequence call.
		writer.prepareWriteSequence(null);
		for (BufferedImage frame : frames)
			writer.writeToSequence(new IIOImage(frame, null, null), null);
		// Closing the stream flushes it, so the file holds every frame before it is read back.
		out.close();
		return file;
	}

	/** A 3x2 frame of the given type holding these samples. */
	static BufferedImage frame(int type, int... samples) {
		BufferedImage img = new BufferedImage(3, 2, type);
		// The samples fill the single band row by row, 3 per row.
		img.getRaster().setPixels(0, 0, 3, 2, samples);
		return img;
	}

	private static int[] samples(BufferedImage img) {
		return img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null);
	}

	@Test
	public void readsWrittenSequencesBackFrameByFrameInAnyOrder() throws Exception {
		// Frame 0 starts with '\n' and ' ' bytes, right after the header's last whitespace.
		int[][] bytes = { { 10, 32, 0, 255, 7, 128 }, { 1, 2, 3, 4, 5, 6 }, { 200, 10, 32, 9, 13, 0 } };
		// 65535 and 256 exercise both bytes of a 16-bit sample, since the low byte of 256 is zero.
		int[][] shorts = { { 10, 65535, 256, 0, 4095, 32 }, { 300, 301, 302, 303, 304, 305 } };
		int[][][] both = { bytes, shorts };
		int[] types = { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY };
		for (int t = 0; t < 2; t++) {
			BufferedImage[] frames = new BufferedImage[both[t].length];
			for (int i = 0; i < frames.length; i++)
				frames[i] = frame(types[t], both[t][i]);
			File f = writeSequence(tmp.newFile(), frames);

			PGMImageReader reader = new PGMImageReader(new PGMImageReaderSpi());
			// seekForwardOnly is true, yet the frames are read below from the last one back and
			// frame 0 again afterwards.
			reader.setInput(new RandomAccessFile(f, "r"), true);
			assertEquals(frames.length, reader.getNumImages(false));
			assertEquals(3, reader.getWidth(0));
			assertEquals(2, reader.getHeight(0));
			for (int i = frames.length - 1; i >= 0; i--) {
				BufferedImage img = reader.read(i, null);
				// 8 << t gives 8 bits for the byte frames and 16 for the short frames.
				assertEquals(8 << t, img.getSampleModel().getSampleSize(0));
				assertArrayEquals(both[t][i], samples(img));
			}
			assertArrayEquals(both[t][0], samples(reader.read(0)));
		}
	}

	@Test
	public void countsOnlyWholeFramesAndSpiRefusesNonP5() throws Exception {
		File f = writeSequence(tmp.newFile(), frame(BufferedImage.TYPE_BYTE_GRAY, 1, 2, 3, 4, 5, 6),
				frame(BufferedImage.TYPE_BYTE_GRAY, 6, 5, 4, 3, 2, 1));
		byte[] all = Files.readAllBytes(f.toPath());
		// Dropping 2 bytes leaves the second 6-byte frame incomplete, so only 1 frame is counted.
		Files.write(f.toPath(), Arrays.copyOf(all, all.length - 2));
		PGMImageReader reader = new PGMImageReader(new PGMImageReaderSpi());
		reader.setInput(new RandomAccessFile(f, "r"));
		assertEquals(1, reader.getNumImages(false));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, samples(reader.read(0)));

		PGMImageReaderSpi spi = new PGMImageReaderSpi();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		assertTrue(spi.canDecodeInput(raf));
		// The pointer is still 0 after the check.
		assertEquals(0, raf.getFilePointer());
		File ascii = tmp.newFile();
		// An ASCII P2 file is refused.
		Files.write(ascii.toPath(), "P2\n1 1\n255\n7\n".getBytes());
		assertFalse(spi.canDecodeInput(new RandomAccessFile(ascii, "r")));
	}
}
