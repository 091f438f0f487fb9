/*
 * Robolectric tests of the two popup activities. The alert dialog must ignore the back key, and
 * either button must close it and finish its activity. The SOS popup must have no action bar and
 * set both the keep-screen-on and blur-behind window flags.
 */
package com.sellanor.mobile.FCM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.sellanor.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    private void buttonClosesDialog(int buttonId) {
        AlertDialogClass activity = Robolectric.setupActivity(AlertDialogClass.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Back is pressed first to show that the dialog is not cancelable, so only a button
        // dismisses it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okClosesDialog() {
        buttonClosesDialog(R.id.ID_Ok);
    }

    @Test
    public void cancelClosesDialog() {
        buttonClosesDialog(R.id.ID_Cancel);
    }

    @Test
    public void sosPopupHasNoTitleKeepsScreenOnAndBlurs() {
        SOSPopupActivity activity = Robolectric.setupActivity(SOSPopupActivity.class);
        int flags = activity.getWindow().getAttributes().flags;
        assertNull(activity.getSupportActionBar());
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_BLUR_BEHIND) != 0);
    }
}
