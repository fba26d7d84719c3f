/*
 * Draws a black background line across totalWidth at height lineY and a red segment from startX to
 * stopX over it, all in pixels.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SlideProgressBar extends View {

    private int lineY = 25;
    private int startX = 0;
    private int stopX = 0;
    private int totalWidth = 0;

    private Paint paint;

    public SlideProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        //画背景条
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10);
        canvas.drawLine(0, lineY, totalWidth , lineY, paint);

        //画进度条
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        Log.e("shao","----startX ---: "+ startX);
        Log.e("shao","----stopX ---: "+ stopX);
        canvas.drawLine(startX, lineY , stopX , lineY , paint);
    }
}
