/*
 * Shows a full-screen splash with a flavor-colored background and the logo. After a 3-second delay
 * it either opens MainActivity or, if the stored privacy-policy flag is not set, shows a
 * non-cancelable PrivacyPolicyDialog. The user's answer comes back through onPrivacyPolicyAction,
 * which saves the flag and opens MainActivity on accept, or finishes on decline.
 */
package com.quaberio.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.fragments.dialog.PrivacyPolicyDialog;

public class SplashScreen extends BaseActionBarActivity implements PrivacyPolicyDialog.PrivacyPolicyInterface {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both flags are set before super.onCreate, so they are already in place when the base
        // activity's onCreate runs.
        mFullScreen = true;
        mHideActionBar = true;

        super.onCreate(savedInstanceState);

        RelativeLayout rl = findViewById(R.id.content);
        rl.setBackgroundColor(SharedData.SPLASH_BG_COLOR);


        ImageView imageView = findViewById(R.id.ivImage);
        Picasso.get().load(R.drawable.logo_splash).into(imageView);


         /* New Handler to start the Home-Screen and close this Splash-Screen after 3 seconds.*/
        handler = new Handler();
        // After 3000 ms, go straight to MainActivity if the policy was already accepted. Otherwise
        // show the policy dialog. It is added allowing state loss, so a splash that went to the
        // background shows it on return. onDestroy removes the task.
        handler.postDelayed(new Runnable() {
            public void run() {
                boolean hasAgreePrivacyPolicy = mMySharedPref.isHasAgreePrivacyPolicy();
                if (hasAgreePrivacyPolicy) {
                    Intent mainIntent = new Intent(mContext, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                } else {
                    try {
                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                        PrivacyPolicyDialog pDialog = new PrivacyPolicyDialog();
                        // Setting this activity as the callback is what sends the user's choice to
                        // onPrivacyPolicyAction.
                        pDialog.mPrivacyPolicyInterface = SplashScreen.this;
                        // With cancelable off, back presses and outside taps cannot dismiss the
                        // dialog, so the user must pick an answer.
                        pDialog.setCancelable(false);
                        supportFragmentManager.beginTransaction().add(pDialog, "pDialog").commitAllowingStateLoss();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Passing null clears every pending callback and message, so the delayed task cannot start
        // MainActivity or add the dialog after this activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPrivacyPolicyAction(boolean isOk) {
        if (isOk) {
            // The flag is saved before navigating, so the next launch skips the dialog and goes
            // straight to MainActivity after the delay.
            mMySharedPref.setHasAgreePrivacyPolicy(true);
            Intent mainIntent = new Intent(mContext, MainActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            // Declining leaves the flag unset, so the dialog appears again on the next launch.
            finish();
        }
    }


    @Override
    public int getLayoutXML() {
        return R.layout.splash_screen;
    }
}
