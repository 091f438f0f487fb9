/*
 * Shows a titleless activity whose only content is a non-cancelable dialog built from
 * dialog_layout. The dialog's OK and Cancel buttons share one listener. Either button closes the
 * dialog and finishes the activity, so the activity lives only as long as the dialog.
 */
package com.sellanor.mobile.FCM;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.sellanor.mobile.R;

public class AlertDialogClass extends Activity {

    AlertDialog.Builder        mAlertDlgBuilder;
    AlertDialog                mAlertDialog;
    View dialogView = null;

    Button mOKBtn;
    Button mCancelBtn;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater();

        // The window feature has to be requested before any content is attached to this activity's
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlertDlgBuilder = new AlertDialog.Builder(this);

        dialogView = layoutInflater.inflate(R.layout.dialog_layout, null);

        if(dialogView != null) {
            dialogView.setBackgroundColor(Color.TRANSPARENT);
        }

        mOKBtn = dialogView.findViewById(R.id.ID_Ok);
        mCancelBtn = dialogView.findViewById(R.id.ID_Cancel);

        mOKBtn.setOnClickListener(mDialogbuttonClickListener);
        mCancelBtn.setOnClickListener(mDialogbuttonClickListener);

        // Back and outside touches cannot dismiss the dialog, so the two buttons are the only way
        // out and the activity is always finished through them.
        mAlertDlgBuilder.setCancelable(false);
        mAlertDlgBuilder.setInverseBackgroundForced(true);
        mAlertDlgBuilder.setView(dialogView);

        mAlertDialog = mAlertDlgBuilder.create();
        mAlertDialog.show();
    }

    OnClickListener mDialogbuttonClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v) {
            // Both branches dismiss before finish() so the dialog window is closed while its host
            // activity still exists.
            if(v.getId() == R.id.ID_Ok) {
                mAlertDialog.dismiss();
                finish();
            }
            else if(v.getId() == R.id.ID_Cancel) {
                mAlertDialog.dismiss();
                finish();
            }
        }

    };

}
