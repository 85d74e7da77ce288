/*
 * ViewPager whose swipes are blocked. scrollLocked starts true and nothing here changes it, so
 * both touch hooks return false and the pager neither intercepts nor consumes gestures. Pages
 * therefore change only through setCurrentItem.
 */
package com.pelnono.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    //是否禁止滑屏
    private boolean scrollLocked = true;

    public NoScrollViewPager(Context context,AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    //重写onInterceptTouchEvent和onTouchEvent，通过scrollLocked
    //控制是否禁止滑屏

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollLocked){
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollLocked){
            return false;
        }else{
            return super.onTouchEvent(ev);
        }
    }
    @Override
    public void setCurrentItem(int item) {
        // The one-argument form always jumps without animation, while the two-argument form still
        // honours smoothScroll.
        super.setCurrentItem(item, false); //去除页面切换时的滑动翻页效果
    }
}
