/*
 * Scales and fades ViewPager pages by their distance from center; pages more than one page away
 * are fully transparent at minScale.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Viewpager pagers zoom in and  out animation
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static float minScale = 0.9f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        if (position < -1) {
            view.setAlpha(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);

        } else if (position <= 1) {
            // The scale reaches its 0.9 floor once |position| is 0.1. At 0.05 the scale is 0.95
            // and alpha is 0.5 + (0.05/0.1)*0.5 = 0.75; from 0.1 to 1 the page stays at 0.9 with
            // alpha 0.5.
            float scaleFactor = Math.max(minScale,  1-Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizMargin = pageWidth * (1 - scaleFactor) / 2;



            // Shifts side pages back toward the center by the horizontal space freed by scaling,
            // less half the vertical margin.
            if (position < 0) {
                view.setTranslationX(horizMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horizMargin + vertMargin / 2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setAlpha(0.5f + (scaleFactor - minScale) /
                    (1 - minScale) * 0.5f);

        } else {
            view.setAlpha(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);

        }
    }
}
