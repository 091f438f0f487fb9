/*
 * Robolectric tests of MainActivity and the WebViewInterface bridge it registers. Each test
 * instance builds a fresh activity through create, start and resume, takes the shadow of its
 * WebView and pulls the bridge back out by its "Android" name. Each test then calls bridge methods
 * as the page would and checks the result on the shadow WebView or in the broadcasts, toasts or
 * shared preferences.
 */
package com.sellanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run for every test instance, so each test gets its own activity; the two
     * fields below rely on this one being set first.
     */
    private final MainActivity mActivity = Robolectric.setupActivity(MainActivity.class);
    private final ShadowWebView mWebView = shadowOf(mActivity.mWebView);
    private final WebViewInterface mBridge = (WebViewInterface) mWebView.getJavascriptInterface("Android");

    /**
     * Builds the intent a notification tap carries, with both extras that loadBranch requires.
     */
    private static Intent branch(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isBranch", true).putExtra("goto_Message", url);
    }

    @Test
    public void launchShowsSiteWithBridge() {
        // A plain launch has no isBranch extra, so the site_url resource is loaded.
        assertEquals("https://www.sellanor.com/", mWebView.getLastLoadedUrl());
        assertTrue(mBridge instanceof WebViewInterface);
        assertEquals("com.sellanor.mobile", MainActivity.PACKAGE_NAME);
    }

    @Test
    public void notificationTapShowsPushedAddress() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, branch("https://www.sellanor.com/a")).setup();
        ShadowWebView webView = shadowOf(controller.get().mWebView);
        assertEquals("https://www.sellanor.com/a", webView.getLastLoadedUrl());
        // newIntent reaches onNewIntent on the same activity, so the same WebView shadow sees the
        // second address.
        controller.newIntent(branch("https://www.sellanor.com/b"));
        assertEquals("https://www.sellanor.com/b", webView.getLastLoadedUrl());
    }

    @Test
    public void invokeActionBroadcastsBadgeCount() {
        // The test expects an action without a count to send nothing and the "cart:3" form to
        // broadcast, hence exactly one intent carrying count 3.
        mBridge.invokeAction("cart");
        mBridge.invokeAction("cart:3");
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(0).getAction());
        assertEquals(3, sent.get(0).getIntExtra("badge_count", 0));
        assertEquals("com.sellanor.mobile", sent.get(0).getStringExtra("badge_count_package_name"));
        assertEquals("com.sellanor.mobile.MainActivity", sent.get(0).getStringExtra("badge_count_class_name"));
    }

    @Test
    public void toastsHaveTheirLength() {
        mBridge.toastLong("a");
        assertEquals("a", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        mBridge.toastShort("b");
        assertEquals("b", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void getContactsAsksThenHandsContactsToPage() {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        cursor.setResults(new Object[][] { { "Ann", "010-1111" }, { "Bob", "010-2222" } });
        // Two rows served for the phone content URI; sendContacts reads column 0 as the name and
        // column 1 as the number.
        shadowOf(mApp.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
        String[] permissions = { Manifest.permission.READ_CONTACTS };

        // The permission is not granted yet, so the test expects this call to end in a permission
        // request rather than in contacts being sent.
        mBridge.getContacts();
        assertEquals(permissions[0], shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Code 1 is REQUEST_READ_CONTACTS; a denied result must leave no script evaluated.
        mActivity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(mWebView.getLastEvaluatedJavascript());

        // Grants the permission in the shadow as well, although onRequestPermissionsResult itself
        // looks only at grantResults.
        shadowOf(mApp).grantPermissions(permissions);
        mActivity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // A JSON array in cursor order, wrapped in a setContacts call.
        assertEquals("setContacts([{\"name\":\"Ann\",\"phone\":\"010-1111\"},{\"name\":\"Bob\",\"phone\":\"010-2222\"}])",
                mWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void loginSuccessStoresUser() {
        // The arguments map in order to userID, authkey, userName and userGrade.
        mBridge.loginSuccess("u1", "key", "Kim", "gold");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("u1", pref.getString("userID", null));
        assertEquals("key", pref.getString("authkey", null));
        assertEquals("Kim", pref.getString("userName", null));
        assertEquals("gold", pref.getString("userGrade", null));
    }
}
