package com.quaberio.ebsfm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaberio.puspitafm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "puspita";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.2";
  // Fields from product flavor: puspita
  public static final int DEFAULT_THEME = 7;
  public static final String AUDIO_STREAM_ACTION = "puspita.AUDIO_STREAM";
  public static final String AUDIO_VOLUME_ACTION = "puspita.AUDIO_VOLUME_ACTION";
  public static final String STOP_ACTION = "puspita.STOP_ACTION";
  public static final String METADATA_ACTION = "puspita.METADATA";
  public static final boolean SPLASH_BG = false;
  public static final String SPLASH_BG_COLOR = "#ffffff";
}
