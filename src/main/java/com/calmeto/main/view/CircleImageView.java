/*
 * Draws a bitmap drawable clipped to a circle or a rounded rectangle by painting it through a
 * BitmapShader. shapeType comes from the XML attribute, or from a string resource when the
 * attribute is unset. A drawable that is not a BitmapDrawable, or a shape other than "circle" or
 * "rectangle", falls back to ImageView's normal drawing.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

/**
 * 圆弧矩形和圆形图片
 * 
 *
 */
public class CircleImageView extends ImageView {

    private String shapeType ;

    /**
     * The XML default is 4 dp in pixels, for example 16 px at density 4.
     */
    private int cornerRadius = 0; // 圆角半径

    private Paint paint;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    //读取xml中设置的属性
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        if (typedArray != null) {
            shapeType = typedArray.getString(5);
            cornerRadius = (int) typedArray.getDimension(0,
                    DvbApplication.getContext().getResources().getDisplayMetrics().density * 4f);
            typedArray.recycle();
        }
        if (shapeType == null){
            shapeType = DvbApplication.getContext().getResources().getString(R.string.circle_image_type_circle);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            // The shader has no matrix, so bitmap pixels map one to one onto view coordinates from
            // the top-left corner, regardless of the scale type.
            BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        } else {
            super.onDraw(canvas);
            return;
        }
        if(shapeType.equals("circle")) { // 圆形
            // Centre and radius both come from the width. For example, width 100 gives a circle of
            // radius 50 centred at (50, 50).
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
        }else  if(shapeType.equals("rectangle")) {
            canvas.drawRoundRect(0,0,getWidth(),getHeight(),cornerRadius,cornerRadius,paint);
        }else {
            super.onDraw(canvas);
        }
    }



}
