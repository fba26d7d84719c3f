/*
 * Shows a WebView with its four corners cut away. Each frame, draw renders the page into an
 * offscreen ARGB_8888 bitmap, erases a corner wedge at each corner with the DST_OUT paint, and
 * copies the bitmap onto the real canvas. onMeasure stores the size and draw stores the scroll
 * offset in shared fields that the four path methods read. This means a corner path only has valid
 * geometry after a measure pass has run and draw has refreshed the scroll fields.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CircleWebView extends WebView {

    private Paint cornerPaint;
    private Paint bitmapPaint;
    /**
     * Radius in pixels of each cut corner; setRadius changes it, and the new value is used from
     * the next draw onward.
     */
    private float cornerRadius = 45f;
    /**
     * Measured size recorded in onMeasure, used both as the bitmap size and as the far edges of
     * the corner paths.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Scroll offset captured at the start of each draw, so the corner paths are placed at the
     * visible corners rather than at the page origin.
     */
    private int scrollX;
    private int scrollY;

    public CircleWebView(Context context) {
        this(context, null);
    }

    public CircleWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        this.cornerPaint = new Paint();
        this.cornerPaint.setColor(Color.WHITE);
        this.cornerPaint.setAntiAlias(true);
        // DST_OUT erases whatever the corner paths cover
        this.cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setXfermode(null);
    }

    /**
     * Builds the wedge between the top-left corner point and a 90 degree arc of the circle
     * inscribed in the 2r by 2r square there, then erases that area from the bitmap.
     */
    private void topLeftPath(Canvas canvas) {
        Path path = new Path();
        path.moveTo(scrollX, cornerRadius);
        path.lineTo(scrollX, scrollY);
        path.lineTo(cornerRadius, scrollY);
        // Angles follow Android's convention, with 0 degrees at three o'clock and positive sweep
        // running clockwise; starting at -90 and sweeping -90 traces the arc counter-clockwise
        // from the top of the oval to its left side.
        path.arcTo(new RectF(scrollX, scrollY, cornerRadius * 2 + scrollX, cornerRadius * 2 + scrollY), -90.0F, -90.0F);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void bottomLeftPath(Canvas canvas){
        Path path = new Path();
        path.moveTo(scrollX, scrollY+viewHeight - cornerRadius);
        path.lineTo(scrollX, scrollY+viewHeight);
        path.lineTo(scrollX + cornerRadius, scrollY+viewHeight);
        path.arcTo(new RectF(scrollX, scrollY+viewHeight - cornerRadius * 2, scrollX + cornerRadius * 2, scrollY+viewHeight),90.0F, 90.0F);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * Example with a 1080 by 600 view, scroll (0, 300) and radius 45: the path runs from (1035,
     * 900) to the corner (1080, 900), up to (1080, 855), then along the arc of oval (990,
     * 810)-(1080, 900) from 0 to 90 degrees back to (1035, 900). After the canvas translate, this
     * lands on bitmap pixels 1035-1080 by 555-600.
     */
    private void bottomRightPath(Canvas canvas) {
        Path path = new Path();
        path.moveTo(scrollX+viewWidth - cornerRadius, scrollY+viewHeight);
        path.lineTo(scrollX+viewWidth, scrollY+viewHeight);
        path.lineTo(scrollX+viewWidth, scrollY+viewHeight - cornerRadius);
        path.arcTo(new RectF(scrollX+viewWidth - cornerRadius * 2, scrollY+viewHeight - cornerRadius * 2, scrollX+viewWidth, scrollY+viewHeight), 0.0F, 90.0F);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }


    private void topRightPath(Canvas canvas) {
        Path path = new Path();
        path.moveTo(scrollX+viewWidth, scrollY + cornerRadius);
        path.lineTo(scrollX+viewWidth, scrollY);
        path.lineTo(scrollX+viewWidth - cornerRadius, scrollY);
        path.arcTo(new RectF(scrollX+viewWidth - cornerRadius * 2, scrollY, scrollX + viewWidth, scrollY + cornerRadius * 2), -90.0F, 90.0F);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }



    // Renders the page into an offscreen bitmap, cuts the four corners out, then draws the result
    public void draw(Canvas canvas) {
        // The scroll offset must be read before any corner path is built, because the path methods
        // read these fields.
        scrollX = getScrollX();
        scrollY = getScrollY();
        // A new bitmap is allocated on every frame at 4 bytes per pixel, about 2.6 MB for a 1080
        // by 600 view. createBitmap throws if the view has not yet been measured and either size
        // is still 0.
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Shifting by minus the scroll offset makes the visible part of the page land at bitmap
        // origin (0, 0), while coordinates still use the page's scrolled space.
        bitmapCanvas.translate(-scrollX, -scrollY);
        super.draw(bitmapCanvas);
        // The corners are erased only after super.draw has filled the bitmap; DST_OUT removes
        // destination pixels, so erasing them earlier would clear nothing.
        topLeftPath(bitmapCanvas);
        topRightPath(bitmapCanvas);
        bottomLeftPath(bitmapCanvas);
        bottomRightPath(bitmapCanvas);
        // The bitmap is drawn back at the scroll offset because the view's own canvas is in
        // scrolled coordinates; bitmapPaint has no xfermode, so the default source-over blend
        // applies.
        canvas.drawBitmap(bitmap, scrollX, scrollY, this.bitmapPaint);
        // Frees the bitmap's pixel memory right away instead of waiting for garbage collection,
        // since a new bitmap is made on every frame.
        bitmap.recycle();
    }

    /**
     * Records the final measured size so the next draw can size its bitmap and place the right and
     * bottom corners.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = this.getMeasuredWidth();
        this.viewHeight = this.getMeasuredHeight();
    }

    public void setRadius(float radius) {
        this.cornerRadius = radius;
    }
}
