/*
 * Cache entry that wraps a decoded Bitmap, a raw byte array, or both, plus optional extra bytes.
 * The private constructor rejects a value with neither bitmap nor bytes. The Companion factories
 * choose which of the three slots are filled. size reports the memory footprint and caches it once
 * it is non-zero.
 */
package com.sysatro.cache;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class CacheValue {
	private int size;
	private final Bitmap bitmap;
	private final byte[] bytes;
	private final byte[] extraBytes;
	public static final CacheValue.Companion Companion = new CacheValue.Companion((kotlin.jvm.internal.DefaultConstructorMarker) null);

	public final byte[] getExtraBytes() {
		return this.extraBytes;
	}

	public final Bitmap getBitmap() {
		return this.bitmap;
	}

	public final byte[] getBytes() {
		return this.bytes;
	}

	/**
	 * A value without a bitmap counts as not recycled.
	 */
	public final boolean isRecycled() {
		return this.bitmap != null ? this.bitmap.isRecycled() : false;
	}

	/**
	 * Synchronized, so two callers cannot both see 0 and add twice. Example: a bitmap of 4000
	 * bytes with 100 extra bytes gives 4100, which later calls return without recomputing. A total
	 * of 0 (no bitmap and empty arrays) is recomputed on every call.
	 */
	public final synchronized int size() {
		if (this.size == 0) {
			if (this.bitmap != null) {
				this.size += this.bitmap.getByteCount();
			}

			if (this.bytes != null) {
				this.size += this.bytes.length;
			}

			if (this.extraBytes != null) {
				this.size += this.extraBytes.length;
			}
		}

		return this.size;
	}

	private CacheValue(Bitmap bitmap, byte[] bytes, byte[] extraBytes) {
		this.bitmap = bitmap;
		this.bytes = bytes;
		this.extraBytes = extraBytes;
		// Extra bytes alone are not enough; either bitmap or bytes must be set.
		if (this.bitmap == null && this.bytes == null) {
			throw new NullPointerException("bitmap == null && bytes == null");
		}
	}

	public CacheValue(Bitmap bitmap, byte[] bytes, byte[] extraBytes, kotlin.jvm.internal.DefaultConstructorMarker marker) {
		this(bitmap, bytes, extraBytes);
	}

	public static final class Companion {
		public static CacheValue ofBytes(byte[] bytes) {
			Intrinsics.checkParameterIsNotNull(bytes, "bytes");
			return new CacheValue((Bitmap) null, bytes, (byte[]) null, (kotlin.jvm.internal.DefaultConstructorMarker) null);
		}

		/**
		 * bytes2 is not null-checked and may be null, which leaves extraBytes empty.
		 */
		public static CacheValue ofBytesPair(byte[] bytes, byte[] bytes2) {
			Intrinsics.checkParameterIsNotNull(bytes, "bytes");
			return new CacheValue((Bitmap) null, bytes, bytes2, (kotlin.jvm.internal.DefaultConstructorMarker) null);
		}

		public static CacheValue ofBitmap(Bitmap bitmap) {
			Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
			return new CacheValue(bitmap, (byte[]) null, (byte[]) null, (kotlin.jvm.internal.DefaultConstructorMarker) null);
		}

		/**
		 * The bytes go into the extraBytes slot and the bytes slot stays null, so getBytes returns
		 * null for such a value.
		 */
		public static CacheValue ofBitmapAndBytes(Bitmap bitmap, byte[] bytes) {
			Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
			return new CacheValue(bitmap, (byte[]) null, bytes, (kotlin.jvm.internal.DefaultConstructorMarker) null);
		}

		private Companion() {
		}

		public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
}
