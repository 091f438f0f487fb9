/*
 * Hosts the web page in a JavaScript-enabled WebView and serves the calls the page makes through
 * the bridge object registered as "Android". onCreate builds the WebView and attaches the bridge,
 * then loads either the address a notification intent carries or the site_url string. onNewIntent
 * repeats only the notification branch, so a plain relaunch of a running activity keeps the
 * current page. Reading contacts is gated on READ_CONTACTS: requestGetContactsPermission either
 * sends at once or asks, and onRequestPermissionsResult sends only on a granted answer to request
 * code 1. loginSuccess writes the user fields into default shared preferences.
 */
package com.sellanor.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: shows the site in a WebView with WebViewInterface attached as "Android",
 * or the address that a tapped push notification carries.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static and set on each onCreate, so it is null until the first activity instance has been
     * created.
     */
    public static String PACKAGE_NAME;

    /**
     * Request code matched in onRequestPermissionsResult; results carrying other codes are ignored
     * there.
     */
    private static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Left package-private; the tests in this package read it directly.
     */
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getPackageName();

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before any page loads, so the page's script finds the "Android" object from
        // the first load; it is reachable only because JavaScript is enabled on the line above.
        mWebView.addJavascriptInterface(new WebViewInterface(this, mWebView), "Android");
        setContentView(mWebView);

        // A notification intent takes precedence; if it lacks the flag or the address, the site
        // string is loaded instead.
        if (!loadBranch(getIntent())) {
            mWebView.loadUrl(getString(R.string.site_url));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored, so an intent without a notification address leaves the current
        // page as it is.
        loadBranch(intent);
    }

    /** Loads the address of a tapped push notification, if the intent carries one. */
    private boolean loadBranch(Intent intent) {
        String gotoUrl = intent.getStringExtra("goto_Message");
        // All three must hold: isBranch true, and goto_Message neither null nor empty; for
        // example, isBranch true with an empty address returns false and loads nothing.
        if (!intent.getBooleanExtra("isBranch", false) || gotoUrl == null || gotoUrl.equals("")) {
            return false;
        }
        mWebView.loadUrl(gotoUrl);
        return true;
    }

    public void requestGetContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            sendContacts();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check; a
        // denial sends nothing and the page gets no callback.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendContacts();
        }
    }

    /** Hands every phone entry to the page's setContacts([{name, phone}, ...]). */
    private void sendContacts() {
        JSONArray contacts = new JSONArray();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
        try {
            // Each row becomes one {"name", "phone"} object, so a contact with two numbers gives
            // two entries.
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.put(contact);
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, but the rows collected so far are still sent below.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        // Bridge calls arrive on a background thread; the WebView is only touched on the UI thread.
        final String script = "setContacts(" + contacts + ")";
        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * commit writes synchronously, so a read right after this call already sees all four values.
     */
    public void loginSuccess(String userID, String authkey, String userName, String userGrade) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("userID", userID)
                .putString("authkey", authkey)
                .putString("userName", userName)
                .putString("userGrade", userGrade)
                .commit();
    }
}
