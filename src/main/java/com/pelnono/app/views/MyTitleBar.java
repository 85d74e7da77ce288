/*
 * Title bar that inflates my_title_bar into itself and offers setters for the title, right-hand
 * text, right tip icon and background. initView runs from the constructor, so each setter can use
 * the views it looks up. By default a tap on the back area finishes the hosting Activity, and
 * setBackPressListener replaces that handler.
 */
package com.pelnono.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytezo.core.R;

public class MyTitleBar extends LinearLayout {

    private ImageView backView;
    /**
     * This is the child with id view inside the inflated layout, not the bar itself, so background
     * colours are applied to it.
     */
    View rootView;
    private RelativeLayout backContainer;
    private TextView titleView, rightTextView;
    private ImageView rightTipView;

    public MyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.my_title_bar, this, true).findViewById(R.id.view);
        backView = rootView.findViewById(R.id.iv_back);
        backContainer = rootView.findViewById(R.id.rl_back);
        backContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap finishes only a context that is an Activity; with any other context it
                // does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        titleView = rootView.findViewById(R.id.tv_title);
        //设置字体大小
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        rightTextView = rootView.findViewById(R.id.tv_right);
        rightTipView = rootView.findViewById(R.id.iv_tip);
    }

    /**
     * The listener goes on both the icon and its container, replacing the default finish. A null
     * listener leaves the default in place.
     */
    public void setBackPressListener(OnClickListener listener) {
        if (listener != null && backView != null) {
            backView.setOnClickListener(listener);
        }
        if (listener != null && backView != null) {
            backContainer.setOnClickListener(listener);
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name, and throws
     * IllegalArgumentException for anything else.
     */
    public void setBackgroundColor(String color) {
        rootView.setBackgroundColor(Color.parseColor(color));
    }

    public void setRightText(String text) {
        rightTextView.setText(text);
    }

    public void setRightTextListener(OnClickListener listener) {
        rightTextView.setOnClickListener(listener);
    }

    public void setRightTextVisible(int visible) {
        rightTextView.setVisibility(visible);
    }

    public void setRightTipVisible(int visible) {
        rightTipView.setVisibility(visible);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTitleTextColor(String color) {
        titleView.setTextColor(Color.parseColor(color));
    }

}
