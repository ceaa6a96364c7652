/*
 * Runs a repeating tick on an Android Handler. start, or setCallbackAndStart, posts a task that
 * first fires after 100 ms and then reposts itself every 500 ms, calling the listener each time.
 * stop removes the task and ends the loop.
 */
package app.landenor.libs;

import android.os.Handler;

public class PollingTimer
{
	public static interface TickListener
	{
		public abstract void tick();
	}

	public PollingTimer() {
		this.status = new AirStatus();
		// The no-argument Handler binds to the calling thread's Looper, so the timer must be built
		// on a thread that has one, and ticks run on that thread.
		this.handler = new Handler();
		this.enabled = false;
		this.running = false;
		this.flagD = false;
		this.retryCount = 0;
	}

	// 下記メソッドは何もしない
	public boolean isEnabled() { return false; }
	public void setEnabled(boolean value) {}
	public boolean isConnected() { return false; }
	public void setConnected(boolean value) {}
	public boolean isBusy() { return false; }
	public void setBusy(boolean value) {}
	public boolean isOpen() { return false; }
	public void setOpen(boolean value) {}
	public boolean isLocked() { return false; }
	public void setLocked(boolean value) {}
	public boolean hasError() { return false; }
	public boolean hasWarning() { return false; }
	public boolean hasPower() { return false; }
	public boolean isOnline() { return false; }
	public boolean isActive() { return false; }
	public void setActive(boolean value) {}

	/**
	 * The listener must be set before start, because the first tick 100 ms later calls it with no
	 * null check.
	 */
	public void setCallbackAndStart(TickListener callback)
	{
		this.callback = callback;
		start();
	}

	private void schedulePoll()
	{
		handler.removeCallbacks(pollTask);
		// 100ms後に開始し、以後500ms毎にコールバックを呼ぶ
		pollTask = new Runnable() {
			@Override
			public void run() {
				// Reposting before tick means a stop() called inside tick removes the run just
				// posted and ends the loop; the 500 ms spacing counts from the start of each tick.
				handler.postDelayed(this, 500);
				callback.tick();
			}
		};
		// A new task is created on every call; the previous task was removed above, so only one
		// loop runs.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 100);
	}

	public void start()
	{
		schedulePoll();
		running = true;
		anyRunning = true;
	}

	public void stop()
	{
		handler.removeCallbacks(pollTask);
		running = false;
	}

	public boolean running;
	private Runnable pollTask;
	public TickListener callback;
	private Handler handler;
	public int retryCount;
	public boolean enabled;
	private static boolean anyRunning;
	public boolean flagD;

	public AirStatus status;

	public void sendBytes(byte[] ar) {}
	public void sendFlag(boolean b) {}
	public void sendByte(byte b) {}
	public void sendInt(int n) {}

	public void handleBytes(byte[] ar) {}
	public void handleFlag(boolean b) {}
	public void handleByte(byte b) {}
	public void handleInt(int n) {}

	public synchronized void reset() {}

	public synchronized void flush() {}

	public void writeFlag(boolean b) {}
	public void writeByte(byte b) {}

	public void close() {}

	public void storeFlag(boolean b) {}
	public void storeByte(byte b) {}
	public void storeInt(int n) {}

	public void receiveByte(byte b) {}
	public void receiveFlag(boolean b) {}
	public void receiveInt(int n) {}

	public void finish() {}

	public void readFlag(boolean b) {}
	public void readByte(byte b) {}

	public synchronized void refresh() {}

	public void setMuted(boolean b) {}
}
