// Stands in for the 360 renderer of the native media library (libEZ360Cam), which can't be had.
package cn.sytalia.GL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps the source (a native Player pointer or a still panorama) and the chosen projection.
 * It renders no 360 projection: a still panorama is drawn flat, fitted to the view.
 */
public class GLView extends View {

    public static final int PROJECTION_PLAN = 0;
    public static final int PROJECTION_RING = 1;
    public static final int PROJECTION_SPHERE720 = 2;
    public static final int PROJECTION_RING_OUTER = 3;
    public static final int PROJECTION_SPHERE720_OUTER = 4;
    public static final int PROJECTION_PLANET = 5;
    public static final int PROJECTION_GLASS = 6;

    private int projection = PROJECTION_SPHERE720;
    private long playerPointer = -1;
    private Bitmap bitmap;
    private final Rect drawRect = new Rect();

    public GLView(Context context) {
        super(context);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The frames of the cn.sytalia.Media.Player with that native pointer (mode is always 0). */
    public void setDataSource(long playerObjectPointer, int mode) {
        playerPointer = playerObjectPointer;
        bitmap = null;
        invalidate();
    }

    /** Shows a still panorama; null when it could not be decoded. */
    public void setBitmapDataSource(Bitmap bitmap) {
        this.bitmap = bitmap;
        playerPointer = -1;
        invalidate();
    }

    public void showPlan() {
        setProjection(PROJECTION_PLAN);
    }

    public void showRing() {
        setProjection(PROJECTION_RING);
    }

    public void showSphere720() {
        setProjection(PROJECTION_SPHERE720);
    }

    public void showRingOuter() {
        setProjection(PROJECTION_RING_OUTER);
    }

    public void showSphere720Outer() {
        setProjection(PROJECTION_SPHERE720_OUTER);
    }

    public void showPlanet() {
        setProjection(PROJECTION_PLANET);
    }

    public void showGlass() {
        setProjection(PROJECTION_GLASS);
    }

    private void setProjection(int projection) {
        this.projection = projection;
        invalidate();
    }

    public int getProjection() {
        return projection;
    }

    public long getPlayerPointer() {
        return playerPointer;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Nothing to pause: no render thread runs. */
    public void onPause() {
    }

    /** Releases the source; the callers call it when the player is shut down. */
    @Override
    public void finalize() throws Throwable {
        bitmap = null;
        playerPointer = -1;
        super.finalize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        drawRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, drawRect, null);
    }
}
