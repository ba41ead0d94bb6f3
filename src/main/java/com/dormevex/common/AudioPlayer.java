/*
 * Streams emulator sound to the device through one of two backends, picked by the low-latency
 * preference: an AudioTrack path that writes a heap byte array, or a native output path that
 * cycles through direct ByteBuffers. The caller gets the buffer to fill from getBuffer (AudioTrack
 * path) or getByteBuffer (direct path). writeBuffer then sends RomSession.getSoundBufferSize()
 * bytes of it, time-stretched first when speed is below 1. Both backends read the outer fields for
 * sample rate, channels, sizes, speed and timing, so start sets these before it builds a backend.
 * stop releases the backend and closes the stretcher.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;
import com.dalvoro.advanced.gba.emulator.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlayer {
	// Audio playback settings
	private boolean enabled = true;
	private int volume = 100;
	/**
	 * Sets the AudioTrack size as bufferCount times frameBytes, or the ring length on the direct
	 * path; loadPreferences sets it to 6 in low-latency mode and 8 otherwise.
	 */
	private int bufferCount = 8;
	private boolean lowLatency = false;

	/**
	 * True only when the low-latency preference is on and sound is enabled; it does not check
	 * whether the native output actually opened.
	 */
	public boolean isLowLatencyActive() {
		return lowLatency && enabled;
	}

	/**
	 * Nanoseconds spent inside backend write calls, summed across writes and reset by start, stop,
	 * the direct path's start and takeWriteTimeNanos.
	 */
	private long writeTimeNanos = 0;

	// Audio playback state, not preferences
	private int bufferSize = 0;
	/**
	 * Value from GbaEngine.getSoundBufferLength; when it is -1, start creates no backend. Both
	 * backends allocate four bytes per unit, the size of one 16-bit stereo frame.
	 */
	private int soundBufferLength = 0;
	private int frameBytes = 0;
	private int channels = 2;
	private int sampleRate = 0;
	private float speed = 1;

	/**
	 * Bytes of 16-bit PCM per emulated frame. For example, 48000 Hz with 2 channels and 16 bits at
	 * 60 frames per second gives 48000 × 2 × 2 / 60 = 3200.
	 */
	private int computeFrameBytes(int sampleRate, int channels, int bitsPerSample) {
		return (int) (sampleRate * channels * (bitsPerSample / 8) / GbaEngine.getFrameRate());
	}

	/**
	 * Common interface of the AudioTrack path and the low-latency native output path.
	 */
	interface AudioBackend {
		void start();
		void release();
		void flush();
		void pause();
		void play();
		boolean isActive();
		byte[] getBuffer();          // non-null only for AudioTrack path
		ByteBuffer getByteBuffer();   // non-null only for direct buffer path
		void write();
		int getBufferedBytes();
		void syncPosition();         // reset the written position to the current playback head
		void updateSpeed();
	}

	/**
	 * Pushes a heap byte array to a streaming AudioTrack; position counts frames written so far,
	 * so the playback head can be subtracted from it.
	 */
	private class AudioTrackBackend implements AudioBackend {
		private AudioTrack track = null;
		private byte[] buffer = null;
		private int position = 0;

		@Override
		public void start() {
			position = 0;
			try {
				buffer = new byte[soundBufferLength * 4];
				// The first attempt sizes the track for bufferCount engine frames, e.g. 8 × 3200 =
				// 25600 bytes. If the constructor throws, track stays null and the platform
				// minimum size is tried instead.
				bufferSize = bufferCount * frameBytes;
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			} catch (Exception ex1) {
				// fall back to the minimum buffer size below
			}
			try {
				if (track == null) {
					bufferSize = AudioTrack.getMinBufferSize(sampleRate, (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC,
							sampleRate, (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				}
				// Maps the 0–100 volume preference linearly onto the track's gain range; with the
				// platform range of 0.0 to 1.0, a volume of 75 gives 0.75.
				float vol = (((AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * volume) / 100.0f + AudioTrack.getMinVolume());
				track.setStereoVolume(vol, vol);
				position = 0;
				track.play();
			} catch (Exception ex) {
				// A failure in construction, volume setting or play leaves the backend released,
				// so isActive reports false and write does nothing.
				release();
			}
		}

		@Override
		public void release() {
			if (track != null) {
				try {
					track.stop();
					track.release();
				} catch (Exception ex) {
				}
				track = null;
			}
			buffer = null;
			position = 0;
		}

		@Override
		public void flush() {
			if (track != null) {
				// A playing track ignores flush, so it is paused first.
				track.pause();
				track.flush();
			}
		}

		@Override
		public void pause() {
			if (track != null)
				track.pause();
		}

		@Override
		public void play() {
			if (track != null)
				track.play();
		}

		@Override
		public boolean isActive() {
			return track != null;
		}

		@Override
		public byte[] getBuffer() {
			return buffer;
		}

		@Override
		public ByteBuffer getByteBuffer() {
			return null;
		}

		@Override
		public void write() {
			if (track != null && buffer != null) {
				int bytesToWrite = RomSession.getSoundBufferSize();
				int written = 0;
				// When slowed down, the stretcher works on the array in place and returns how many
				// bytes to write, which can differ from the engine's count.
				if (speed < 1) {
					bytesToWrite = AudioEngine.audioStretchProcess(channels, buffer, bytesToWrite);
				}
				long writeStartTime = System.nanoTime();
				written = track.write(buffer, 0, bytesToWrite);
				writeTimeNanos += (System.nanoTime() - writeStartTime);
				// AudioTrack.write returns bytes while the playback head counts frames, so the
				// result is divided by 4 for stereo or by 2 for mono 16-bit audio.
				position += (channels == 2) ? (written / 4) : (written / 2);
			}
		}

		@Override
		public int getBufferedBytes() {
			if (track == null) return 0;
			// The result is in frames: those written to the track but not yet played.
			return position - track.getPlaybackHeadPosition();
		}

		@Override
		public void syncPosition() {
			if (track != null)
			position = track.getPlaybackHeadPosition();
		}

		@Override
		public void updateSpeed() {
			if (track != null) {
				// A speed of 0.5 gives a stretch of 2.0, and speeds of 1 or more turn stretching
				// off. The flush drops audio queued at the old rate, and the resync makes the
				// written count match the head again.
				AudioEngine.audioStretchSetStretch((speed < 1) ? (1.0f / speed) : 1);
				track.flush();
				syncPosition();
			}
		}
	}

	/**
	 * Hands audio to native output through a ring of bufferCount direct ByteBuffers; the caller
	 * fills the buffer at bufferIndex, and each write submits that buffer and moves to the next.
	 */
	private class DirectBufferBackend implements AudioBackend {
		private boolean active = false;
		private ByteBuffer[] buffers = null;
		private int bufferIndex = 0;
		private boolean playing = false;

		@Override
		public void start() {
			writeTimeNanos = 0;
			bufferIndex = 0;
			bufferSize = bufferCount * soundBufferLength;
			buffers = new ByteBuffer[bufferCount];
			for (int i = 0; i < bufferCount; i++) {
				// Native byte order lets native code read the 16-bit samples directly; each buffer
				// holds four bytes per sound buffer unit.
				buffers[i] = ByteBuffer.allocateDirect(soundBufferLength * 4);
				buffers[i].order(ByteOrder.nativeOrder());
			}
			if (AudioEngine.openOutput(sampleRate, channels, bufferCount)) {
				AudioEngine.setVolume(volume);
				AudioEngine.play();
				playing = true;
				active = true;
			} else {
				// If the native output fails to open, active stays false, so every other method of
				// this backend does nothing and isActive reports false.
				release();
			}
		}

		@Override
		public void release() {
			if (active) {
				AudioEngine.stop();
				AudioEngine.closeOutput();
			}
			buffers = null;
			active = false;
			bufferIndex = 0;
		}

		@Override
		public void flush() {
			if (active) AudioEngine.flush();
		}

		@Override
		public void pause() {
			if (active) {
				AudioEngine.pause();
				playing = false;
			}
		}

		@Override
		public void play() {
			if (active) {
				AudioEngine.play();
				playing = true;
			}
		}

		@Override
		public boolean isActive() {
			return active;
		}

		@Override
		public byte[] getBuffer() {
			return null;
		}

		@Override
		public ByteBuffer getByteBuffer() {
			return (buffers != null) ? buffers[bufferIndex] : null;
		}

		@Override
		public void write() {
			if (!active) return;
			int n = RomSession.getSoundBufferSize();
			if (speed < 1) {
				n = AudioEngine.audioStretchProcessDirect(channels, buffers[bufferIndex], n);
			}
			// A negative buffered count flushes the native output; playback restarts afterwards
			// only if it was playing before.
			if (getBufferedBytes() < 0) {
				boolean tmpPlaying = playing;
				flush();
				if (tmpPlaying) {
					play();
				}
			}
			long writeStartTime = System.nanoTime();
			AudioEngine.write(buffers[bufferIndex], n);
			writeTimeNanos += (System.nanoTime() - writeStartTime);
			// Moves around the ring: with 6 buffers the index runs 0 to 5 and then wraps to 0, so
			// the producer fills a different buffer next time.
			bufferIndex = (bufferIndex + 1) % bufferCount;
		}

		@Override
		public int getBufferedBytes() {
			if (!active) return 0;
			// Queued count times frameBytes, then divided by 4 or 2, the same conversion the track
			// path uses to turn bytes into frames.
			int bytes = AudioEngine.getBufferingCount() * frameBytes;
			return (channels == 2) ? (bytes / 4) : (bytes / 2);
		}

		@Override
		public void syncPosition() {
			// Direct buffer path doesn't track a software position counter.
		}

		@Override
		public void updateSpeed() {
			if (active) {
				AudioEngine.audioStretchSetStretch((speed < 1) ? (1.0f / speed) : 1);
				AudioEngine.flush();
				syncPosition();
			}
		}
	}

	private AudioBackend backend = null;

	/**
	 * Channel count and sample rate are read once here and stay fixed for every later start.
	 */
	public AudioPlayer(Context context) {
		channels = GbaEngine.getSoundChannels();
		sampleRate = GbaEngine.getSoundSampleRate();
	}

	public void start(Context context) {
		synchronized (this) {
			writeTimeNanos = 0;
			loadPreferences(context);
			if (enabled) {
				GbaEngine.setSoundEnabled(true);
				// Buffer length and frame size are recomputed on each start before the backend is
				// built, because the backend's start reads them.
				soundBufferLength = GbaEngine.getSoundBufferLength();
				frameBytes = computeFrameBytes(sampleRate, channels, 16);
				if (soundBufferLength != -1) {
					backend = lowLatency ? new DirectBufferBackend() : new AudioTrackBackend();
					backend.start();
					// The stretcher opens after the backend with the current speed, so a speed set
					// before start still applies.
					AudioEngine.audioStretchOpen(channels, sampleRate);
					AudioEngine.audioStretchSetStretch((speed < 1) ? (1.0f / speed) : 1);
				}
			} else {
				// With sound disabled, no backend is created and isPlaying stays false.
				GbaEngine.setSoundEnabled(false);
			}
		}
	}

	public synchronized void stop() {
		AudioEngine.audioStretchClose();
		GbaEngine.setSoundEnabled(false);
		if (backend != null) {
			backend.release();
		}
		backend = null;
		writeTimeNanos = 0;
		bufferSize = 0;
	}

	public synchronized void flush() {
		if (backend != null) {
			backend.flush();
		}
		// After a flush, the AudioTrack path resets its written count to the playback head, so the
		// buffered count leaves out the discarded audio.
		syncPosition();
	}

	public synchronized void pause() {
		if (backend != null) backend.pause();
	}

	public synchronized void resume() {
		if (backend != null) backend.play();
	}

	public boolean isPlaying() {
		return backend != null && enabled && backend.isActive();
	}

	public synchronized void writeBuffer() {
		if (backend != null) {
			backend.write();
		}
	}

	public int getBufferedBytes() {
		if (backend == null) return 0;
		return backend.getBufferedBytes();
	}

	public void syncPosition() {
		if (backend != null) {
			backend.syncPosition();
		}
	}

	public long getSamplesPerFrame() {
		// Samples per channel for one emulated frame, e.g. 48000 / 60 = 800.
		return (long) (sampleRate / GbaEngine.getFrameRate());
	}

	public byte[] getBuffer() {
		if (backend == null) return null;
		return backend.getBuffer();
	}

	public ByteBuffer getByteBuffer() {
		if (backend == null) return null;
		return backend.getByteBuffer();
	}

	public int getBufferLength() {
		return soundBufferLength;
	}

	public void loadPreferences(Context context) {
		enabled = Prefs.getBoolPref(context, R.string.pref_key_audio_enable, true);
		volume = Prefs.getIntPref(context, R.string.pref_key_audio_volume, 100);
		lowLatency = Prefs.getBoolPref(context, R.string.pref_key_audio_low_latency, false);
		bufferCount = lowLatency ? 6 : 8;
	}

	public static void resetPreferences(Context context) {
		Prefs.putDefaultBool(context, R.string.pref_key_audio_enable, true);
		Prefs.putDefaultInt(context, R.string.pref_key_audio_volume, 100);
		Prefs.putDefaultBool(context, R.string.pref_key_audio_low_latency, false);
	}

	/**
	 * Returns the write time summed since the last call and resets it, which gives the write cost
	 * per interval.
	 */
	public long takeWriteTimeNanos() {
		long writeTime = writeTimeNanos;
		writeTimeNanos = 0;
		return writeTime;
	}

	/**
	 * On a running backend this takes effect at once, resetting the stretch ratio and dropping
	 * queued audio; with no backend, start applies it later.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		if (backend != null) {
			backend.updateSpeed();
		}
	}
}
