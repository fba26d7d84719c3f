/*
 * Image view that keeps a fixed height-to-width ratio. When only the width is exact and the ratio
 * is nonzero, the height becomes width*ratio. When only the height is exact, the width becomes
 * height/ratio; both are rounded to the nearest pixel. In every other case normal measurement
 * applies.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dravivia.icam.sportdv.app.R;

public class CustomImageView extends AppCompatImageView {

    private float ratio;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context,attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
        // Index 0 of the styleable; the default 0 turns the ratio logic off.
        ratio = array.getFloat(0, 0.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);


        if(widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && ratio != 0.0f) {
            // e.g. width 300 with ratio 0.75 gives height (int)(225+0.5) = 225.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthSize * ratio + 0.5f), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY & ratio != 0.0f) {
            // e.g. height 200 with ratio 0.5 gives width 400.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(heightSize / ratio + 0.5f), MeasureSpec.EXACTLY);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Does not request a new layout; the ratio is used at the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
