/*
 * Image load request built from its Builder, whose values are pushed into the LoadRequest setters.
 * The Builder can also be seeded from an existing LoadRequest, which lets a request be turned back
 * into a builder and rebuilt. Builder fields pair with request properties under different names.
 * The constructor and the Builder's copy constructor use the same pairing, so any change must be
 * made on both sides. The HTTP method is fixed to GET.
 */
package com.sysatro.cache;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;

import com.sysatro.bitmap.BaseRequest;

public class ImageRequest extends LoadRequest {
	public ImageRequest(Builder builder) {
		super(builder);
		// Pairings used here and read back in the Builder copy constructor: progressive with
		// cacheable, ignoreMemory with centerInside, cacheDisk with centerCrop, memoryCacheEnabled
		// with retryOnFailure, diskCacheEnabled with onlyScaleDown, and sizeLimit with retryCount.
		setCacheKey(builder.getCacheKey());
		setCacheable(builder.isProgressive());
		setMaxWidth(builder.getMaxWidth());
		setMaxHeight(builder.getMaxHeight());
		setCenterInside(builder.isIgnoreMemory());
		setBitmapConfig(builder.getConfig());
		setCenterCrop(builder.isCacheDisk());
		// memoryCacheEnabled defaults to true, so a fresh builder yields retryOnFailure true.
		setRetryOnFailure(builder.isMemoryCacheEnabled());
		setOnlyScaleDown(builder.isDiskCacheEnabled());
		setTag(builder.getTag());
		setTransformation(builder.getTransformation());
		setRetryCount(builder.getSizeLimit());
	}

	public static class Builder extends LoadRequest.Builder {
		private String url;
		private boolean progressive, ignoreMemory, cacheDisk, diskCacheEnabled;
		/**
		 * sizeLimit starts at -1, while maxWidth and maxHeight start at 0.
		 */
		private int maxWidth, maxHeight, sizeLimit = -1;
		private Bitmap.Config config;
		private Object tag;
		private Function1<Object, ? extends Object> transformation;
		/**
		 * Holds the request method; the name aside, it is what getMethod returns.
		 */
		private LoadRequest.HttpMethod priority = LoadRequest.HttpMethod.GET.INSTANCE;
		private boolean memoryCacheEnabled = true;
		private BaseRequest diskCache;

		/**
		 * A fresh builder defaults its cache settings to the LIGHT thread type.
		 */
		public Builder() {
			getCacheSettingsBuilder().setTaskType(com.sysatro.busy.ScheduledTask.ThreadType.LIGHT);
		}

		/**
		 * Tag and transformation are not taken from the request here, so they must be set again
		 * before building.
		 */
		public Builder(LoadRequest request, boolean flag) {
			super(request, flag);
			url = request.getCacheKey();
			progressive = request.isCacheable();
			maxWidth = request.getMaxWidth();
			maxHeight = request.getMaxHeight();
			ignoreMemory = request.getCenterInside();
			config = request.getBitmapConfig();
			cacheDisk = request.getCenterCrop();
			memoryCacheEnabled = request.getRetryOnFailure();
			diskCacheEnabled = request.getOnlyScaleDown();
			sizeLimit = request.getRetryCount();
		}

		@Override
		public HttpMethod getMethod() {
			return priority;
		}

		// Image requests always use GET, whatever value is passed
		@Override
		public void setMethod(HttpMethod value) {
			priority = HttpMethod.GET.INSTANCE;
		}

		@Override
		public BaseRequest getBitmapCache() {
			return this.diskCache;
		}

		/**
		 * Only a bitmap ImageRequest is kept; any other type, or null, clears the disk cache to null.
		 */
		public void setDiskCache(BaseRequest value) {
			this.diskCache = value instanceof com.sysatro.bitmap.ImageRequest ? value : null;
		}

		public final String getCacheKey() {
			return this.url;
		}

		public final boolean isProgressive() {
			return this.progressive;
		}

		public final void setProgressive(boolean progressive) {
			this.progressive = progressive;
		}

		public final int getMaxWidth() {
			return this.maxWidth;
		}

		public final void setMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
		}

		public final int getMaxHeight() {
			return this.maxHeight;
		}

		public final void setMaxHeight(int maxHeight) {
			this.maxHeight = maxHeight;
		}

		public final boolean isIgnoreMemory() {
			return this.ignoreMemory;
		}

		public final void setIgnoreMemory(boolean ignoreMemory) {
			this.ignoreMemory = ignoreMemory;
		}

		public final Bitmap.Config getConfig() {
			return this.config;
		}

		public final boolean isCacheDisk() {
			return this.cacheDisk;
		}

		public final void setCacheDisk(boolean cacheDisk) {
			this.cacheDisk = cacheDisk;
		}

		public final boolean isMemoryCacheEnabled() {
			return this.memoryCacheEnabled;
		}

		public final boolean isDiskCacheEnabled() {
			return this.diskCacheEnabled;
		}

		public final void setDiskCacheEnabled(boolean diskCacheEnabled) {
			this.diskCacheEnabled = diskCacheEnabled;
		}

		/**
		 * Unchecked cast from the wildcard type stored by setTransformation.
		 */
		public final Function1<Object, Object> getTransformation() {
			return (Function1<Object, Object>) this.transformation;
		}

		public final void setTransformation(Function1<Object, ? extends Object> transformation) {
			this.transformation = transformation;
		}

		public final Object getTag() {
			return this.tag;
		}

		public final void setTag(Object tag) {
			this.tag = tag;
		}

		public final int getSizeLimit() {
			return this.sizeLimit;
		}

		/**
		 * Each call creates a new request from the builder's current values.
		 */
		public ImageRequest build2() {
			return new ImageRequest(this);
		}
	}
}
