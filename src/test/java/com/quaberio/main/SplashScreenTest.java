/*
 * Robolectric tests of SplashScreen, started from the package's launch intent as a device would.
 * Each test expects the agree flag to be unset unless it writes the flag itself. runDevice pumps
 * the looper through the splash delay, which these tests place between 2900 and 3100 ms.
 * Afterwards the tests check the policy dialog, the stored choice and which activity AppStart
 * holds.
 */
package com.quaberio.main;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quaberio.data.MySharedPref;
import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's start, the first start's privacy policy, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppStart device = new AppStart();
    private SplashScreen splash;

    @Before
    public void start() throws Exception {
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        splash = (SplashScreen) device.mScreen;
    }

    @Test
    public void firstStartShowsLogoThenPolicy() throws Exception {
        // The splash turns on both of BaseActionBarActivity's options: full screen and a hidden
        // action bar.
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(splash.getSupportActionBar().isShowing());
        assertEquals(SharedData.SPLASH_BG_COLOR,
                ((ColorDrawable) splash.findViewById(R.id.content).getBackground()).getColor());
        device.runDevice(2900);
        assertNotNull(((ImageView) splash.findViewById(R.id.ivImage)).getDrawable());
        // At 2900 ms the logo is set but the dialog has not yet shown.
        assertNull(ShadowDialog.getLatestDialog());

        device.runDevice(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so back or a touch outside cannot skip the choice, and
        // the splash stays the current screen.
        assertFalse(shadowOf(dialog).isCancelable());
        assertSame(splash, device.mScreen);
    }

    @Test
    public void agreeKeepsChoiceAndOpensMain() throws Exception {
        // 3000 ms is past the delay, so the policy buttons can be tapped.
        device.runDevice(3000);
        device.find(app.getString(R.string.agree)).performClick();
        device.runDevice(100);
        // A new MySharedPref reads the same file, so this shows that the choice was stored.
        assertTrue(new MySharedPref(app).isHasAgreePrivacyPolicy());
        assertTrue(splash.isFinishing());
        assertTrue(device.mScreen instanceof MainActivity);
    }

    @Test
    public void declineClosesAndAsksAgainNextStart() throws Exception {
        device.runDevice(3000);
        device.find(app.getString(R.string.decline)).performClick();
        device.runDevice(100);
        assertFalse(new MySharedPref(app).isHasAgreePrivacyPolicy());
        assertTrue(splash.isFinishing());
        assertSame(splash, device.mScreen);

        // Launching again acts as the next app start, and the stored false makes the policy show
        // once more.
        start();
        device.runDevice(3000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingDuringTheDelay() throws Exception {
        // Sent to the background: the policy shows on return.
        device.mController.pause().saveInstanceState(new Bundle()).stop();
        device.runDevice(3000);
        device.mController.restart().resume();
        device.runDevice(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Closed with back: nothing opens afterwards.
        new MySharedPref(app).setHasAgreePrivacyPolicy(true);
        start();
        // The flag is set, so only the back press and the destroy can keep MainActivity from
        // opening once the delay ends.
        splash.onBackPressed();
        device.mController.pause().stop().destroy();
        device.runDevice(3000);
        assertSame(splash, device.mScreen);
    }

    @Test
    public void laterStartOpensMainWithoutDialog() throws Exception {
        // Written after the splash was created, so the splash must read the flag when the delay
        // ends, not in onCreate.
        new MySharedPref(app).setHasAgreePrivacyPolicy(true);
        device.runDevice(3000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(splash.isFinishing());
        assertTrue(device.mScreen instanceof MainActivity);
    }
}
