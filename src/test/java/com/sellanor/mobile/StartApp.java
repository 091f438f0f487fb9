/*
 * A runnable entry point rather than a check: it asserts nothing and prints what the app shows.
 * When the push property is set, it first delivers that JSON and prints each notification's title,
 * its text and whether it has a picture, plus the stored badge count. It then launches
 * MainActivity, either with the package's launch intent or, when the goto property is set, with a
 * notification-style intent, and prints the address the WebView loaded.
 */
package com.sellanor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, which plays the launcher and Play services here:
 * mvn -q test -Dtest=StartApp [-Dpush=JSON] [-Dgoto=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String push = System.getProperty("push");
        if (push != null) {
            Push.deliver(push);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / "
                        + n.extras.get(Notification.EXTRA_TEXT)
                        + (n.extras.get(Notification.EXTRA_PICTURE) != null ? " (with picture)" : " (no picture)"));
            }
            System.out.println("badgecount: " + PreferenceManager.getDefaultSharedPreferences(app).getInt("badgecount", 0));
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String gotoUrl = System.getProperty("goto");
        // Carries the same extras as a notification tap, so loadBranch loads this address instead
        // of the site.
        if (gotoUrl != null) {
            launch = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("isBranch", true).putExtra("goto_Message", gotoUrl);
        }
        // setup runs create through resume, so onCreate has already loaded the page when its
        // address is read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("WebView shows: " + shadowOf(activity.mWebView).getLastLoadedUrl());
    }
}
