/*
 * Shows a titleless activity that keeps the screen on and blurs what lies behind it. It sets no
 * content view, so only the window flags take effect.
 */
package com.sellanor.mobile.FCM;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class SOSPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            // The feature must be requested before content is added. The surrounding catch only
            // logs failures.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
