/*
 * Injects a data message the way a device receives one: a RECEIVE broadcast to this package with
 * the message fields the messaging library expects, plus an optional data extra holding the JSON.
 * It then waits for the library's receiver to start the messaging service, runs that service by
 * hand and polls until the service stops itself. Callers can therefore check the results as soon
 * as deliver returns.
 */
package com.sellanor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sellanor.mobile.FCM.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the device's Play services: delivers a data message as its RECEIVE broadcast does. */
public final class Push {

    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Sends the broadcast, runs the service that the library starts, and waits until it is done. */
    public static void deliver(String json) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "sellanor")
                .putExtra("google.message_id", "m" + System.nanoTime())
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("google.ttl", 60)
                .putExtra("google.delivered_priority", "high")
                .putExtra("google.original_priority", "high")
                .putExtra("collapse_key", app.getPackageName());
        // A null argument leaves the data extra off entirely.
        if (json != null) {
            broadcast.putExtra("data", json);
        }
        app.sendBroadcast(broadcast);

        // The library's receiver starts the service from its own thread: wait for that start.
        Intent started = null;
        // Polls up to 100 times, 50 ms apart after the first try, about five seconds in all;
        // started services with other actions are skipped. If none arrives, started holds the last
        // intent seen, or null.
        for (int i = 0; i < 100 && (started == null || !MESSAGING_EVENT.equals(started.getAction())); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        // startCommand with flags 0 and start id 1 makes the service handle the intent.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class, started)
                .create().startCommand(0, 1).get();
        // A second bounded wait of about five seconds, until the service stops itself; idling the
        // main looper lets any work it posted run.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
