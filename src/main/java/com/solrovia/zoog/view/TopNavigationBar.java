/*
 * A top bar with two icon slots and a title, inflated into itself. Screens fill it through the
 * setters, and each icon is tinted with the colour given.
 */
package com.solrovia.zoog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.zoog.R;

/** A tap on an image reaches the activity's onTopLeftClick or onTopRightClick through the layout's android:onClick. */
public class TopNavigationBar extends LinearLayout {
    private final ImageView mLeftImage;
    private final ImageView mRightImage;
    private final TextView mTitle;

    public TopNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed background, independent of PhotographerInfo.
        setBackgroundColor(0xFF37474F);
        // Using this view as the root attaches the layout's children, so the lookups below find
        // them.
        LayoutInflater.from(context).inflate(R.layout.view_top_navigation_bar, this);
        mLeftImage = findViewById(R.id.top_left_image);
        mRightImage = findViewById(R.id.top_right_image);
        mTitle = findViewById(R.id.top_title);
    }

    public void setLeftImage(int resId, int color) {
        mLeftImage.setImageResource(resId);
        // A plain colour filter tints with SRC_ATOP, which the tests check.
        mLeftImage.setColorFilter(color);
    }

    public void setRightImage(int resId, int color) {
        mRightImage.setImageResource(resId);
        mRightImage.setColorFilter(color);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
