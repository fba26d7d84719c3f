/*
 * Sets each page's horizontal scale to 0.999 whatever its position; nonTransformer is the shared
 * instance BasePageTransformer uses as its default delegate.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.support.v4.view.ViewPager;
import android.view.View;

public class NonPageTransformer implements ViewPager.PageTransformer {
    public static final ViewPager.PageTransformer nonTransformer = new NonPageTransformer();

    @Override
    public void transformPage(View page, float position) {
        page.setScaleX(0.999f);//hack
    }
}
