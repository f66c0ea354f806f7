package com.quaberio.data;

import android.graphics.Color;

import com.quaberio.ebsfm.R;

public class SharedData {

    public static final int DEFAULT_THEME = 7;
    /**
     * MyAudioService compares incoming actions against both these and its own copies, so the two
     * sets of strings must stay equal.
     */
    public static final String AUDIO_STREAM_ACTION = "puspita.AUDIO_STREAM";
    public static final String METADATA_ACTION = "puspita.METADATA";
    public static final String AUDIO_VOLUME_ACTION = "puspita.AUDIO_VOLUME_ACTION";
    public static final String STOP_ACTION = "puspita.STOP_ACTION";

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long AUTO_UPDATE = 5*60*1000;
    public static final long AUTO_SLIDE_BANNER_TIME = 5000;
    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
    public static final int SPLASH_LOGO = R.drawable.logo_splash;
    public static final int SPLASH_BG_COLOR = Color.parseColor("#ffffff");

}
