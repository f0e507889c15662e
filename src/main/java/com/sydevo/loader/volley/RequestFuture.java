/*
 * Blocks a caller until a value arrives through onResponse, an error arrives through a(r), or
 * cancel() is called. Each of these sets state under the instance monitor and calls notifyAll to
 * wake waiters in awaitResult. setRequest may come before or after cancel: if cancellation already
 * happened, f() is invoked on the newly attached request straight away, just as cancel() does for
 * a request attached earlier.
 */
package com.sydevo.loader.volley;

import com.a.a.k;
import com.a.a.m;
import com.a.a.r;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestFuture<T> implements m.a, Future<T> {
	private k<?> request;
	private boolean done = false;
	private boolean cancelled = false;
	private T result;
	private r error;

	public static <E> RequestFuture<E> create() {
		return new RequestFuture<E>();
	}

	public synchronized void setRequest(k<?> request) {
		this.request = request;
		if (cancelled && this.request != null) {
			this.request.f();
		}
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}

		cancelled = true;
		if (request != null) {
			request.f();
		}

		notifyAll();

		return true;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		// With no timeout the wait loop exits only once isDone(), so a TimeoutException cannot
		// occur here.
		try {
			return awaitResult(null);
		} catch (TimeoutException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// For example, get(2, SECONDS) waits up to 2000 ms.
		return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	/**
	 * Checks run in the order error, done, cancelled, both before and after waiting, so a response
	 * that arrives after cancel() still returns its result. A positive timeout recomputes the
	 * remaining milliseconds from a nanoTime deadline after each wake, so early wakeups keep
	 * waiting. Zero or negative skips waiting and throws TimeoutException if nothing has finished.
	 */
	private synchronized T awaitResult(Long timeout) throws InterruptedException, ExecutionException, TimeoutException {
		if (error != null) {
			throw new ExecutionException(error);
		} else if (done) {
			return result;
		} else if (isCancelled()) {
			throw new CancellationException();
		}

		if (timeout == null) {
			while (!isDone()) {
				wait(0);
			}
		} else if (timeout > 0) {
			long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
			long remaining = timeout;
			while (!isDone() && remaining > 0) {
				wait(remaining);
				remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
			}
		}

		if (error != null) {
			throw new ExecutionException(error);
		}
		if (isCancelled()) {
			throw new CancellationException();
		}
		if (!done) {
			throw new TimeoutException();
		}

		return result;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		return done || error != null || isCancelled();
	}

	public synchronized void onResponse(T result) {
		done = true;
		this.result = result;

		notifyAll();
	}

	@Override
	public synchronized void a(r error) {
		this.error = error;

		notifyAll();
	}
}
