/*
 * Handles incoming Firebase data messages and turns each one into a launcher badge update and a
 * system notification. onMessageReceived parses a JSON string from the "data" key and stores its
 * fields in default shared preferences. It increments a persisted badge count and broadcasts it.
 * It then passes the fields to sendPushNotification, which downloads the optional image and builds
 * a notification that opens MainActivity. The instance fields isError and eMessage carry any parse
 * failure out of the try block, so it can be shown as a toast.
 */
package com.sellanor.mobile.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.sellanor.mobile.MainActivity;
import com.sellanor.mobile.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

  private static final String TAG = "FirebaseMsgService";
  /**
   * Set inside the catch and read, then reset, in the same onMessageReceived call, so one failure
   * produces exactly one toast.
   */
  boolean isError = false;
  String eMessage = "";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    try {
      // Throws if the payload has no "data" entry or it is not valid JSON, and control then skips
      // straight to the error toast.
      JSONObject json = new JSONObject(remoteMessage.getData().get("data"));

      String imageURL = "";
      String messagetitle = "";
      String Message = "";
      String goto_url = "";

      // With org.json, a JSON null is JSONObject.NULL, whose equals(null) is true, so explicit
      // nulls leave the field as "". A non-string value makes the cast throw and ends in the error
      // toast.
      if(json.has("image_url") && !json.get("image_url").equals(null)) {
        imageURL = (String) json.get("image_url");
      }
      if(json.has("title") && !json.get("title").equals(null)) {
        messagetitle = (String) json.get("title");
      }
      if(json.has("message") && !json.get("message").equals(null)) {
        Message = (String) json.get("message");
      }
      if(json.has("site") && !json.get("site").equals(null)) {
        goto_url = (String) json.get("site");
      }

      // The last push's fields are saved with commit(), synchronously, so other code can read them
      // from preferences after the notification is tapped.
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("title", messagetitle);
      editor.putString("push_message", Message);
      editor.putString("push_imageurl", imageURL);
      editor.putString("push_gotosite", goto_url);
      editor.commit();

      try {
        int badgecount = pref.getInt("badgecount", 0);
        badgecount = badgecount + 1;
        // The sum can only be below 1 if the stored value was negative or Integer.MAX_VALUE
        // wrapped around, for example MAX_VALUE + 1, which is reset to 0.
        if (badgecount < 1) badgecount = 0;

        editor.putInt("badgecount", badgecount);
        editor.commit();

        ///// 배지 처리
        String launcherClassName = getLauncherClassName(getApplicationContext());
        // The broadcast names this package and its launcher activity so a receiving launcher can
        // attach the count to the right icon. Any failure here is swallowed and does not stop the
        // notification.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", badgecount);
        sendBroadcast(intent);
      } catch (Exception e) {

      }

      sendPushNotification(messagetitle, Message, imageURL, goto_url);

    } catch (Exception e) {
      eMessage = e.getMessage();
      isError = true;
    }

    if(isError == true) {
      isError = false;
      // onMessageReceived runs off the main thread, so the toast is posted to the main looper.
      Handler h = new Handler(Looper.getMainLooper());
      h.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), eMessage, Toast.LENGTH_LONG).show();
        }
      });
    }

  }

  /**
   * Returns the activity name of the first launcher entry whose package matches this app, compared
   * case-insensitively, or null when none matches.
   */
  public static String getLauncherClassName(Context context) {

    PackageManager pm = context.getPackageManager();

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
    for (ResolveInfo resolveInfo : resolveInfos) {
      String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
      if (pkgName.equalsIgnoreCase(context.getPackageName())) {
        return resolveInfo.activityInfo.name;
      }
    }
    return null;
  }

  private void sendPushNotification(String title, String messageBody, String imageURL, String goto_Message) {

    try {
      // An empty imageURL makes new URL throw, so picture is null in that case. It is also null
      // when the download or decode fails.
      Bitmap picture = getBitmapfromUrl(imageURL);
      System.out.println("received message : " + messageBody);
      Intent intent = new Intent(this, MainActivity.class);
      // CLEAR_TOP reuses an existing MainActivity instance at the top of the task, and the extras
      // tell it this launch came from a push and which site to open.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("isBranch", true);
      intent.putExtra("goto_Message", goto_Message);
      intent.setAction(Intent.ACTION_MAIN);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, /* Request code */
          intent, PendingIntent.FLAG_ONE_SHOT);

      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      String channelId = getString(R.string.default_notification_channel_id);
      NotificationCompat.Builder mBuilder;
      // Only an empty URL chooses the plain text layout. Any other URL chooses the big-picture
      // layout, even if picture came back null.
      if(imageURL.equals("")) {
          mBuilder = new NotificationCompat.Builder(this, channelId)
              .setSmallIcon(R.drawable.push_icon)
              .setContentTitle(title)
              .setContentText(messageBody)
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setLights(0xAD,500,2000)
              .setContentIntent(pendingIntent);
      }
    	else {
          mBuilder = new NotificationCompat.Builder(this, channelId)
              .setSmallIcon(R.drawable.push_icon)
              .setLargeIcon(picture)
              .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
              .setContentTitle(title)
              .setContentText(messageBody)
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setLights(0xAD,500,2000)
              .setContentIntent(pendingIntent);
      }
    	
    	// The style is set again only when a bitmap exists.
    	if(picture != null) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
            .bigPicture(picture);
        mBuilder.setStyle(bigPictureStyle);
      }

      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      //wake lock 을 얻는다.
      PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
      // The lock wakes the screen and is released automatically after 5000 ms, so no explicit
      // release is needed.
      WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
      wl.acquire(5000);

      Random rd = new Random();
      // nextInt(8999) returns 0 to 8998, giving IDs 1000 to 9998, so consecutive pushes usually
      // get separate notifications instead of replacing one another.
      int notiNumber = rd.nextInt(8999)+1000;

      // Notification channels exist only from API 26. Creating the channel before notify() makes
      // sure channelId refers to a registered channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
      }

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addNextIntent(intent);
      // Replaces the one-shot intent set above. The notification ID as request code gives each
      // notification its own PendingIntent, carrying its own push's extras.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notiNumber, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);

      notificationManager.notify(notiNumber /* ID of notification */, mBuilder.build());

    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Blocks on the network, so it is called from the messaging callback thread. Any failure,
   * including a malformed or empty URL, returns null.
   */
  public Bitmap getBitmapfromUrl(String imageUrl) {
    try {
      URL url = new URL(imageUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream input = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      connection.disconnect();
      return bitmap;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

}
