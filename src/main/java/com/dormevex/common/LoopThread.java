/*
 * Runs a loop driven by callbacks on a worker thread: onLoopStart, then canContinue called
 * repeatedly until it returns false or a stop is requested, then onLoopEnd. start and stop pair
 * up, and stop blocks until the worker has run onLoopEnd.
 */
package com.dormevex.common;

import java.util.concurrent.CountDownLatch;

public class LoopThread {
	private LoopCallback callback = null;
	private boolean done = false;
	private boolean started = false;
	private Runnable runnable = null;
	/**
	 * Volatile so the worker sees a stop set by another thread.
	 */
	private volatile boolean stopRequested = false;
	private Thread thread = null;
	private CountDownLatch latch = null;

	public LoopThread(LoopCallback callback) {
		this.callback = callback;
	}

	public boolean isStarted() {
		return this.thread != null;
	}

	public boolean isAlive() {
		return this.thread != null && this.thread.isAlive();
	}

	public void start() {
		// Does nothing while a thread exists, so repeated calls start only one worker.
		if ((this.thread == null) && (this.runnable == null)) {
			this.runnable = new Runnable() {
				@Override
				public void run() {
					LoopThread.this.runLoop();
				}

			};
			this.thread = new Thread(this.runnable);
			this.stopRequested = false;
			this.done = false;
			this.thread.start();
		}
	}

	public void stop() {
		if ((this.thread != null) && (this.runnable != null)) {
			this.stopRequested = true;
			try {
				// Blocks for as long as the current canContinue call takes; the fields are cleared
				// even if the join is interrupted.
				this.thread.join();
			} catch (Exception ignored) {
			}
			this.thread = null;
			this.runnable = null;
		}
	}

	private void runLoop() {
		callback.onLoopStart();
		// Each pass is only the canContinue call followed by a yield to other threads.
		while (!stopRequested && callback.canContinue()) {
			Thread.yield();
		}
		callback.onLoopEnd();
	}

	public interface LoopCallback {
		void onLoopStart();

		boolean canContinue();

		void onLoopEnd();
	}

}
