/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The file operations fileload, filestore, tiff and ImageWrite. Placeholder: the file stand-in
 * replaces this class.
 */
final class FileOperations {

	private FileOperations() {
	}

	static RenderedImage load(String path) throws IOException {
		throw new UnsupportedOperationException("file operations are in the other stand-in file");
	}

	static void store(RenderedImage image, String path, String format, Object encodeParam) throws IOException {
		throw new UnsupportedOperationException("file operations are in the other stand-in file");
	}

	static RenderedImage tiffPage(Object seekableStream, int page) throws IOException {
		throw new UnsupportedOperationException("file operations are in the other stand-in file");
	}

	static void write(RenderedImage image, Object output, String format, Object writeParam) throws IOException {
		throw new UnsupportedOperationException("file operations are in the other stand-in file");
	}
}
