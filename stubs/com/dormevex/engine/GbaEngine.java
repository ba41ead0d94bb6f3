// Stand-in for the native GBA emulation core: it reads the ROM and its header, keeps a save RAM,
// frame count and held keys, draws a picture of them, plays a tone, saves and loads states and
// applies cheat codes to its RAM. It runs no GBA code.
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.dormevex.common.SavePaths;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instead of emulating, each doFrame counts a frame and rewrites every cheat's bytes into a 64 KiB
 * RAM. It paints that count and the held key bits into an RGB565 picture and, with sound on, plays
 * a sine tone whose pitch follows the highest held key bit. open reads the ROM, either the whole
 * file or the first ROM entry of a .zip. It takes the title from header bytes 0xa0 to 0xab,
 * computes a CRC32 of the image and loads the save RAM; close writes that RAM back. State files
 * carry the frame count, keys and RAM, and are accepted only for a ROM with the same CRC.
 */
public class GbaEngine {
	static final int WIDTH = 240;
	static final int HEIGHT = 160;
	private static final int RAM_SIZE = 0x10000;
	private static final int SAMPLE_RATE = 44100;
	private static final int FRAME_RATE = 60;
	private static final String STATE_MAGIC = "GBA-STATE-1";
	// 3x5 digit glyphs, row by row from the top, the top-left pixel in bit 14.
	private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

	private static String romPath = null;
	private static String romName = null;
	private static long romCrc = 0;
	private static String savPath = null;
	private static byte[] ram = new byte[RAM_SIZE];
	private static int frameCount = 0;
	private static int heldKeys = 0;
	private static boolean soundEnabled = false;
	private static int soundBytes = 0;
	private static double phase = 0;
	private static Thread emulationThread = null;
	private static final ArrayList<int[]> cheats = new ArrayList<int[]>();
	private static final short[] pixels = new short[WIDTH * HEIGHT];

	public static void loadLibrary(Context context) {
		// nothing to load
	}

	public static boolean isROM(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".gba") || p.endsWith(".agb") || p.endsWith(".bin") || p.endsWith(".zip");
	}

	public static synchronized boolean isOpened() {
		return romPath != null;
	}

	public static synchronized String getROMName() {
		return romName;
	}

	public static long getROMSize(String path) {
		if (path.toLowerCase().endsWith(".zip")) {
			ZipFile zip = null;
			try {
				zip = new ZipFile(path);
				ZipEntry entry = findRomEntry(zip);
				return (entry != null) ? entry.getSize() : 0;
			} catch (IOException e) {
				return 0;
			} finally {
				closeQuietly(zip);
			}
		}
		return new File(path).length();
	}

	public static String getROMSaveBasePath(String path) {
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/')) ? path.substring(0, dot) : path;
	}

	public static int getFrameRate() {
		return FRAME_RATE;
	}

	public static int getSoundSampleRate() {
		return SAMPLE_RATE;
	}

	public static int getSoundChannels() {
		return 2;
	}

	// Room for one frame's sound stretched to the slowest speed (0.25), four times what a frame
	// writes.
	public static int getSoundBufferLength() {
		return 4 * SAMPLE_RATE / FRAME_RATE;
	}

	public static synchronized void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static synchronized void setEmulationThread() {
		emulationThread = Thread.currentThread();
	}

	public static int doFrameDirect(int keys, ByteBuffer texBuf, byte[] audio, int audioLen) {
		return doFrame(keys, texBuf, (audio != null) ? ByteBuffer.wrap(audio) : null, audioLen);
	}

	public static int doFrameDirect2(int keys, ByteBuffer texBuf, ByteBuffer audio, int audioLen) {
		return doFrame(keys, texBuf, audio, audioLen);
	}

	private static synchronized int doFrame(int keys, ByteBuffer texBuf, ByteBuffer audio, int audioLen) {
		if (romPath == null) return -1;
		int ret = 0;
		++frameCount;
		heldKeys = keys;
		for (int[] c : cheats) {
			for (int i = 0; i < c[2]; ++i)
				ram[(c[0] + i) & (RAM_SIZE - 1)] = (byte) (c[1] >>> (8 * i));
		}
		if (texBuf != null) {
			drawFrame(texBuf);
			ret |= 1;
		}
		soundBytes = 0;
		if (soundEnabled && audio != null && audioLen > 0) {
			ShortBuffer out = nativeView(audio).asShortBuffer();
			int frames = Math.min(Math.min(audioLen, SAMPLE_RATE / FRAME_RATE), out.capacity() / 2);
			// The highest held key bit raises the pitch; with no key held it is 220 Hz.
			double step = 2 * Math.PI * (220 + 40 * (32 - Integer.numberOfLeadingZeros(keys))) / SAMPLE_RATE;
			for (int i = 0; i < frames; ++i) {
				short s = (short) (3000 * Math.sin(phase));
				out.put(s).put(s);
				phase = (phase + step) % (2 * Math.PI);
			}
			soundBytes = frames * 4;
			ret |= 2;
		}
		return ret;
	}

	// Dark background, the frame count in large digits at the top, and one mark for each of the
	// key bits 0 to 15 at the bottom, bright while held.
	private static void drawFrame(ByteBuffer texBuf) {
		java.util.Arrays.fill(pixels, (short) 0x0010);
		String count = Integer.toString(frameCount);
		for (int d = 0; d < count.length(); ++d) {
			int glyph = DIGITS[count.charAt(d) - '0'];
			for (int r = 0; r < 5; ++r)
				for (int c = 0; c < 3; ++c)
					if ((glyph & (1 << (14 - (r * 3 + c)))) != 0)
						fill(8 + d * 16 + c * 4, 8 + r * 4, 4, 4, (short) 0xffff);
		}
		for (int i = 0; i < 16; ++i)
			fill(8 + i * 14, 136, 10, 14, ((heldKeys & (1 << i)) != 0) ? (short) 0xffe0 : (short) 0x4208);
		ShortBuffer out = nativeView(texBuf).asShortBuffer();
		out.put(pixels, 0, Math.min(pixels.length, out.capacity()));
	}

	private static void fill(int x, int y, int w, int h, short colour) {
		for (int j = y; j < Math.min(y + h, HEIGHT); ++j)
			for (int i = x; i < Math.min(x + w, WIDTH); ++i)
				pixels[j * WIDTH + i] = colour;
	}

	private static ByteBuffer nativeView(ByteBuffer buf) {
		ByteBuffer d = buf.duplicate();
		d.clear();
		return d.order(ByteOrder.nativeOrder());
	}

	public static void convertTexBufToBitmap(ByteBuffer texBuf, Bitmap bitmap) {
		int w = Math.min(bitmap.getWidth(), WIDTH), h = Math.min(bitmap.getHeight(), HEIGHT);
		ShortBuffer in = nativeView(texBuf).asShortBuffer();
		int[] argb = new int[w * h];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int p = in.get(y * WIDTH + x) & 0xffff;
				int r = (p >> 11) & 0x1f, g = (p >> 5) & 0x3f, b = p & 0x1f;
				argb[y * w + x] = 0xff000000 | (((r << 3) | (r >> 2)) << 16) | (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
			}
		}
		bitmap.setPixels(argb, 0, w, 0, 0, w, h);
	}

	public static synchronized void reset() {
		frameCount = 0;
		heldKeys = 0;
		java.util.Arrays.fill(ram, (byte) 0);
	}

	public static synchronized void flushSaveRAM() {
		writeSaveRam();
	}

	public static synchronized boolean saveState(String filename) {
		if (romPath == null || filename == null) return false;
		DataOutputStream out = null;
		try {
			File parent = new File(filename).getParentFile();
			if (parent != null) parent.mkdirs();
			out = new DataOutputStream(new FileOutputStream(filename));
			out.writeUTF(STATE_MAGIC);
			out.writeUTF(romName);
			out.writeLong(romCrc);
			out.writeInt(frameCount);
			out.writeInt(heldKeys);
			out.write(ram);
			out.close();
			return true;
		} catch (IOException e) {
			closeQuietly(out);
			return false;
		}
	}

	// The ROM is told by the CRC of its image, so a renamed ROM keeps its states.
	public static synchronized boolean loadState(String filename) {
		if (romPath == null || filename == null) return false;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(filename));
			if (!STATE_MAGIC.equals(in.readUTF())) return false;
			in.readUTF();
			if (in.readLong() != romCrc) return false;
			int frames = in.readInt(), keys = in.readInt();
			byte[] data = new byte[RAM_SIZE];
			in.readFully(data);
			frameCount = frames;
			heldKeys = keys;
			ram = data;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean isValidCheatCode(String line) {
		return line.matches("[0-9A-Fa-f]{8} ([0-9A-Fa-f]{8}|[0-9A-Fa-f]{4})");
	}

	public static synchronized void addCheatCode(String line) {
		if (!isValidCheatCode(line)) return;
		String value = line.substring(9);
		cheats.add(new int[] {(int) Long.parseLong(line.substring(0, 8), 16),
				(int) Long.parseLong(value, 16), value.length() / 2});
	}

	public static synchronized void clearCheatCode() {
		cheats.clear();
	}

	/* session, reached through RomSession */

	static synchronized boolean open(String path) {
		byte[] rom;
		try {
			rom = readRom(path);
		} catch (IOException e) {
			return false;
		}
		if (rom == null || rom.length == 0) return false;
		close();
		romPath = path;
		StringBuilder title = new StringBuilder();
		for (int i = 0xa0; i < 0xac && i < rom.length && rom[i] != 0; ++i)
			title.append((char) (rom[i] & 0xff));
		romName = title.toString().trim();
		if (romName.length() == 0) romName = getROMSaveBasePath(path).substring(path.lastIndexOf('/') + 1);
		CRC32 crc = new CRC32();
		crc.update(rom);
		romCrc = crc.getValue();
		savPath = SavePaths.getSaveFile(path);
		ram = new byte[RAM_SIZE];
		frameCount = 0;
		heldKeys = 0;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(savPath));
			try {
				in.readFully(ram, 0, (int) Math.min(RAM_SIZE, new File(savPath).length()));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no save RAM yet
		}
		return true;
	}

	static synchronized void close() {
		if (romPath == null) return;
		writeSaveRam();
		romPath = null;
		romName = null;
		savPath = null;
		cheats.clear();
	}

	static synchronized String getRomPath() {
		return romPath;
	}

	static synchronized int getSoundBytes() {
		return soundBytes;
	}

	private static void writeSaveRam() {
		if (savPath == null) return;
		File file = new File(savPath);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(ram);
		} catch (IOException e) {
			// left as it was
		} finally {
			closeQuietly(out);
		}
	}

	// A .zip gives its first ROM entry; null when it holds none.
	private static byte[] readRom(String path) throws IOException {
		if (!new File(path).isFile()) return null;
		if (!path.toLowerCase().endsWith(".zip")) return readAll(new FileInputStream(path));
		ZipFile zip = new ZipFile(path);
		try {
			ZipEntry entry = findRomEntry(zip);
			return (entry != null) ? readAll(zip.getInputStream(entry)) : null;
		} finally {
			zip.close();
		}
	}

	private static ZipEntry findRomEntry(ZipFile zip) {
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory() && isROM(entry.getName()) && !entry.getName().toLowerCase().endsWith(".zip"))
				return entry;
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}
}
