/*
 * Reads a sprite file: a 16-byte header of four ints (frame count, duration, type, reserved), then
 * records of an int time, an int byte length and that many encoded image bytes. The constructor
 * scans the file once to store each record's offset and time. getFrame reopens the file at a
 * stored offset, decodes one bitmap and keeps up to five frames in an LRU cache. getNextFrameIndex
 * turns a call counter into a playback index.
 */
package com.linecorp.moments.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SpriteImageHandler {

	/**
	 * Failure result of readFrame; because it is non-null, getFrame caches it like a real frame.
	 */
	private static Frame NUM_FRAME = new Frame(-1, -1, null);

	/**
	 * The hash uses the file alone, while equals also needs the index to match.
	 */
	private static class CacheKey {
		private final File fImageFile;
		private final int fIndex;

		public CacheKey(final File file, int index) {
			fImageFile = file;
			fIndex = index;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				CacheKey key = (CacheKey) o;
				return (fIndex == key.fIndex && fImageFile.equals(key.fImageFile));
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return fImageFile.hashCode();
		}
	}

	public static class Frame {
		private int fFrameIndex;
		private long fPresentationTimeMs;
		private Bitmap fBitmap;

		public Frame(int frameIndex, long presentationTimeMs, Bitmap bitmap) {
			fFrameIndex = frameIndex;
			fPresentationTimeMs = presentationTimeMs;
			fBitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return fBitmap;
		}

		public long getPresentationTimeMs() {
			return fPresentationTimeMs;
		}
	}

	/**
	 * Holds at most five entries, since LruCache counts one per entry by default.
	 */
	private final LruCache<CacheKey, Frame> fFrameLruCache = new LruCache<CacheKey, Frame>(5);

	private File fImageFile;
	private int fNumFrames;
	private int fDurationMs;
	private final int fReserved;
	private int[] fTimes;
	private long[] fOffsets;
	private int fPlayTerm;
	private int fIndex = 0;

	public SpriteImageHandler(File imageFile) throws IOException {
		fImageFile = imageFile;

		RandomAccessFile input = null;
		try {
			input = new RandomAccessFile(imageFile, "r");

			fNumFrames = input.readInt();
			fDurationMs = input.readInt();
			int type = input.readInt();
			fReserved = input.readInt();
			if (type == 1) {
				fPlayTerm = 3;
			} else {
				fPlayTerm = 0;
			}
			// Each record needs at least 8 header bytes, so 100 bytes after the header allow at
			// most 12 frames; bad counts fail before the arrays are allocated.
			if (fNumFrames < 0 || fNumFrames > (input.length() - input.getFilePointer()) / 8) {
				throw new IOException("invalid frame count:" + fNumFrames);
			}
			fTimes = new int[fNumFrames];
			fOffsets = new long[fNumFrames];
			for (int i = 0; i < fNumFrames; i++) {
				fOffsets[i] = input.getFilePointer();
				fTimes[i] = input.readInt();
				int size = input.readInt();
				input.skipBytes(size);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean isValid(File file) {
		boolean ret = false;
		try {
			SpriteImageHandler handler = new SpriteImageHandler(file);
			if (handler.fNumFrames > 0) {
				ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public static Bitmap decodeBitmap(File file) throws IOException {
		RandomAccessFile input = new RandomAccessFile(file, "r");
		try {
			// Skips the header to the first record and discards its time.
			input.seek(16);
			input.readInt(); // - time

			int size = input.readInt();
			// Sizes outside 1 byte to 10 MiB are rejected before the buffer is allocated.
			if (size > 0 && size <= 10 * 1024 * 1024) {
				byte imageBuffer[] = new byte[size];
				input.read(imageBuffer);
				return BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
			} else {
				throw new IOException("invalid size:" + size);
			}
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	public Frame getFrame(int frameIndex) {
		Frame frame;
		CacheKey cacheKey = new CacheKey(fImageFile, frameIndex);
		frame = fFrameLruCache.get(cacheKey);
		if (frame == null) {
			frame = readFrame(frameIndex);
			if (frame != null) {
				fFrameLruCache.put(cacheKey, frame);
			}
		}
		return frame;
	}

	/**
	 * Any failure, including an index outside 0 to fNumFrames-1, is caught and yields NUM_FRAME.
	 */
	private Frame readFrame(int i) {
		RandomAccessFile input = null;
		try {
			try {
				input = new RandomAccessFile(fImageFile, "r");
				input.seek(fOffsets[i]);

				int time = input.readInt();

				int size = input.readInt();
				if (size > 0 && size <= 10 * 1024 * 1024) {
					byte imageBuffer[] = new byte[size];
					input.read(imageBuffer);
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);

					return new Frame(i, time, bitmap);
				} else {
					throw new IOException("invalid size:" + size);
				}
			} catch (Exception e) {
				return NUM_FRAME;
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getNumFrames() {
		return fNumFrames;
	}

	public int getDurationMs() {
		return fDurationMs;
	}

	/**
	 * Ping-pongs over the frames: with 4 frames, counter values 0 to 7 give 0, 1, 2, 3, 3, 2, 1,
	 * 0. When fPlayTerm is 3 (type 1), only every third call advances, so calls 0 to 3 give 0, -1,
	 * -1, 1. With zero frames the modulo throws.
	 */
	public int getNextFrameIndex() {
		int index = fIndex++;
		if (fPlayTerm > 0) {
			if (index % fPlayTerm != 0) {
				return -1;
			}
			index /= fPlayTerm;
		}
		return (index / fNumFrames % 2) == 0 ? index % fNumFrames : fNumFrames - (index % fNumFrames) - 1;
	}
}
