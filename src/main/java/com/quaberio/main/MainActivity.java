/*
 * Sends every request to MyAudioService as a started-service intent and learns the outcome only
 * from broadcasts. mReceiver turns those broadcasts into the status text, the button label and the
 * song title. The play button picks play or stop from MyAudioService.isMediaPlaying, and before
 * play it puts the stream address into the static MyAudioService.URL. The volume bar spans the
 * music stream's range and forwards the user's moves to the service. The receiver lives from
 * onCreate to onDestroy.
 */
package com.quaberio.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.MyAudioService;

import net.moraleboost.streamscraper.Stream;

/**
 * The player screen: plays and stops the station through MyAudioService, sets the volume, and
 * shows what the service broadcasts.
 */
public class MainActivity extends BaseActionBarActivity {

    private Button mBtnPlay;
    private TextView mTvStatus;
    private TextView mTvNowPlaying;

    /**
     * The checks run in order: metadata first, then the first matching extra. Any other status
     * broadcast, such as one carrying STOPPED or COMPLETED, shows stopped.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SharedData.METADATA_ACTION.equals(intent.getAction())) {
                // The extra may be absent, giving null, and showStream then keeps the old title.
                showStream((Stream) intent.getSerializableExtra("stream"));
            } else if (intent.hasExtra("error")) {
                showStatus(intent.getStringExtra("error"));
            } else if (intent.hasExtra("SHOW_LOADING")) {
                showStatus(getString(R.string.loading));
            } else if (intent.hasExtra("SUCCESS")) {
                showStatus(getString(R.string.playing));
            } else {
                showStatus(getString(R.string.stopped));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBtnPlay = findViewById(R.id.btnPlay);
        mTvStatus = findViewById(R.id.tvStatus);
        mTvNowPlaying = findViewById(R.id.tvNowPlaying);
        SeekBar sbVolume = findViewById(R.id.sbVolume);

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyAudioService.isMediaPlaying()) {
                    startService(serviceIntent(SharedData.STOP_ACTION));
                } else {
                    // The address travels in this static field, not in the intent, so it is
                    // written before the intent is sent.
                    MyAudioService.URL = getString(R.string.stream_url);
                    startService(serviceIntent(SharedData.AUDIO_STREAM_ACTION));
                }
            }
        });

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Bar positions equal volume steps: with a maximum of 15, progress 7 asks for step 7.
        sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress above also fires this callback, with fromUser false, so only the
                // user's own moves send a request.
                if (fromUser) {
                    startService(serviceIntent(SharedData.AUDIO_VOLUME_ACTION)
                            .putExtra("VOLUME", String.valueOf(progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        IntentFilter filter = new IntentFilter(SharedData.AUDIO_STREAM_ACTION);
        filter.addAction(SharedData.METADATA_ACTION);
        registerReceiver(mReceiver, filter);

        // Broadcasts sent before this screen existed are not replayed, so the first status and
        // title come from the service's static state.
        showStatus(getString(MyAudioService.isMediaPlaying() ? R.string.playing : R.string.stopped));
        showStream(MyAudioService.mLastStream);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public int getLayoutXML() {
        return R.layout.activity_main;
    }

    private Intent serviceIntent(String action) {
        return new Intent(mContext, MyAudioService.class).setAction(action);
    }

    private void showStatus(String status) {
        mTvStatus.setText(status);
        // The label follows isMediaPlaying on every status change, so it reads stop while loading
        // as well as while playing.
        mBtnPlay.setText(MyAudioService.isMediaPlaying() ? R.string.stop : R.string.play);
    }

    private void showStream(Stream stream) {
        if (stream != null) {
            mTvNowPlaying.setText(stream.getSongTitle());
        }
    }
}
