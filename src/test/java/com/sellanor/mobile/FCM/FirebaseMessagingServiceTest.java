/*
 * Robolectric tests of the push path. Each test feeds a data message through Push.deliver, which
 * runs the real FirebaseMessagingService, then inspects shared preferences, sent broadcasts and
 * the shadow NotificationManager. Robolectric gives each test a fresh application, so prefs and
 * notifications start empty; the last test depends on this.
 */
package com.sellanor.mobile.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sellanor.mobile.MainActivity;
import com.sellanor.mobile.Push;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mApp);

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushIsStoredBadgedAndNotified() throws Exception {
        // Seeds a count of 4, so the expected 5 below shows that the service increments the stored
        // count rather than setting it to 1.
        mPref.edit().putInt("badgecount", 4).commit();
        Push.deliver("{\"title\":\"Sale\",\"message\":\"50% off\",\"site\":\"https://www.sellanor.com/sale\"}");

        assertEquals("Sale", mPref.getString("title", null));
        assertEquals("50% off", mPref.getString("push_message", null));
        assertEquals("https://www.sellanor.com/sale", mPref.getString("push_gotosite", null));
        assertEquals(5, mPref.getInt("badgecount", 0));

        Intent badge = null;
        // Keeps the last badge broadcast and skips any other broadcasts; if none arrives, badge
        // stays null and the test fails at getIntExtra.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) badge = sent;
        }
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals("com.sellanor.mobile.MainActivity", badge.getStringExtra("badge_count_class_name"));

        Notification notification = notifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        // The message has no image_url, so no big picture is attached.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        // The PendingIntent's saved intent is what a tap would start: MainActivity with isBranch
        // and goto_Message, the pair loadBranch reads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isBranch", false));
        assertEquals("https://www.sellanor.com/sale", tap.getStringExtra("goto_Message"));

        // A second push without a message; the loop then checks that each posted notification
        // still points at its own address, so the second PendingIntent has not overwritten the
        // first one's extras.
        Push.deliver("{\"title\":\"Event\",\"site\":\"https://www.sellanor.com/event\"}");
        for (Notification posted : notifications()) {
            // Title Sale maps to the first address, and any other title maps to the second.
            String site = "Sale".equals(posted.extras.getString(Notification.EXTRA_TITLE)) ? "sale" : "event";
            assertEquals("https://www.sellanor.com/" + site, shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("goto_Message"));
        }
    }

    @Test
    public void imageUrlGivesBigPicture() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/push_icon.png"));
        // Port 0 lets the OS choose a free port, which is read back below to build the image
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the app's own PNG for any path, so the service receives a bitmap it can decode.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Push.deliver("{\"title\":\"New\",\"image_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/a.png\"}");
        } finally {
            server.stop(0);
        }
        assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void missingOrInvalidJsonIsIgnored() throws Exception {
        // A missing data extra and malformed JSON must both leave no notification, no stored title
        // and no badge count.
        Push.deliver(null);
        Push.deliver("{not json");
        assertTrue(notifications().isEmpty());
        assertFalse(mPref.contains("title"));
        assertFalse(mPref.contains("badgecount"));
    }
}
