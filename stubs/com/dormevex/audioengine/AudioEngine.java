// Stand-in for the native low-latency sound output and time-stretcher: a queue of buffers that
// drains at the sample rate's pace while playing (no sound is made), and a stretcher that repeats
// sample frames.
package com.dormevex.audioengine;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class AudioEngine {
	private static boolean open = false;
	private static boolean playing = false;
	private static int rate = 0;
	private static int channels = 2;
	private static int maxBuffers = 0;
	private static int volume = 100;
	// Sample frames of each queued buffer
	private static final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
	// Sample frames played of the head buffer
	private static double played = 0;
	private static long lastNanos = 0;
	private static boolean stretchOpen = false;
	private static float stretch = 1;

	public static synchronized boolean openOutput(int sampleRate, int channelCount, int bufferCount) {
		rate = sampleRate;
		channels = channelCount;
		maxBuffers = bufferCount;
		queue.clear();
		played = 0;
		playing = false;
		open = true;
		return true;
	}

	public static synchronized void closeOutput() {
		open = false;
		playing = false;
		queue.clear();
	}

	public static synchronized void setVolume(int vol) {
		volume = vol;
	}

	public static synchronized void play() {
		if (!open) return;
		lastNanos = System.nanoTime();
		playing = true;
	}

	public static synchronized void pause() {
		drain();
		playing = false;
	}

	public static synchronized void stop() {
		playing = false;
		queue.clear();
		played = 0;
	}

	public static synchronized void flush() {
		queue.clear();
		played = 0;
	}

	// A full queue drops the buffer, as no call may block the loop.
	public static synchronized void write(ByteBuffer buffer, int bytes) {
		drain();
		if (!open || bytes <= 0 || queue.size() >= maxBuffers) return;
		queue.add(bytes / (channels * 2));
	}

	public static synchronized int getBufferingCount() {
		drain();
		return queue.size();
	}

	private static void drain() {
		if (!playing) return;
		long now = System.nanoTime();
		played += (now - lastNanos) * (double) rate / 1e9;
		lastNanos = now;
		while (!queue.isEmpty() && played >= queue.peek())
			played -= queue.poll();
		if (queue.isEmpty()) played = 0;
	}

	public static synchronized void audioStretchOpen(int channelCount, int sampleRate) {
		stretchOpen = true;
	}

	public static synchronized void audioStretchClose() {
		stretchOpen = false;
	}

	public static synchronized void audioStretchSetStretch(float ratio) {
		stretch = ratio;
	}

	// Each sample frame is repeated so the sound lasts ratio times as long, cut at the buffer's end.
	public static synchronized int audioStretchProcess(int channelCount, byte[] buf, int bytes) {
		int frameSize = channelCount * 2;
		int inFrames = bytes / frameSize;
		if (!stretchOpen || stretch <= 1 || inFrames == 0) return bytes;
		int outFrames = Math.min((int) (inFrames * stretch), buf.length / frameSize);
		// Backwards, so no source frame is overwritten before it is read.
		for (int j = outFrames - 1; j >= 0; --j)
			System.arraycopy(buf, (int) ((long) j * inFrames / outFrames) * frameSize, buf, j * frameSize, frameSize);
		return outFrames * frameSize;
	}

	public static synchronized int audioStretchProcessDirect(int channelCount, ByteBuffer buf, int bytes) {
		byte[] data = new byte[buf.capacity()];
		ByteBuffer d = buf.duplicate();
		d.clear();
		d.get(data, 0, bytes);
		int n = audioStretchProcess(channelCount, data, bytes);
		d.clear();
		d.put(data, 0, n);
		return n;
	}
}
