package com.km.morph.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's stored settings, one key per value, all in one preferences file.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "morph_preferences";

    private static final String KEY_TIER = "tier";
    private static final String KEY_LICENCE_EXPIRED = "licence_expired";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_SPLASH_SHOWN = "splash_shown";
    private static final String KEY_SETTINGS_SWITCH = "settings_switch";
    private static final String KEY_VIDEO_OUTPUT = "video_output";
    private static final String KEY_TRANSITION_OPTION = "transition_option";
    private static final String KEY_LONG_MORPH = "long_morph";
    private static final String KEY_PICKED_PATH = "picked_path";
    private static final String KEY_LAST_PICKED_PATH = "last_picked_path";
    private static final String KEY_CATEGORY_DOWNLOADED = "category_downloaded_";
    private static final String KEY_SEARCH_TYPE = "search_type";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The tier the licence server answered ("tier1", "tier2"), or "" before any answer.
     */
    public static String getTier(Context context) {
        return prefs(context).getString(KEY_TIER, "");
    }

    public static void setTier(Context context, String tier) {
        prefs(context).edit().putString(KEY_TIER, tier).apply();
    }

    public static boolean isLicenceExpired(Context context) {
        return prefs(context).getBoolean(KEY_LICENCE_EXPIRED, false);
    }

    public static void setLicenceExpired(Context context, boolean expired) {
        prefs(context).edit().putBoolean(KEY_LICENCE_EXPIRED, expired).apply();
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    public static void setCountry(Context context, String country) {
        prefs(context).edit().putString(KEY_COUNTRY, country).apply();
    }

    public static boolean isCountryFetched(Context context) {
        return !TextUtils.isEmpty(prefs(context).getString(KEY_COUNTRY, null));
    }

    public static boolean isFirstLaunch(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }

    public static void setSplashShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_SPLASH_SHOWN, shown).apply();
    }

    public static boolean isSettingsSwitchOn(Context context) {
        return prefs(context).getBoolean(KEY_SETTINGS_SWITCH, false);
    }

    public static void setSettingsSwitch(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_SETTINGS_SWITCH, on).apply();
    }

    public static boolean isVideoOutput(Context context) {
        return prefs(context).getBoolean(KEY_VIDEO_OUTPUT, false);
    }

    public static void setVideoOutput(Context context, boolean video) {
        prefs(context).edit().putBoolean(KEY_VIDEO_OUTPUT, video).apply();
    }

    public static int getTransitionOption(Context context) {
        return prefs(context).getInt(KEY_TRANSITION_OPTION, 1);
    }

    public static void setTransitionOption(Context context, int option) {
        prefs(context).edit().putInt(KEY_TRANSITION_OPTION, option).apply();
    }

    /**
     * The long morph: 40 frames instead of 20.
     */
    public static boolean isLongMorph(Context context) {
        return prefs(context).getBoolean(KEY_LONG_MORPH, false);
    }

    public static void setLongMorph(Context context, boolean longMorph) {
        prefs(context).edit().putBoolean(KEY_LONG_MORPH, longMorph).apply();
    }

    public static String getPickedPath1(Context context) {
        return prefs(context).getString(KEY_PICKED_PATH + 1, null);
    }

    public static String getPickedPath2(Context context) {
        return prefs(context).getString(KEY_PICKED_PATH + 2, null);
    }

    public static String getPickedPath3(Context context) {
        return prefs(context).getString(KEY_PICKED_PATH + 3, null);
    }

    public static void setPickedPath1(Context context, String path) {
        prefs(context).edit().putString(KEY_PICKED_PATH + 1, path).apply();
    }

    public static void setPickedPath2(Context context, String path) {
        prefs(context).edit().putString(KEY_PICKED_PATH + 2, path).apply();
    }

    public static void setPickedPath3(Context context, String path) {
        prefs(context).edit().putString(KEY_PICKED_PATH + 3, path).apply();
    }

    public static void setLastPickedPath(Context context, String path) {
        prefs(context).edit().putString(KEY_LAST_PICKED_PATH, path).apply();
    }

    public static boolean isCategoryDownloaded(Context context, String category) {
        return prefs(context).getBoolean(KEY_CATEGORY_DOWNLOADED + category, false);
    }

    public static void setCategoryDownloaded(Context context, boolean downloaded, String category) {
        prefs(context).edit().putBoolean(KEY_CATEGORY_DOWNLOADED + category, downloaded).apply();
    }

    public static String getSearchType(Context context) {
        return prefs(context).getString(KEY_SEARCH_TYPE, null);
    }
}
