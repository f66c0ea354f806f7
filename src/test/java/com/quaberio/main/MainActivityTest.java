/*
 * Robolectric tests of the player screen and MyAudioService, driven through AppStart. setUp starts
 * a ShoutCastStation server once per JVM on the port of R.string.stream_url, records status and
 * metadata broadcasts in mBroadcasts and launches MainActivity. Each test taps views and lets
 * runDevice pump the looper and start the requested service. It then checks the service's static
 * fields, the recorded events, the notification and the status text. MyAudioService keeps its
 * players in static fields, so setUp clears mLastStream and tearDown stops any player left.
 */
package com.quaberio.main;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.MyAudioService;
import com.quaberio.theme.ThemeManager;
import com.sun.net.httpserver.HttpServer;

import net.moraleboost.streamscraper.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import station.ShoutCastStation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen and MyAudioService, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The song title the server reports; the tests expect it in the service's last Stream and in
     * the now-playing text.
     */
    private static final String TITLE = "Morning Song";
    /**
     * Static because the server binds the fixed stream port: it is started once per JVM and
     * shared, since a second bind would fail.
     */
    private static HttpServer sStation;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppStart device = new AppStart();
    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (sStation == null) {
            // MP3 frames of silence, at the port that the stream address names.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            // Only the port comes from the stream address, so the address must name one. Without
            // one, URI.getPort gives -1, which InetSocketAddress rejects.
            sStation = ShoutCastStation.start(URI.create(app.getString(R.string.stream_url)).getPort(), frame, TITLE);
        }
        // mLastStream outlives a test and MainActivity shows its title in onCreate. It is cleared
        // before launch so an earlier title stays off the screen.
        MyAudioService.mLastStream = null;
        IntentFilter filter = new IntentFilter(SharedData.AUDIO_STREAM_ACTION);
        filter.addAction(SharedData.METADATA_ACTION);
        // Uses the same filter as MainActivity's receiver, so the test records exactly the
        // broadcasts the screen reacts to.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
        // Each test gets a new AppStart, so this first launch also adds the content provider and
        // the MP3 codec.
        device.launch(new Intent(app, MainActivity.class));
    }

    @After
    public void tearDown() {
        MyAudioService.quicklyStopPlayer();
        if (device.mService != null) {
            // Called directly rather than through runDevice, so the stop is done before the next
            // test begins.
            device.mService.onStartCommand(new Intent(SharedData.STOP_ACTION), 0, 1);
        }
    }

    private String status() {
        return ((TextView) device.mScreen.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** The AUDIO_STREAM_ACTION broadcasts' extras, in order. */
    private List<String> events() {
        // Takes the first extra key of each status broadcast as its event name, e.g. SHOW_LOADING,
        // SUCCESS, STOPPED, COMPLETED or error. A broadcast without extras would throw here.
        return mBroadcasts.stream().filter(i -> i.getAction().equals(SharedData.AUDIO_STREAM_ACTION))
                .map(i -> i.getExtras().keySet().iterator().next()).collect(Collectors.toList());
    }

    private Notification notification() {
        // Null when nothing is posted under NOTIFICATION_ID, which the stop test checks.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyAudioService.NOTIFICATION_ID);
    }

    private void play() throws Exception {
        device.find(app.getString(R.string.play)).performClick();
        device.runDevice(1500);
    }

    @Test
    public void playShowsLoadingThenPlayingWithNotification() throws Exception {
        play();
        assertEquals(app.getString(R.string.stream_url), MyAudioService.URL);
        // Exactly these two events, in this order: loading is announced before success, with
        // nothing between.
        assertEquals(List.of("SHOW_LOADING", "SUCCESS"), events());
        // READY with playWhenReady true is ExoPlayer's playing state, not just prepared.
        assertEquals(Player.STATE_READY, MyAudioService.exoPlayer.getPlaybackState());
        assertTrue(MyAudioService.exoPlayer.getPlayWhenReady());
        assertEquals(app.getString(R.string.playing), status());
        // find throws when no visible view shows the text, so this asserts that the button flipped
        // to stop.
        device.find(app.getString(R.string.stop));

        Notification notification = notification();
        // The content text is a fixed string, while the title, ticker and icon come from the app
        // name and ThemeManager.
        assertEquals("Playing...", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(ThemeManager.getStationName(), notification.tickerText);
        assertEquals(ThemeManager.getNotificationIcon(), notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playerErrorFallsBackToMediaPlayer() throws Exception {
        // Port 0 lets the system pick a free port. The bytes served are not audio, so the test
        // expects the service to drop ExoPlayer for MediaPlayer.
        HttpServer noise = ShoutCastStation.start(0, "not audio".getBytes(), TITLE);
        String url = "http://127.0.0.1:" + noise.getAddress().getPort();
        // Robolectric's MediaPlayer plays only sources registered like this. /a lasts 3000 ms and
        // is ready at once, with a delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/a"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // /b reports MEDIA_ERROR_UNKNOWN 100 ms into playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/b"), failing);
        try {
            MyAudioService.URL = url + "/a";
            app.startService(new Intent(app, MyAudioService.class).setAction(SharedData.AUDIO_STREAM_ACTION));
            device.runDevice(1500);
            assertNull(MyAudioService.exoPlayer);
            MediaPlayer first = MyAudioService.mediaPlayer;
            assertTrue(first.isPlaying());
            assertEquals(app.getString(R.string.playing), status());
            // Another 2000 ms, 3500 ms of looper time in all, runs past the end of /a's 3000 ms,
            // so playback completes.
            device.runDevice(2000);
            assertEquals("COMPLETED", events().get(events().size() - 1));
            assertEquals(app.getString(R.string.stopped), status());

            // A new request releases the old player; the second source fails while it plays.
            MyAudioService.URL = url + "/b";
            app.startService(new Intent(app, MyAudioService.class).setAction(SharedData.AUDIO_STREAM_ACTION));
            device.runDevice(1500);
            // END is the shadow's state after release, so the new request released the first
            // player.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
            // error comes last, and the status shows error_streaming, which the screen takes from
            // the error extra.
            assertEquals("error", events().get(events().size() - 1));
            assertFalse(MyAudioService.isMediaPlaying());
            assertEquals(app.getString(R.string.error_streaming), status());
            device.find(app.getString(R.string.play));
        } finally {
            noise.stop(0);
        }
    }

    @Test
    public void nowPlayingShowsStationTitleUntilStop() throws Exception {
        play();
        // The title can only have come from the server's /7.html page, the one response that
        // carries it.
        assertEquals(TITLE, MyAudioService.mLastStream.getSongTitle());
        Intent metadata = mBroadcasts.stream().filter(i -> i.getAction().equals(SharedData.METADATA_ACTION))
                .findFirst().get();
        assertEquals(TITLE, ((Stream) metadata.getSerializableExtra("stream")).getSongTitle());
        assertEquals(TITLE, ((TextView) device.mScreen.findViewById(R.id.tvNowPlaying)).getText().toString());

        Thread poller = MyAudioService.mMetaDataDownloader;
        device.find(app.getString(R.string.stop)).performClick();
        device.runDevice(100);
        // Waits up to 7000 ms; a poller still running after that fails the next check.
        poller.join(7000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void stopEndsPlaybackAndNotification() throws Exception {
        play();
        device.find(app.getString(R.string.stop)).performClick();
        device.runDevice(200);
        assertNull(MyAudioService.exoPlayer);
        assertNull(notification());
        // STOPPED comes last, so the screen's catch-all branch shows stopped.
        assertEquals("STOPPED", events().get(events().size() - 1));
        assertEquals(app.getString(R.string.stopped), status());
        device.find(app.getString(R.string.play));
    }

    @Test
    public void volumeControlSetsMusicVolume() throws Exception {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        SeekBar volume = (SeekBar) device.find(null);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());

        // A right-arrow key moves the bar as a user would, so fromUser is true and MainActivity
        // forwards the new level.
        device.raiseVolume();
        device.runDevice(100);
        assertTrue(volume.getProgress() > 0);
        // Equal values show that the service applied the bar's level to STREAM_MUSIC.
        assertEquals(volume.getProgress(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void callStopsPlaybackAndIdleResumesIt() throws Exception {
        play();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Phone-state listeners are told at once, so the player is expected to be gone before the
        // looper runs. The STOPPED broadcast needs the runDevice below.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(MyAudioService.exoPlayer);
        assertFalse(MyAudioService.isMediaPlaying());
        device.runDevice(100);
        assertEquals("STOPPED", events().get(events().size() - 1));

        // Answering keeps the playback to resume; hanging up resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Only IDLE resumes playback; the OFFHOOK that came first must not drop the pending
        // resume.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        device.runDevice(1500);
        assertTrue(MyAudioService.exoPlayer.getPlayWhenReady());
        assertEquals("SUCCESS", events().get(events().size() - 1));

        // A call made while playing stops it too.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(MyAudioService.exoPlayer);
        assertFalse(MyAudioService.isMediaPlaying());
    }

    @Test
    public void serviceRules() throws Exception {
        // Created directly, not through runDevice, so each onStartCommand below runs
        // synchronously.
        MyAudioService service = Robolectric.setupService(MyAudioService.class);
        // A null intent, as a sticky restart delivers, and an intent without an action both return
        // START_STICKY and broadcast nothing.
        assertEquals(MyAudioService.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(MyAudioService.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        device.runDevice(100);
        assertTrue(mBroadcasts.isEmpty());
        assertFalse(MyAudioService.isMediaPlaying());

        MyAudioService.URL = app.getString(R.string.stream_url);
        service.onStartCommand(new Intent(SharedData.AUDIO_STREAM_ACTION), 0, 3);
        assertTrue(MyAudioService.isMediaPlaying());
        // Each new stream and the stop action end the player before it.
        Thread playback = MyAudioService.exoPlayer.getPlaybackLooper().getThread();
        service.onStartCommand(new Intent(SharedData.AUDIO_STREAM_ACTION), 0, 4);
        // The first player's playback thread must end within 1000 ms once the second stream
        // replaces it.
        playback.join(1000);
        assertFalse(playback.isAlive());
        service.onStartCommand(new Intent(SharedData.STOP_ACTION), 0, 5);
        assertNull(MyAudioService.exoPlayer);
        // Set by hand to show that the loading mode counts as playing.
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_LOADING;
        assertTrue(MyAudioService.isMediaPlaying());

        // createDirectory must make the missing parents, both a and b, accept a second call on an
        // existing directory, and throw for a path under a plain file.
        File dir = new File(mFolder.getRoot(), "a/b");
        MyAudioService.createDirectory(dir.getPath());
        assertTrue(dir.isDirectory());
        MyAudioService.createDirectory(dir.getPath());
        File file = mFolder.newFile();
        assertThrows(Exception.class, () -> MyAudioService.createDirectory(new File(file, "c").getPath()));
    }
}
