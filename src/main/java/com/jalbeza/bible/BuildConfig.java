package com.jalbeza.bible;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalbeza.bible.nwt.Chinese";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nwtChinese_free";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.1";
  public static final boolean AUDIO_FREE = true;
  public static final String ADMOB_OPEN_ID = "YOUR_ADMOB_OPEN_ID";
  public static final String CONFIG_FILE = "bible_20230331.json";
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final String LOCAL_LANGUAGE_ABBR = "漢語";
  public static final String LOCAL_STORAGE_PATH = "bibleNwtChinese";
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Free NWT Chinese Bible";
  public static final String NEW_TESTAMENT_SECOND = "New Testament";
  public static final boolean HAS_AUDIO = true;
  public static final String NEW_TESTAMENT = "新約";
  public static final String OLD_TESTAMENT = "舊約";
  public static final boolean IS_PAID = false;
  public static final String LOCAL_LANGUAGE = "Chinese";
  public static final boolean HAS_TTS = false;
  public static final boolean IS_CATHOLIC = false;
  public static final boolean LOCAL_SEARCH_FTS = false;
  public static final boolean NEED_PINYIN = true;
  public static final boolean HAS_PAID = true;
  public static final boolean IS_BILINGUAL = true;
  public static final String OLD_TESTAMENT_SECOND = "Old Testament";
  public static final boolean NEED_ENGLISH = false;
}
