/*
 * A started service that plays the stream at the static URL, first with ExoPlayer and, after any
 * ExoPlayer error, with a MediaPlayer fallback. It broadcasts loading, success, error, completion
 * and stop on AUDIO_STREAM_ACTION and posts a notification. onStartCommand dispatches the play,
 * volume and stop actions. Both player paths end in onPrepared, which marks the mode as playing
 * and restarts a thread that scrapes ShoutCast metadata every 5 seconds and broadcasts it.
 * Players, mode, URL and the last metadata live in public static fields that other code reads. A
 * phone-state listener stops playback during calls and restarts it when the phone is idle again.
 */
package com.quaberio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

public class MyAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Both are set in onCreate; the call listener reaches stopPlayer through msAudioService.
     */
    private static Context msContext;
    private static MyAudioService msAudioService;

    private static final String TAG = "MyAudioService";
    /**
     * At most one of mediaPlayer and exoPlayer is non-null: initiMediaPlayer clears both before
     * building ExoPlayer, and the fallback releases ExoPlayer before creating this.
     */
    public static MediaPlayer mediaPlayer;
    public static final int NOTIFICATION_ID = 234211213;
    public static final String AUDIO_STREAM_ACTION = BuildConfig.AUDIO_STREAM_ACTION;
    public static final String METADATA_ACTION = BuildConfig.METADATA_ACTION;
    public static final String AUDIO_VOLUME_ACTION = BuildConfig.AUDIO_VOLUME_ACTION;
    public static final String STOP_ACTION = BuildConfig.STOP_ACTION;

    public static final int PLAYER_STOP = 0;
    public static final int PLAYER_LOADING = 1;
    public static final int PLAYER_PLAYING = 2;
    /**
     * The mode goes STOP to LOADING in initiMediaPlayer, LOADING to PLAYING in onPrepared, and
     * back to STOP on a stop or a MediaPlayer error.
     */
    public static int msPlayerMode = PLAYER_STOP;
    public static MetaDataDownloader mMetaDataDownloader;

    /**
     * Read each time a player is built and on every metadata scrape; nothing in this class assigns
     * it, so other code must set it before sending the play action.
     */
    public static String URL;

    public static SimpleExoPlayer exoPlayer;

    NotificationManager notificationManager;
    TelephonyManager telephonyManager;

    /**
     * Written from the metadata thread and never cleared here, so after a stop it still holds the
     * last broadcast entry.
     */
    public static Stream mLastStream;

    /**
     * Reports LOADING as well as PLAYING as playing, so it is true from the moment a play request
     * begins.
     */
    public static boolean isMediaPlaying() {
        Log.e(TAG, "@@@ isMediaPlaying mode=" + msPlayerMode);
        return msPlayerMode != PLAYER_STOP;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An existing path, even a plain file, returns without doing anything; otherwise mkdirs
     * creates the parents too, and a failure throws an Exception with a fixed message.
     */
    public static void createDirectory(String path) throws Exception {
        final File dir = new File(path);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                // Directory Created
            } else {
                // Directory is not created
                throw new Exception("Please insert sd card");
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, "onCreate");
        msContext = this;
        msAudioService = this;

        // The call listener is registered once for each creation of the service, before any action
        // arrives.
        setPhoneListener();

        notificationManager = (NotificationManager) msContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    private final int RETRY_TIME = 10;
    /**
     * The count is zeroed by a play request without the retry extra and by every successful
     * prepare; a request with retry=true keeps it.
     */
    private int mCurrRetryTime = 0;
    private final long DELAY_RETRY = 5000;
    private Handler mHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts this sticky service after killing it;
        // nothing is done, so playback stays stopped until a new action arrives.
        if (intent == null)
            return START_STICKY;
        if (intent.getAction() == null)
            return START_STICKY;

        String action = intent.getAction();
        Log.e(TAG, "onStartCommand " + action);
        // Play matches the SharedData constant while volume and stop match this class's copies;
        // they hold equal strings because both read BuildConfig.
        if (action.equals(SharedData.AUDIO_STREAM_ACTION)) {

            boolean bRetry = intent.getBooleanExtra("retry", false);
            if (!bRetry){
                mCurrRetryTime = 0;
            }

            /***
             * get stream from url
             */

            try {

                // Only failures while setting up land in these catches; stream errors arrive later
                // through the ExoPlayer listener's onPlayerError.
                initiMediaPlayer();

            } catch (IllegalArgumentException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }

        } else if (action.equals(AUDIO_VOLUME_ACTION)) {
            // VOLUME must be a decimal integer string, because setVolume parses it outside any
            // try; a missing or non-numeric extra throws NumberFormatException here.
            String volume = intent.getStringExtra("VOLUME");
            setVolume(volume);

        } else if (action.equals(STOP_ACTION)) {
            stopPlayer();

        }


        // Every path, including unknown actions, asks the system to restart the service if it is
        // killed.
        return START_STICKY;
    }


    private void initiMediaPlayer() throws IllegalArgumentException, IllegalStateException, IOException {
        Log.e(TAG, "initiMediaPlayer " + URL);
        // The mode reads LOADING and SHOW_LOADING is broadcast before any player exists, so the UI
        // can show progress while the stream connects.
        msPlayerMode = PLAYER_LOADING;
        Intent intent = new Intent(SharedData.AUDIO_STREAM_ACTION);
        intent.putExtra("SHOW_LOADING", true);
        sendBroadcast(intent);


        // Drop the previous players so two streams never play at once.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }


        // A new player for each request; the listener is attached before prepare so that the first
        // ready state or error of this load reaches it.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();

        exoPlayer.addListener(mExoPlayerEventListener);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                this, Util.getUserAgent(this, this.getClass().getSimpleName()));



        // default
        ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(URL));
        exoPlayer.prepare(progressiveMediaSource);



        // The listener calls onPrepared each time the player turns ready while playWhenReady is
        // true. Each such call restarts the metadata thread.
        exoPlayer.setPlayWhenReady(true);

        {
            // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent across play requests.
            Intent notificationIntent = new Intent(msContext, MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(msContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The app name serves as both channel id and channel name; NotificationCompat ignores
            // the channel id below API 26, where no channel is created.
            String CHANNEL_ID = getString(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), importance);
                channel.setDescription("Best radio in Surabaya");

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(ThemeManager.getNotificationIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Playing...")
                    .setTicker(ThemeManager.getStationName())
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Each play request reposts under the same NOTIFICATION_ID, replacing the earlier
            // notification; stopPlayer cancels it by that id.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }



    }

    /**
     * Falls back to MediaPlayer when ExoPlayer fails to play the stream.
     */
    private void doBackupWithMediaPlayer() {

        // ExoPlayer is released first, so only the MediaPlayer holds the stream from here on.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {

            Log.e(TAG, "!!!!!!!!!TRIED WITH MEDIA PLAYER URL=" + URL);
            // Assign the data source (either Http address or path to file)
            mediaPlayer.setDataSource(URL);

            // Set up the Listener that will be called when the mediaplayer is
            // ready
            mediaPlayer.setOnPreparedListener(this);

            // Set up the Listener that will be called when the mediaplayer has
            // an error during playback
            mediaPlayer.setOnErrorListener(this);

            // Set up the Listener that will be called when the mediaplayer
            // completes playback
            mediaPlayer.setOnCompletionListener(this);
            // prepareAsync returns at once; later either onPrepared(MediaPlayer) starts playback
            // or onError reports the failure.
            mediaPlayer.prepareAsync();

            // Indicates the existence of events that may be informative but do
            // not
            // indicate an error condition.
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int arg1,
                                      int arg2) {

                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // A failure during setup, such as a bad URL, goes through onError with codes 0 and 0,
            // so it broadcasts the error and releases the player like a playback error.
            onError(mediaPlayer, 0, 0);
        }
    }

    /**
     * Shared success path, reached from ExoPlayer's ready state and from MediaPlayer's prepared
     * callback. ExoPlayer reports ready again after each rebuffer, so this can run several times
     * per stream; each run resets the retry count, re-broadcasts SUCCESS and replaces the metadata
     * thread.
     */
    public void onPrepared() {
        Log.e(TAG, "*****onPrepared");
        if (exoPlayer != null) {
            Log.e(TAG, "onPrepared with exoPlayer");
        }

        if (mediaPlayer != null) {
            Log.e(TAG, "onPrepared with mediaPlayer");
        }

        // Both players are null when a stop released them before this callback arrived; in that
        // case mode and broadcasts stay untouched.
        if ((mediaPlayer == null) && (exoPlayer == null)) {
            Log.e(TAG, "onPrepared ---false callback");
            return;
        }

        isGettingCallbacks = true;
        mCurrRetryTime = 0;
        msPlayerMode = PLAYER_PLAYING;

        Intent intent = new Intent(SharedData.AUDIO_STREAM_ACTION);
        intent.putExtra("SUCCESS", true);
        sendBroadcast(intent);


        // METADATA
        if (mMetaDataDownloader != null) {
            // The old thread is only flagged; it leaves its loop at the next check, after its
            // current scrape and up to 5000 ms of sleep.
            Log.e(TAG, "onPrepared --metadownloader STOP!!");
            mMetaDataDownloader.mIsStopped = true;
            mMetaDataDownloader = null;
        } else {
            Log.e(TAG, "onPrepared --metadownloader is null!!");
        }
        mMetaDataDownloader = new MetaDataDownloader();
        mMetaDataDownloader.start();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer onError");

        msPlayerMode = PLAYER_STOP;

        Intent intent = new Intent(SharedData.AUDIO_STREAM_ACTION);
        intent.putExtra("error", getString(R.string.error_streaming));
        sendBroadcast(intent);

        // Handled, so no completion follows the error.
        mediaPlayer = null;
        mp.release();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "##########onCompletion##########");
        Intent intent = new Intent(SharedData.AUDIO_STREAM_ACTION);
        intent.putExtra("COMPLETED", true);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playback starts before onPrepared runs, so the SUCCESS broadcast follows the actual
        // start of sound.
        player.start();
        onPrepared();
    }

    /***
     * set player volume
     */
    private void setVolume(String volume) {
        Log.e(TAG, "!!!!!!!!!!setVolume " + volume);
        // The number is an absolute step on STREAM_MUSIC's scale, not a percentage; for example
        // "7" sets the music stream to step 7, and flags 0 shows no system volume UI.
        int gVol = Integer.parseInt(volume);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, gVol, 0);
    }

    /**
     * Static so other code can silence playback without the service instance; unlike stopPlayer,
     * it leaves the metadata thread, the notification and the service running.
     */
    public static void quicklyStopPlayer() {
        Log.e(TAG, "quicklyStopPlayer");

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        msPlayerMode = PLAYER_STOP;
    }

    /**
     * Stops the players through quicklyStopPlayer, then the metadata thread, the notification and
     * the service.
     */
    private void stopPlayer() {
        Log.e(TAG, "*****stopPlayer******");
        quicklyStopPlayer();

        // METADATA
        if (mMetaDataDownloader != null) {
            Log.e(TAG, "stopPlayer --metadownloader STOP!!");
            mMetaDataDownloader.mIsStopped = true;
            mMetaDataDownloader = null;
        } else {
            Log.e(TAG, "stopPlayer --metadownloader is null!!");
        }


        // The notification posted through NotificationManagerCompat is cancelled here by the same
        // id through the manager fetched in onCreate.
        notificationManager.cancel(NOTIFICATION_ID);

        msPlayerMode = PLAYER_STOP;
        // stopSelf only asks the system to stop the service; the STOPPED broadcast below is still
        // sent during this call.
        stopSelf();

        Intent intent = new Intent(SharedData.AUDIO_STREAM_ACTION);
        intent.putExtra("STOPPED", true);
        sendBroadcast(intent);
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

    }


    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Remembers whether a call interrupted playback, so that IDLE restarts only a stream this
        // listener stopped.
        private boolean isPreviouslyPlaying;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.e(TAG, "#####################CALL_STATE_RINGING#####################");
                if (msPlayerMode != PLAYER_STOP) {
                    // stop the player
                    Log.e(TAG, "-stop player");
                    isPreviouslyPlaying = true;
                    // stopPlayer stops the whole service; playback comes back only through the
                    // IDLE branch starting it again.
                    msAudioService.stopPlayer();
                } else {
                    Log.e(TAG, "-not playing. ignore");
                    isPreviouslyPlaying = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.e(TAG, "#########################CALL_STATE_IDLE########################");
                // Phone idle. Start playing.
                if (isPreviouslyPlaying) {
                    // resume the stream
                    Log.e(TAG, "-play now!!!!!");
                    isPreviouslyPlaying = false;
                    // The restart goes through onStartCommand's play action without the retry
                    // extra, so the retry count resets and the current URL is used.
                    Intent intent = new Intent(MyAudioService.this, MyAudioService.class);
                    intent.setAction(AUDIO_STREAM_ACTION);
                    startService(intent);

                } else {
                    Log.e(TAG, "-previous not play!!!!!");
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.e(TAG, "#######################CALL_STATE_OFFHOOK##################");
                // A call is dialing, active or on hold
                if (msPlayerMode != PLAYER_STOP) {
                    // stop the player
                    Log.e(TAG, "-stop player");
                    // After RINGING the mode is already STOP, so an answered call takes the else
                    // branch and keeps the flag that RINGING set; the stream still resumes at
                    // IDLE.
                    isPreviouslyPlaying = true;
                    msAudioService.stopPlayer();
                } else {
                    Log.e(TAG, "-not playing. ignore");
                }
            } else {
                Log.e(TAG, "#######################" + state + "##################");
            }

            super.onCallStateChanged(state, incomingNumber);

        }
    };


    /**
     * Register for phone call events
     */
    private void setPhoneListener() {
        Log.e(TAG, "setPhoneListener");
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager no listener is registered, and calls do not affect playback.
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    boolean isGettingCallbacks = false;

    Player.EventListener mExoPlayerEventListener = new Player.EventListener() {

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            Log.e(TAG, "@@@@@@@@@@@@@@ onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + playbackState + " @@@@@@@@@@");
            // Playback starting and each recovery from buffering both reach onPrepared through
            // this check.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                onPrepared();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

            // Any ExoPlayer error, at load or mid-stream, switches to the MediaPlayer fallback; a
            // later MediaPlayer error broadcasts the error and does not switch back.
            doBackupWithMediaPlayer();


        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };


    /**
     * Loops until mIsStopped is set: scrapes ShoutCast metadata from URL, stores each entry in
     * mLastStream and broadcasts it on METADATA_ACTION, then sleeps 5000 ms. Scrape and URI errors
     * are logged, and the next pass tries again after the sleep.
     */
    private class MetaDataDownloader extends Thread {
        public boolean mIsStopped = false;



        @Override
        public void run() {
            super.run();

            while (!mIsStopped) {
                Log.e(TAG, "**MetaDataDownloader*** mIsStopped=" + mIsStopped);
                Scraper scraper = new ShoutCastScraper();
                try {
                    // URL is read fresh on each pass, so a new URL is picked up at the next
                    // scrape.
                    List<Stream> streams = scraper.scrape(new URI(URL));

                    for (Stream stream : streams) {
                        // When the scrape returns several entries, each gets its own broadcast and
                        // mLastStream ends as the last one in the list.
                        mLastStream = stream;
                        Log.e(TAG, stream.toString());
                        Intent intent = new Intent(SharedData.METADATA_ACTION);
                        intent.putExtra("stream", stream);
                        sendBroadcast(intent);
                    }

                } catch (ScrapeException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                try {
                    // An interrupt only cuts the sleep short; the loop keeps running until the
                    // flag is set.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "@@@@**MetaDataDownloader*** mIsStopped=" + mIsStopped);
        }
    }
}
