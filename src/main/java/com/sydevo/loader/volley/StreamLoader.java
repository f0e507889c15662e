/*
 * Supplies one StreamFetcher per URL model, each with a future from the FutureFactory. All
 * fetchers share the single l queue given to the loader factory. The factory's build() ignores
 * context and options and returns a new StreamLoader around the same queue and FutureFactory.
 */
package com.sydevo.loader.volley;

import android.content.Context;

import com.a.a.l;
import com.sydevo.loader.load.data.DataFetcher;
import com.sydevo.loader.load.model.LoadOptions;
import com.sydevo.loader.load.model.ModelLoader;
import com.sydevo.loader.load.model.ModelLoaderFactory;
import com.sydevo.loader.load.model.ModelUrl;

import java.io.InputStream;

public class StreamLoader implements ModelLoader<ModelUrl, InputStream> {
	private final l requestQueue;
	private final FutureFactory factory;

	public StreamLoader(l requestQueue, FutureFactory factory) {
		this.requestQueue = requestQueue;
		this.factory = factory;
	}

	@Override
	public DataFetcher<InputStream> getDataFetcher(ModelUrl model, int width, int height) {
		return new StreamFetcher(requestQueue, model.toString(), factory.createFuture());
	}

	public static class StreamLoaderFactory implements ModelLoaderFactory<ModelUrl, InputStream> {
		private l requestQueue;
		private final FutureFactory factory;

		/**
		 * Uses DefaultFutureFactory, which returns a new RequestFuture on every call, so fetchers
		 * never share a future.
		 */
		public StreamLoaderFactory(l requestQueue) {
			this(requestQueue, new DefaultFutureFactory());
		}

		public StreamLoaderFactory(l requestQueue, FutureFactory factory) {
			this.requestQueue = requestQueue;
			this.factory = factory;
		}

		@Override
		public ModelLoader<ModelUrl, InputStream> build(Context context, LoadOptions options) {
			return new StreamLoader(requestQueue, factory);
		}

		@Override
		public void teardown() {
			// nop
		}
	}

	/**
	 * A null returned here is replaced by a fresh RequestFuture inside StreamFetcher.
	 */
	public interface FutureFactory {
		RequestFuture<InputStream> createFuture();
	}

	private static class DefaultFutureFactory implements FutureFactory {
		@Override
		public RequestFuture<InputStream> createFuture() {
			return RequestFuture.create();
		}
	}
}
