/*
 * One-shot result holder: set stores a value, marks the holder done and opens a latch that get
 * waits on. Cancelling before set opens the latch too, so waiters return the current reference,
 * null unless set has run. A timed get that runs out returns the current reference without
 * throwing TimeoutException.
 */
package mywx.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class FutureValue<T> implements Future {

	private volatile boolean cancelled;

	private volatile boolean done;

	private AtomicReference<T> ref = new AtomicReference<T>();

	private CountDownLatch latch = new CountDownLatch(1);

	/**
	 * Returns false once set has run; otherwise marks cancelled, releases waiters and returns
	 * true, even if already cancelled.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = true;
		if (done) {
			result = false;
		} else {
			this.cancelled = true;

			latch.countDown();
		}
		return result;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isDone() {
		return done;
	}

	public T get() throws InterruptedException, ExecutionException {
		T value;
		// A cancelled holder returns null at once without waiting, even if a value was later set.
		if (this.isCancelled()) {
			value = null;
		} else {
			latch.await();
			value = ref.get();

		}
		return value;
	}

	public T get(long timeout, TimeUnit timeUnit)
			throws InterruptedException, ExecutionException, TimeoutException {
		T value;
		if (this.isCancelled()) {
			value = null;
		} else {
			// The await result is ignored, so a timeout falls through to read whatever the
			// reference holds.
			latch.await(timeout, timeUnit);
			value = ref.get();
		}
		return value;
	}

	/**
	 * The value is stored before done is set and the latch opened, so any released waiter sees it.
	 */
	public void set(T value) {
		ref.set(value);
		done = true;
		latch.countDown();
	}

}
