/*
 * Base for ViewPager page transformers that first runs a delegate, by default the shared
 * NonPageTransformer, and then the subclass's applyTransform with the same page and position.
 * Subclasses may replace delegate, or set it to null to skip it.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {
    protected ViewPager.PageTransformer delegate = NonPageTransformer.nonTransformer;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View page, float position) {
        if (delegate != null) {
            delegate.transformPage(page, position);
        }
        applyTransform(page, position);
    }

    protected abstract void applyTransform(View page, float position);

}
