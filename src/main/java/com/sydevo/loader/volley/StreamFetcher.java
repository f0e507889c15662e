/*
 * Fetches the body at url as an InputStream by enqueuing a StreamRequest and blocking on a
 * RequestFuture until it completes. The received bytes are wrapped in a ByteArrayInputStream.
 * cancel() goes through the same future, so it can stop a fetch that is still waiting.
 */
package com.sydevo.loader.volley;

import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.m;
import com.sydevo.loader.Priority;
import com.sydevo.loader.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class StreamFetcher implements DataFetcher {
	private final l requestQueue;
	private final String url;

	private RequestFuture<InputStream> future;

	public StreamFetcher(l requestQueue, String url, RequestFuture<InputStream> future) {
		this.requestQueue = requestQueue;
		this.url = url;
		this.future = future;

		// A null future is replaced by a fresh one, so fetchStream and cancel() always have a
		// future to use.
		if (future == null) {
			this.future = RequestFuture.create();
		}
	}

	public InputStream fetchStream(Priority priority) throws InterruptedException, ExecutionException {
		StreamRequest request = new StreamRequest(url, future, toVolleyPriority(priority));
		// Attaching the queued request lets a cancel() reach it through the future, whether the
		// cancel comes before or after this line.
		future.setRequest(requestQueue.a(request));

		// Blocks with no timeout. An error passed to the future's a(r) surfaces as
		// ExecutionException, and a cancel surfaces as CancellationException.
		return future.get();
	}

	@Override
	public void cleanup() {
		// nop
	}

	@Override
	public String getId() {
		return url;
	}

	@Override
	public void cancel() {
		if (future != null) {
			future.cancel(true);
		}
	}

	@Override
	public Object loadData(Priority priority) throws InterruptedException, ExecutionException {
		return fetchStream(priority);
	}

	/**
	 * The future is passed to k's constructor and also kept here, so a parsed body completes it
	 * through onResponse.
	 */
	private static class StreamRequest extends k<byte[]> {
		private final RequestFuture<InputStream> future;
		private k.a priority;

		public StreamRequest(String url, RequestFuture<InputStream> future, k.a priority) {
			super(0, url, future);
			this.future = future;
			this.priority = priority;
		}

		@Override
		public k.a r() {
			return priority;
		}

		@Override
		protected m<byte[]> a(i response) {
			return m.a(response.b, com.a.a.a.d.a(response));
		}

		@Override
		protected void a(byte[] response) {
			future.onResponse(new ByteArrayInputStream(response));
		}
	}

	/**
	 * Any constant other than these three maps to k.a.NORMAL. A null priority throws
	 * NullPointerException at the switch.
	 */
	private static k.a toVolleyPriority(Priority priority) {
		switch (priority) {
			case IMMEDIATE:
				return k.a.IMMEDIATE;
			case HIGH:
				return k.a.HIGH;
			case LOW:
				return k.a.LOW;
			default:
				return k.a.NORMAL;
		}
	}
}
