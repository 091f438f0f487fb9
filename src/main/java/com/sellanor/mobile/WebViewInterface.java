/*
 * Exposes methods to JavaScript running in a WebView. The methods update the launcher badge, show
 * toasts, and forward contact and login requests to MainActivity.
 */
package com.sellanor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.sellanor.mobile.FCM.FirebaseMessagingService;

public class WebViewInterface {
    /**
     * It is cast to MainActivity in getContacts and loginSuccess, so those calls require the
     * passed Activity to be a MainActivity.
     */
    private Activity mContext;
    private WebView mAppView;
 

    /** Instantiate the interface and set the context */
    public WebViewInterface(Activity context, WebView appView) {
    	mAppView = appView;
        mContext = context;
    }

    @JavascriptInterface
    public void invokeAction(String data)  {
    	// Expects "name:count". For "badge:5" the count is 5, and extra segments are ignored. A
    	// non-numeric count makes parseInt throw a NumberFormatException.
    	String[] ary = data.split(":");
    	if (ary.length>1) {
    		int badgecount = Integer.parseInt(ary[1]);
    		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    		// The broadcast uses the same extras as the push handler, so JavaScript can set the
    		// badge to any value, including 0, rather than only incrementing it.
    		intent.putExtra("badge_count_package_name", MainActivity.PACKAGE_NAME);
    		intent.putExtra("badge_count_class_name", FirebaseMessagingService.getLauncherClassName(mContext));
    		intent.putExtra("badge_count", badgecount);
    		mContext.sendBroadcast(intent);
    	}
    }
    
    @JavascriptInterface
    public void toastLong (String message) {
    	Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
    
    @JavascriptInterface
    public void toastShort (String message) {
    	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void getContacts ( ) {
    	((MainActivity)mContext).requestGetContactsPermission();
    }
    
    @JavascriptInterface
    public void loginSuccess(String userID, String authkey, String userName, String userGrade) {
    	// The credentials and grade are handed to the activity unchanged, and only the call itself
    	// is logged.
    	Log.v("TEST", "loginSuccess");
    	((MainActivity)mContext).loginSuccess(userID, authkey, userName, userGrade);
    }
}
