/*
 * Runs the start-up shared by the app's screens. After the platform's onCreate it creates the
 * preferences wrapper, makes the window full screen if asked, inflates the layout named by
 * getLayoutXML and hides the action bar if asked. mContext and mMySharedPref are ready for a
 * subclass once super.onCreate returns.
 */
package com.quaberio.main;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quaberio.data.MySharedPref;

/**
 * Base of the app's screens. A subclass sets mFullScreen and mHideActionBar before super.onCreate,
 * and names its layout in getLayoutXML.
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {

    protected boolean mFullScreen;
    protected boolean mHideActionBar;
    protected Context mContext;
    protected MySharedPref mMySharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mMySharedPref = new MySharedPref(this);

        if (mFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getLayoutXML());
        if (mHideActionBar) {
            // getSupportActionBar is null under a theme without an action bar, so mHideActionBar
            // needs a theme that has one.
            getSupportActionBar().hide();
        }
    }

    public abstract int getLayoutXML();
}
