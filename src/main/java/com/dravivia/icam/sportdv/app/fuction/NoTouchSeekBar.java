/*
 * SeekBar that still draws its progress but ignores touches, so its value changes only through
 * code. The four constructors pass straight through to SeekBar's; the last exists only on newer
 * API levels.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 不可触摸的SeekBar
 */
public class NoTouchSeekBar extends SeekBar {  
  
    public NoTouchSeekBar(Context context) {  
        super(context);
    }  
  
    public NoTouchSeekBar(Context context, AttributeSet attrs) {  
        super(context, attrs);
    }  
  
    public NoTouchSeekBar(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);
    }  
  
    @SuppressLint("NewApi")  
    public NoTouchSeekBar(Context context, AttributeSet attrs, int defStyle,  
            int defStyleRes) {  
        super(context, attrs, defStyle, defStyleRes);  
    }  
  
    /**
     * Returning false leaves each touch unconsumed, so it goes on to the parent view.
     */
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        //重写此方法，忽略所有触摸事件  
        return false;  
    }  
}
