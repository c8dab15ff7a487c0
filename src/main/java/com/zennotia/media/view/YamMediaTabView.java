/*
 * Builds a row of three equal-width text tabs and highlights one. A tap highlights its tab first
 * and then tells the listener the index. The constructor's highlight of tab 0 is not reported.
 */
package com.zennotia.media.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs album (0), photo (1) and video (2). It starts on 0; a tap selects a tab and reports it.
 */
public class YamMediaTabView extends LinearLayout {

    /**
     * Titles in tab order; a title's index is the value reported for it.
     */
    private static final String[] TITLES = {"相册", "照片", "视频"};

    private OnTabItemChangedListener mListener = null;

    public YamMediaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < TITLES.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                    if (mListener != null) {
                        mListener.onTabItemChanged(index);
                    }
                }
            });
            // Width 0 with weight 1 makes the three tabs share the row equally.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedIndex(0);
    }

    public void setOnTabItemChangedListener(OnTabItemChangedListener listener) {
        mListener = listener;
    }

    /**
     * Only the text colour and the selected state change. An index outside 0 to 2 leaves every tab
     * grey.
     */
    private void setSelectedIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == index ? Color.WHITE : Color.GRAY);
            tab.setSelected(i == index);
        }
    }

    public interface OnTabItemChangedListener {
        void onTabItemChanged(int index);
    }
}
