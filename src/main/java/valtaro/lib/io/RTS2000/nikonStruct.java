package valtaro.lib.io.RTS2000;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the headers and footers of a Nikon RTS2000 .img file, one sequence after another.
 * <p>
 * File layout; every number is big-endian, as RandomAccessFile reads it:
 * <ol>
 * <li>Main header at offset 0: the 8 ASCII bytes <code>NIKONIMG</code> (the signature),
 * <code>short</code> major version, <code>short</code> minor version, <code>int</code> number of
 * sequences.</li>
 * <li>Then each sequence in turn:
 * <ul>
 * <li>header: <code>int</code> images (channels included), <code>int</code> width, <code>int</code>
 * height, <code>int</code> bit depth (8, 16 or 32), <code>int</code> channels;</li>
 * <li>image data, starting right after the header: images of width * height * (depth / 8) bytes,
 * ordered by time, montage, tile row y, tile column x, z, channel (channel fastest);</li>
 * <li>footer: <code>float</code> pixel resolution; <code>int</code> montages, then per montage
 * <code>int</code> images in x, <code>int</code> images in y, <code>int</code> images in z,
 * <code>double</code> overlap (percent), <code>double</code> z distance (um), <code>int</code>
 * distortion cutoff; <code>int</code> time delay, <code>int</code> time duration; the laser powers
 * as <code>float</code>s, channel by channel, one per frame; the frame times as <code>int</code>
 * start and <code>int</code> end, one pair per frame. A frame is one image of every channel.</li>
 * </ul>
 * The footer is found by skipping the image data, and the next sequence header follows the
 * footer.</li>
 * </ol>
 */
public class nikonStruct {
	/**
	 * Compared as ASCII with the first bytes of the file. Its length is also the offset of the
	 * version fields.
	 */
	private static final String SIGNATURE = "NIKONIMG";

	/** Tile grid and spacing of one montage. */
	public static class MontageInfo {
		public int nImgX, nImgY, nImgZ, nDistortionCutoff;
		public double dOverlap, dzDist;
	}

	/** Delay and duration of a time series. */
	public static class TimeInfo {
		public int nTimeDelay, nTimeDuration;
	}

	/** Start and end time of one frame. */
	public static class FrameTime {
		public int nStartTime, nEndTime;
	}

	public int[] psVersion = new int[2];
	public int nTotSeqNum;

	public long nCurImageOffset;
	public int nCurNumImages, nCurWidth, nCurHeight, nCurBitDepth, nCurNumChn;
	public int nCurNumMontages;
	public float fPixResolution;
	public MontageInfo[] montageInfo;
	public TimeInfo timeInfo;
	public float[][] laserPowers;
	public FrameTime[] frameTimes;

	private RandomAccessFile _file;
	private String _lastError = "";
	private int _seqRead = 0;		// sequence headers read so far
	private long _footerPos;		// footer of the current sequence
	/**
	 * -1 means the current sequence's footer has not been read, so the next header's position is
	 * unknown.
	 */
	private long _nextSeqPos = -1;	// next sequence header, known once the footer is read

	public nikonStruct(String fileName, String directory) {
		try {
			// On failure _file stays null and getMainHeader returns false, with the reason in
			// getLastError.
			_file = new RandomAccessFile(directory + fileName, "r");
		} catch (IOException e) {
			_lastError = "Unable to open " + directory + fileName + ": " + e.getMessage();
		}
	}

	public nikonStruct(RandomAccessFile file) {
		_file = file;
	}

	/** True when the file starts with the signature; the file position is kept. */
	public boolean checkSignature() throws IOException {
		long pos = _file.getFilePointer();
		byte[] sig = new byte[SIGNATURE.length()];
		_file.seek(0);
		int n = _file.read(sig);
		_file.seek(pos);
		// A file shorter than the signature gives n below its length and is refused.
		return n == sig.length && SIGNATURE.equals(new String(sig, "US-ASCII"));
	}

	/** Reads the version and the number of sequences; the next sequence is the first. */
	public boolean getMainHeader() {
		if (_file == null) return false;
		try {
			if (!checkSignature()) {
				_lastError = "Error: not a Nikon .img file (no " + SIGNATURE + " signature)";
				return false;
			}
			// checkSignature put the position back, so the version fields are reached by an
			// explicit seek.
			_file.seek(SIGNATURE.length());
			psVersion[0] = _file.readShort();
			psVersion[1] = _file.readShort();
			nTotSeqNum = _file.readInt();
			// The first sequence header follows the main header directly, so no footer has to be
			// read for it.
			_nextSeqPos = _file.getFilePointer();
			_seqRead = 0;
			return true;
		} catch (IOException e) {
			_lastError = "Error reading the main header: " + e;
			return false;
		}
	}

	/** Reads the header of the next sequence; false past the last one. */
	public boolean getSequenceHeader() {
		// Before getMainHeader, nTotSeqNum is 0 and every call returns false.
		if (_seqRead >= nTotSeqNum) {
			_lastError = "Error: the file holds only " + nTotSeqNum + " sequence(s)";
			return false;
		}
		// the next header lies behind the current footer, which is read if nobody did
		if (_nextSeqPos < 0 && !getSequenceFooter()) return false;
		try {
			_file.seek(_nextSeqPos);
			nCurNumImages = _file.readInt();
			nCurWidth = _file.readInt();
			nCurHeight = _file.readInt();
			nCurBitDepth = _file.readInt();
			nCurNumChn = _file.readInt();
			nCurImageOffset = _file.getFilePointer();
			// The long cast comes first, so the whole product is long. 2000 images of 1024 x 1024
			// at 16 bits are 4,194,304,000 bytes, beyond int. The depth is divided by 8 as an
			// integer, so only whole-byte depths give the true size.
			_footerPos = nCurImageOffset + (long)nCurNumImages * nCurWidth * nCurHeight * (nCurBitDepth / 8);
			// The next header stays unknown until this sequence's footer is read.
			_nextSeqPos = -1;
			_seqRead++;
			return true;
		} catch (IOException e) {
			_lastError = "Error reading the header of sequence " + _seqRead + ": " + e;
			return false;
		}
	}

	/** Reads the footer of the current sequence. */
	public boolean getSequenceFooter() {
		try {
			// Seeks to the footer from any position, so the footer can be read again or after
			// reading image data.
			_file.seek(_footerPos);
			fPixResolution = _file.readFloat();
			nCurNumMontages = _file.readInt();
			montageInfo = new MontageInfo[nCurNumMontages];
			for (int m = 0; m < nCurNumMontages; m++) {
				MontageInfo mi = montageInfo[m] = new MontageInfo();
				mi.nImgX = _file.readInt();
				mi.nImgY = _file.readInt();
				mi.nImgZ = _file.readInt();
				mi.dOverlap = _file.readDouble();
				mi.dzDist = _file.readDouble();
				mi.nDistortionCutoff = _file.readInt();
			}
			timeInfo = new TimeInfo();
			timeInfo.nTimeDelay = _file.readInt();
			timeInfo.nTimeDuration = _file.readInt();
			// Frames are whole sets of channels: 12 images in 3 channels make 4 frames, and any
			// remainder is dropped.
			int frames = nCurNumImages / nCurNumChn;
			// All frames of channel 0 come first, then those of channel 1, and so on.
			laserPowers = new float[nCurNumChn][frames];
			for (int c = 0; c < nCurNumChn; c++)
				for (int f = 0; f < frames; f++)
					laserPowers[c][f] = _file.readFloat();
			frameTimes = new FrameTime[frames];
			for (int f = 0; f < frames; f++) {
				frameTimes[f] = new FrameTime();
				frameTimes[f].nStartTime = _file.readInt();
				frameTimes[f].nEndTime = _file.readInt();
			}
			// Reading the footer is what reveals where the next sequence header starts.
			_nextSeqPos = _file.getFilePointer();
			return true;
		} catch (IOException e) {
			// The header already counted this sequence in _seqRead, so the one being read is
			// _seqRead - 1, counted from 0.
			_lastError = "Error reading the footer of sequence " + (_seqRead - 1) + ": " + e;
			return false;
		}
	}

	public String getLastError() {
		return _lastError;
	}

	/** The current sequence described in lines of text. */
	public String getMetadata() {
		// Needs getSequenceFooter to have run, as montageInfo and timeInfo are set there.
		StringBuilder s = new StringBuilder();
		s.append("Width: " + nCurWidth + "\nHeight: " + nCurHeight + "\nBit depth: " + nCurBitDepth + "\n");
		s.append("Channels: " + nCurNumChn + "\nImages: " + nCurNumImages + "\n");
		s.append("Pixel resolution (um): " + fPixResolution + "\nMontages: " + nCurNumMontages + "\n");
		for (int m = 0; m < nCurNumMontages; m++) {
			MontageInfo mi = montageInfo[m];
			s.append("Montage " + m + ": " + mi.nImgX + " x " + mi.nImgY + " x " + mi.nImgZ + " images, overlap "
					+ mi.dOverlap + " %, z distance " + mi.dzDist + " um, distortion cutoff " + mi.nDistortionCutoff + "\n");
		}
		s.append("Time delay: " + timeInfo.nTimeDelay + "\nTime duration: " + timeInfo.nTimeDuration + "\n");
		return s.toString();
	}
}
