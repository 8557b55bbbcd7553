/*
 * Holds the app-wide state that screens read statically: the shop texts and colour loaded once at
 * start, and the signed-in user. Both analytics hooks only write a debug line through MyLog.
 */
package com.solrovia.zoog;

import android.app.Application;

import com.solrovia.zoog.entity.PhotographerInfo;
import com.solrovia.zoog.entity.UserInfo;
import com.solrovia.zoog.utils.MyLog;

public class WZApplication extends Application {
    /**
     * Filled in onCreate, before any activity reads it in initTopNavigationBar.
     */
    public static PhotographerInfo photographerInfo;

    /** The signed-in user, null until sign-in, which is outside this app. */
    public static UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        photographerInfo = new PhotographerInfo(this);
    }

    // The analytics service is outside this app.
    public void handleScreenTrackingAnalytics(String screenName) {
        MyLog.d("Analytics screen: %s", screenName);
    }

    public void handleEventTrackingAnalytics(String category, String action, String label) {
        MyLog.d("Analytics event: %s, %s, %s", category, action, label);
    }
}
