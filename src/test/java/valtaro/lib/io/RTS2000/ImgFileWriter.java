package valtaro.lib.io.RTS2000;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes RTS2000 .img files in the layout described in {@link nikonStruct}, version
 * 1.2. Image i (0-based, channels included) holds {@link #pixel}(i, x, y) at each pixel; channel c
 * of frame f has laser power 10 * c + f; frame f runs from 100 * f to 100 * f + 50.
 */
public class ImgFileWriter {
	/** One sequence; the public fields after the sizes are footer values with defaults. */
	public static class Sequence {
		public final int width, height, bitDepth, channels;
		/** Per montage {images in x, images in y, images in z}, and its own distortion cutoff if given. */
		public final int[][] montages;
		/**
		 * These defaults are what the reader tests expect, e.g. a pixel width of 0.5 and a z step
		 * of 2.
		 */
		public int timePoints = 1, distortionCutoff = 0, timeDelay = 3, timeDuration = 4;
		public float pixResolution = 0.5f;
		public double overlap = 10, zDist = 2;

		public Sequence(int width, int height, int bitDepth, int channels, int[]... montages) {
			this.width = width;
			this.height = height;
			this.bitDepth = bitDepth;
			this.channels = channels;
			this.montages = montages;
		}

		/** Images of one time point, channels included. */
		public int perTime() {
			int n = 0;
			for (int[] g : montages)
				n += g[0] * g[1] * g[2] * channels;
			return n;
		}

		/** Index in the file of the image of time t, montage m, tile (x, y), plane z, channel c. */
		public int index(int t, int m, int x, int y, int z, int c) {
			int i = t * perTime();
			for (int k = 0; k < m; k++)
				i += montages[k][0] * montages[k][1] * montages[k][2] * channels;
			// Within a montage, tiles run row by row, then planes, then channels. For the 2 x 2 x
			// 2 montage with 2 channels, tile (1, 0), plane 1, channel 1 is ((0 * 2 + 1) * 2 + 1)
			// * 2 + 1 = 7.
			return i + ((y * montages[m][0] + x) * montages[m][2] + z) * channels + c;
		}
	}

	/** The value of image i at (x, y), whatever the bit depth. */
	public static int pixel(int image, int x, int y) {
		// Masked to 0..255 so every depth holds the same values; image 15 at (3, 5) gives 240 + 3
		// + 10 = 253.
		return (image * 16 + x + 2 * y) & 0xff;
	}

	/**
	 * Writes the signature, version 1.2 as two shorts and the sequence count. Each sequence then
	 * gets its header, its pixels and its footer, all big-endian as DataOutputStream writes them.
	 */
	public static void write(File file, Sequence... sequences) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeBytes("NIKONIMG");
			out.writeShort(1);
			out.writeShort(2);
			out.writeInt(sequences.length);
			for (Sequence s : sequences) {
				// perTime already includes the channel factor, so dividing by channels leaves no
				// remainder.
				int images = s.timePoints * s.perTime(), frames = images / s.channels;
				out.writeInt(images);
				out.writeInt(s.width);
				out.writeInt(s.height);
				out.writeInt(s.bitDepth);
				out.writeInt(s.channels);
				for (int i = 0; i < images; i++)
					for (int y = 0; y < s.height; y++)
						for (int x = 0; x < s.width; x++) {
							int v = pixel(i, x, y);
							// 16-bit samples are shorts; any depth other than 8 or 16 is written
							// as floats.
							if (s.bitDepth == 8) out.writeByte(v);
							else if (s.bitDepth == 16) out.writeShort(v);
							else out.writeFloat(v);
						}
				out.writeFloat(s.pixResolution);
				out.writeInt(s.montages.length);
				for (int[] g : s.montages) {
					out.writeInt(g[0]);
					out.writeInt(g[1]);
					out.writeInt(g[2]);
					out.writeDouble(s.overlap);
					out.writeDouble(s.zDist);
					// A fourth element in the montage array overrides the sequence's distortion
					// cutoff.
					out.writeInt(g.length > 3 ? g[3] : s.distortionCutoff);
				}
				out.writeInt(s.timeDelay);
				out.writeInt(s.timeDuration);
				// Laser powers are grouped by channel, then frame: with 8 frames, channel 1 at
				// frame 7 is 17.0.
				for (int c = 0; c < s.channels; c++)
					for (int f = 0; f < frames; f++)
						out.writeFloat(10 * c + f);
				for (int f = 0; f < frames; f++) {
					out.writeInt(100 * f);
					out.writeInt(100 * f + 50);
				}
			}
		}
	}
}
