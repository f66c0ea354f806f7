/*
 * Gathers app-wide constants in one place, most of them copied from the flavor's BuildConfig: the
 * default theme, the broadcast action strings, two timing values, the splash drawable and the
 * splash background color.
 */
package com.quaberio.data;

import android.graphics.Color;

import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;

public class SharedData {

    public static final int DEFAULT_THEME = BuildConfig.DEFAULT_THEME;
    /**
     * MyAudioService compares incoming actions against both these and its own copies. Both take
     * their values from the flavor's BuildConfig.
     */
    public static final String AUDIO_STREAM_ACTION = BuildConfig.AUDIO_STREAM_ACTION;
    public static final String METADATA_ACTION = BuildConfig.METADATA_ACTION;
    public static final String AUDIO_VOLUME_ACTION = BuildConfig.AUDIO_VOLUME_ACTION;
    public static final String STOP_ACTION = BuildConfig.STOP_ACTION;

    /**
     * 5*60*1000 = 300000, which is five minutes if read as milliseconds.
     */
    public static final long AUTO_UPDATE = 5*60*1000;
    public static final long AUTO_SLIDE_BANNER_TIME = 5000;
    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
    public static final int SPLASH_LOGO = R.drawable.logo_splash;
    /**
     * Color.parseColor runs once, when SharedData is first used; this flavor's "#ffffff" gives
     * opaque white, and a malformed flavor string would throw at that point.
     */
    public static final int SPLASH_BG_COLOR = Color.parseColor(BuildConfig.SPLASH_BG_COLOR);

}
