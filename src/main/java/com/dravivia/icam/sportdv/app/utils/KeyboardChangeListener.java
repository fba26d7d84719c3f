package com.dravivia.icam.sportdv.app.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard showing and hiding. With SOFT_INPUT_ADJUST_RESIZE the window shrinks
 * by the keyboard's height, so the activity's content view is watched for height changes.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyBoardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    private View contentView;
    private int originHeight;
    private int lastHeight;
    private KeyBoardListener keyBoardListener;

    public KeyboardChangeListener(Activity activity) {
        contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        this.keyBoardListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        int height = contentView.getHeight();
        // 0 means no layout yet. An unchanged height is an ordinary relayout and reports nothing.
        if (height == 0 || height == lastHeight) {
            return;
        }
        boolean first = lastHeight == 0;
        lastHeight = height;
        if (first || height > originHeight) {
            // the height without a keyboard: the first layout's, or a larger one (rotation)
            originHeight = height;
        }
        // The first measured height only sets the baseline and is not reported.
        if (first) {
            return;
        }
        if (keyBoardListener != null) {
            // E.g. with origin 1800, a height of 1100 reports shown, 700; going back to 1800
            // reports hidden, 0.
            int keyboardHeight = originHeight - height;
            keyBoardListener.onKeyboardChange(keyboardHeight > 0, keyboardHeight);
        }
    }
}
