/*
 * A worker thread that runs its own Android message loop, so runnables and messages can be queued
 * onto it from other threads. run prepares the looper, creates the handler and then opens a latch.
 * Each post call waits on that latch first, so posting before the loop is ready blocks rather than
 * failing. A thread built with autoStart false must be started before any post.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread
{

	/**
	 * Volatile, and assigned before the latch opens, so threads released from the latch see the
	 * non-null handler.
	 */
	private volatile Handler handler = null;
	private final CountDownLatch readyLatch = new CountDownLatch(1);
	private long postTime;

	public LooperThread(String threadName) {
		this(threadName, true);
	}

	public LooperThread(String threadName, boolean autoStart) {
		this.setName(threadName);
		if (autoStart) {
			start();
		}
	}

	public long getPostTime() {
		return postTime;
	}

	/**
	 * Hook for subclasses to override; the handler calls it on this thread for each message it
	 * receives.
	 */
	public void onMessage(Message message) {

	}

	public boolean postImmediate(final Runnable runnable)
	{
		// Stores the time of the latest immediate post, measured on the elapsedRealtime clock.
		postTime = SystemClock.elapsedRealtime();
		return postAfterReady(runnable, 0);
	}

	public boolean postAfterReady(Runnable runnable, long delayMillis) {
		try {
			readyLatch.await();
		} catch (Exception ignore) {

		}
		// A delay of zero or less posts without delay. The boolean from Handler shows whether the
		// runnable was queued.
		return (delayMillis > 0) ? handler.postDelayed(runnable, delayMillis) : handler.post(runnable);
	}

	public void quitLooper() {
		handler.getLooper().quit();
	}

	@Override
	public void run()
	{
		// Must run before the handler is created, because the no-argument Handler binds to the
		// looper of the calling thread.
		Looper.prepare();

		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				onMessage(msg);
			}
		};
		readyLatch.countDown();
		// Blocks until quitLooper ends the loop.
		Looper.loop();
	}
}
