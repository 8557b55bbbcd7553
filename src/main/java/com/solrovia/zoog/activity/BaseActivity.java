/*
 * Shared base for the app's screens. It keeps a typed handle to the application and lays out the
 * top bar from the shared PhotographerInfo. It also offers empty top-icon handlers that subclasses
 * override.
 */
package com.solrovia.zoog.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrovia.zoog.R;
import com.solrovia.zoog.WZApplication;
import com.solrovia.zoog.view.TopNavigationBar;

public class BaseActivity extends Activity {
    protected WZApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while the manifest names WZApplication as the application class.
        application = (WZApplication) getApplication();
    }

    public Activity getActivity() {
        return this;
    }

    /** The session is gone: leaves the app's task, so that the user begins again. */
    public void startOver() {
        // Finishes this activity and every activity below it in the task that shares its affinity.
        finishAffinity();
    }

    protected void initTopNavigationBar(TopNavigationBar topNavigationBar) {
        // On the RTL layout the back arrow and the drawer button swap sides, matching
        // onTopRightClick, which closes the screen.
        if (WZApplication.photographerInfo.isEnglishVersion()) {
            topNavigationBar.setLeftImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor);
        } else {
            topNavigationBar.setLeftImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
        }
        // Every screen calling this gets the shopping-cart title.
        topNavigationBar.setTitle(WZApplication.photographerInfo.txtShoppingCart);
    }

    /**
     * Empty, so a screen that does not override a handler ignores taps on that icon.
     */
    public void onTopLeftClick(View v) {
    }

    public void onTopRightClick(View v) {
    }
}
