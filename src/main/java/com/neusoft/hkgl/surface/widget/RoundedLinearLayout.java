/*
 * LinearLayout that clips its children to a rounded rectangle. The constructor reads the radius
 * from the roundConner styleable attribute. onSizeChanged builds the clip path for the current
 * size and falls back to the dp6 dimension when the radius is zero. dispatchDraw clips the canvas
 * to that path around child drawing, so the path must exist, through a size change, before the
 * first draw.
 */
package com.neusoft.hkgl.surface.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.neusoft.hkgl.R;

public class RoundedLinearLayout extends LinearLayout {
    private Path mClip;
    private float mRoundConner;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 硬件加速, 绘制超出边界圆角失效
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.roundConner);
        mRoundConner = typedArray.getDimension(R.styleable.roundConner_roundConner, 0);
        typedArray.recycle();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mClip = new Path();
        // Inset by one pixel on each side, so a 100 by 40 view clips to the rectangle from (1,1)
        // to (99,39).
        RectF rectF = new RectF(1, 1, w - 1, h - 1);
        if (mRoundConner == 0){
            mRoundConner = getResources().getDimensionPixelSize(R.dimen.dp6);
        }
        mClip.addRoundRect(rectF, mRoundConner, mRoundConner, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.clipPath(mClip);    // 裁剪画布为圆角, 在该画布上的绘制都是圆角
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
