package com.quaberio.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaberio.service.MyAudioService;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric, doing the device's part: it launches the launcher's activity, runs
 * the main looper, starts the activities and services that the app asks for, and prints the screen.
 * Taps come from -Dtaps, a comma-separated list of the texts to tap ("volume+" raises the volume).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    Activity mScreen;
    ActivityController<? extends Activity> mController;
    MyAudioService mService;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        runDevice(3500);
        System.out.println(screenText());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                System.out.println("> " + tap);
                if (tap.equals("volume+")) {
                    raiseVolume();
                } else {
                    find(tap).performClick();
                }
                runDevice(3000);
                System.out.println(screenText());
            }
        }
    }

    void launch(Intent intent) throws ClassNotFoundException {
        if (mScreen == null) {
            // The app's start, where a device creates the manifest's content providers. Its MP3
            // decoder is Robolectric's codec, which hands on the bytes as they come.
            Robolectric.setupContentProvider(PicassoProvider.class);
            MediaFormat mp3 = new MediaFormat();
            mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        }
        mController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        mScreen = mController.get();
    }

    /** Runs the main looper for ms, starting what the app asked to start. */
    void runDevice(long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long run = 0; run < ms; run += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                launch(activity);
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (mService == null) {
                    mService = Robolectric.setupService(MyAudioService.class);
                }
                mService.onStartCommand(service, 0, 1);
            }
            Thread.sleep(50);
        }
    }

    /** Presses right on the volume control, as a user does. */
    void raiseVolume() {
        find(null).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : mScreen.getWindow()).getDecorView();
    }

    /** The visible views of the dialog that is showing, or else of the screen. */
    List<View> views() {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        return views;
    }

    private void collect(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The view showing text, or the SeekBar for null. */
    View find(String text) {
        for (View view : views()) {
            if (text == null ? view instanceof SeekBar : view instanceof TextView
                    && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        throw new AssertionError("Not on screen: " + text);
    }

    String screenText() {
        StringBuilder text = new StringBuilder("[" + mScreen.getClass().getSimpleName()
                + (mScreen.isFinishing() ? ", closed" : "") + "]");
        for (View view : views()) {
            if (view instanceof TextView) {
                text.append("\n  ").append(((TextView) view).getText());
            } else if (view instanceof SeekBar) {
                text.append("\n  volume ").append(((SeekBar) view).getProgress()).append('/')
                        .append(((SeekBar) view).getMax());
            }
        }
        return text.toString();
    }
}
