/*
 * Bitmap helpers for scaling, watermark overlay and size reduction. scaleBitmap uses
 * calculateSampleSize to pick a shrink factor from the target size and never enlarges.
 * createScaledBitmap turns failures into a null result.
 */
package com.common.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtils {

	/**
	 * Returns null instead of throwing. After an OutOfMemoryError it retries once, and any other
	 * error gives null straight away.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		try{
			return Bitmap.createScaledBitmap(src,dstWidth,dstHeight,filter);
		}catch (OutOfMemoryError e) {
			freeMemory();
			try{
				return Bitmap.createScaledBitmap(src,dstWidth,dstHeight,filter);
			}catch(Throwable ex){
				return null;
			}
		}catch(Throwable e){

		}
		return null;
	}

	/**
	 * Draws logo with its right edge right_dp pixels in from the right border and top_dp pixels
	 * down. Example: width 1000, logo 100 and right_dp 20 place the logo at x = 880.
	 */
	public static Bitmap overlayBitmap(Boolean isImmutable,Bitmap position,Bitmap logo,int top_dp, int right_dp){
		if(position==null||logo==null)
			return null;
		Bitmap newBitmap=position;
		// The base is copied to a mutable RGB_565 bitmap unless the caller passes true and the
		// base is already mutable. Only in that case does the drawing change the caller's bitmap.
		if(isImmutable!=true||!position.isMutable()){
			newBitmap = position.copy ( Bitmap.Config.RGB_565, true );
		}
		Paint paint = new Paint();
		Canvas canvas = new Canvas (newBitmap );
		int w=position.getWidth();
		int h=position.getHeight();
		int logoW=logo.getWidth();
		int logoH=logo.getHeight();
		canvas.drawBitmap(logo, w - right_dp - logoW, top_dp, paint);
		canvas.save();
		canvas.restore();
		return newBitmap;
	}

	/**
	 * Odd sizes are first rounded up to even. Example: 3000x2000 has ratio 0.667 and long side
	 * 3000, so it returns 2. Example: 1920x1080 has ratio exactly 0.5625, so it takes the middle
	 * branch: 1920/1280 = 1.
	 */
	private static int calculateSampleSize(int srcWidth, int srcHeight) {
		if(srcWidth%2==1){
			srcWidth+=1;
		}
		if(srcHeight%2==1){
			srcHeight+=1;
		}
		int longSide=Math.max(srcWidth, srcHeight);
		int shortSide=Math.min(srcWidth,srcHeight);

		float scale=((float)shortSide/longSide);
		if(scale<=1&&scale>0.5625){
			if(longSide<1664){
				return 1;
			}else if(longSide>=1664&&longSide<4990){
				return 2;
			}else if(longSide>=4990&&longSide<10240) {
				return 4;
			}else{
				int size=longSide/1280;
				return size==0?1:size;
			}
		}else if(scale<=0.5625&&scale>0.5){
			int size=longSide/1280;
			return size==0?1:size;
		}else{
			// For elongated shapes the factor grows with the long side divided by 1280/ratio,
			// rounded up.
			return (int) Math.ceil(longSide/(1280.0/scale));
		}
	}

	private static void freeMemory(){
	}


	/**
	 * A null source is returned as is. A non-positive target size falls back to the source's own
	 * size.
	 */
	public static  Bitmap scaleBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, boolean inplace) {
		if (srcBitmap == null) {
			return srcBitmap;
		}

		if (dstWidth <= 0 || dstHeight <= 0) {
			dstWidth = srcBitmap.getWidth();
			dstHeight = srcBitmap.getHeight();
			if (dstWidth == 0 || dstHeight == 0)
				return srcBitmap;
		}
		float scale = calculateSampleSize(dstWidth,dstHeight);

		if (scale < 1) // not scale!
			return srcBitmap;

		// A factor of 1 means the target is small, so the factor is recomputed from the real
		// source. Example: target 800x600 and source 1600x1200 give 1600/800 = 2, so the output is
		// 800x600.
		if (scale == 1) {
			int srcWidth = srcBitmap.getWidth();
			int srcHeight = srcBitmap.getHeight();
			if (dstWidth * dstHeight >= srcWidth * srcHeight) {
				// already less size
				return srcBitmap;
			} else {
				if (dstWidth < srcWidth) {
					scale = srcWidth * 1.0f / dstWidth;
				} else {
					scale = srcHeight * 1.0f / dstHeight;
				}

				if (scale == 1) {
					return srcBitmap;
				} else if (scale > 1) {
					// normal scale
				} else {
					// never enlarge
					scale = 1;
				}
			}
		}

		Matrix m = new Matrix();
		float s = 1f/scale;

		m.setScale(s, s);
		// The output is always a new bitmap. With inplace set, the source is recycled, so callers
		// must not use it afterwards.
		Bitmap outBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);

		if (inplace) {
			srcBitmap.recycle();
		}

		return outBitmap;
	}


}
