package valtaro.lib.jai_io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valtaro.lib.util.DummyProgress;

public class PGM2RGBPPMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergesRedAndBlueIntoP6AndRefusesDifferentSizes() throws Exception {
		// The red file carries a comment line, as JAI's PNM encoder writes one.
		File red = tmp.newFile("red.pgm");
		Files.write(red.toPath(), "P5\n# x\n3 2\n255\n\n\u0001\u0002\u0003\u0004 ".getBytes("ISO-8859-1"));
		File blue = PGMImageReaderTest.writeSequence(tmp.newFile("blue.pgm"),
				PGMImageReaderTest.frame(BufferedImage.TYPE_BYTE_GRAY, 200, 0, 9, 255, 32, 10));

		File ppm = new File(tmp.getRoot(), "out.ppm");
		PGM2RGBPPM merge = new PGM2RGBPPM(ppm);
		merge.setRedFile(red);
		merge.setBlueFile(blue);
		merge.write(new DummyProgress());
		byte[] header = "P6\n3 2\n255\n".getBytes("ISO-8859-1");
		byte[] expected = Arrays.copyOf(header, header.length + 18);
		int[] rgb = { 10, 0, 200, 1, 0, 0, 2, 0, 9, 3, 0, 255, 4, 0, 32, 32, 0, 10 };
		for (int i = 0; i < rgb.length; i++)
			expected[header.length + i] = (byte) rgb[i];
		assertArrayEquals(expected, Files.readAllBytes(ppm.toPath()));

		File green = tmp.newFile("green.pgm");
		Files.write(green.toPath(), "P5\n1 1\n255\n\u0007".getBytes("ISO-8859-1"));
		merge.setGreenFile(green);
		try {
			merge.write(new DummyProgress());
			fail("inputs of different sizes were merged");
		} catch (IOException expected2) {
		}
	}
}
