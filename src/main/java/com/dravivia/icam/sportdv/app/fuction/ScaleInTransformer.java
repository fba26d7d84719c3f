/*
 * Shrinks pages toward minScale 0.85 as they move off center, pivoting on the edge that faces the
 * centered page.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ScaleInTransformer extends BasePageTransformer {
    private float minScale = 0.85f;


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void applyTransform(View view, float position) {
        // position is 0 for the centered page, -1 one page to the left and 1 one page to the
        // right.
        int pageWidth = view.getWidth();
        view.setPivotY(view.getHeight() / 2);
        view.setPivotX(pageWidth / 2);
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setScaleX(minScale);
            view.setScaleY(minScale);
            view.setPivotX(pageWidth);
        } else if (position <= 1) { // [-1,1]
            if (position < 0) {//[0,-1]
                // Scale and pivot move linearly: at -0.5 the scale is 0.5*0.15+0.85 = 0.925 and
                // the pivot sits at 0.75 of the width, reaching the right edge at -1.
                float scaleFactor = (1 + position) * (1 - minScale) + minScale;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * (0.5f + 0.5f * (-position)));
            } else {//[1,0]
                // Mirrors the left case: at 0.5 the scale is 0.925 and the pivot sits at 0.25 of
                // the width, reaching the left edge at 1.
                float scaleFactor = (1 - position) * (1 - minScale) + minScale;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * ((1 - position) * 0.5f));
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setPivotX(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        }

    }
}
