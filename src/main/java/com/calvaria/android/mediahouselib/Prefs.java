/*
 * Keeps the app's settings behind static methods that share one SharedPreferences store, which
 * init saves once. It also holds in-memory search and download usage counters and a cached
 * movie-title filter regex. Each store accessor first calls prefInitialized. Before init, getters
 * return hard-coded defaults and setters store nothing beyond logging an error. Most getters pass
 * the same default to SharedPreferences, so an absent key and an uninitialized store give the same
 * answer; the exceptions are noted at their methods. First-run flags depend on whether a key
 * exists, and storage paths join the external storage directory with a folder chosen by whether
 * the pro package is installed.
 */
package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Prefs {
    
    /**
     * Comma-separated words that getMovieFilterRegex turns into a regex alternation. It is used
     * when no stored list exists, when the stored list is empty, or before init.
     */
    private static final String DEFAULT_FILTERMOVIE_WORDS = 
        "1080p, 720p, 480p, x264, h264, AC3, AAC, DTS, DD5.1, BRRip, BluRay, " +
        "HDRip, WEBDL, WEB-DL, JYK, ETRG, XviD, FlickSick6CH.1, 6CH, 8GB, MkvCage, ShaaniG.com, RARBG";
    
    /**
     * Set once by init and never cleared, so every later init call is ignored, even one that
     * passes a different SharedPreferences.
     */
    private static boolean _isInitialized = false;
    /**
     * Usage counters live only in memory and are never persisted. They start at zero and change
     * only through the increment and reset methods, or through the first init call.
     */
    private static int _searchUsage = 0;
    private static int _downloadUsage = 0;
    /**
     * Null until init runs. Every method that reads it is guarded by prefInitialized, so none
     * dereferences it early.
     */
    private static SharedPreferences _prefs;
    private static final Logger _log = Logger.getLogger(Prefs.class.getSimpleName());

    private static final String KEY_DEFAULT_MEDIA_PLAYER = "key_default_media_player";
    private static final String KEY_DEFAULT_MEDIA_SERVER = "key_default_media_server";
    private static final String KEY_IS_FIRST_RUN = "key_is_first_run";
    private static final String KEY_IS_SEARCH_FIRST_RUN = "key_is_search_first_run";
    private static final String KEY_IS_DOWNLOAD_FIRST_RUN = "key_is_download_first_run";
    /**
     * Public keys can be matched against the key reported to listeners registered through
     * registerPrefChangeListener.
     */
    public static final String KEY_LOG_TO_FILE = "key_logtofile";
    private static final String KEY_VERSION = "key_version";
    public static final String KEY_TAP_BEHAVIOR = "key_tap_behavior";
    public static final String KEY_ALBUMART_CACHE = "key_albumart_cache";
    public static final String KEY_CLEAR_CACHE = "key_clear_cache";
    private static final String KEY_CHOOSE_VIDEOPLAY_APP = "key_choose_videoplay_app";
    private static final String KEY_SERVER_TRACK_SORT = "key_server_track_sort";
    private static final String KEY_SMART_MOVIE_MENU = "key_smart_movie_menu";

    private static final String KEY_RECURSION_LIMIT = "key_recursion_limit";
    private static final String KEY_RECURSION_ITEM_LIMIT = "key_recursion_item_limit";
    /**
     * Fallbacks for getRecursionLimit and getRecursionItemLimit. The item limit of 200 also feeds
     * getQueueCapacity.
     */
    private static final int RECURSION_LIMIT_DEFAULT = 25;
    private static final int RECURSION_ITEM_LIMIT_DEFAULT = 200;
    
    private static final String KEY_RECURSION_STYLE = "key_recursion_style";
    /**
     * Choice values are stored as strings, so callers compare the result of getRecursionStyle
     * against these strings, not against ints.
     */
    public static final String VAL_DEPTH_FIRST = "0";
    public static final String VAL_BREADTH_FIRST = "1";

    private static final String KEY_SS_TRANSITION_TIME = "key_ss_transition_time";
    private static final int SS_TRANSITION_TIME_DEFAULT = 3;

    private static final String KEY_HANDLE_STOP_EVENT = "key_handle_stop_event";
    private static final String KEY_ACQUIRE_WAKE_LOCK = "key_acquire_wake_lock";
    private static final String KEY_MAX_RESOLUTION = "key_max_resolution";
    private static final String KEY_SCALEDOWN_IMAGE = "key_scale_down_image";

    public static final int MAX_LICENSECHECK_RETRIES = 3;
    
    private static final String KEY_WIFI_CHECK = "key_wifi_check";
    
    /**
     * getQueueCapacity returns the free cap unchanged. The pro value is a floor that a larger
     * recursion item limit can exceed.
     */
    private static final int QUEUE_CAP_FREE = 100;
    private static final int QUEUE_CAP_DEFAULT_PRO = 500;

    private static final String KEY_SORT_AUDIO_PLAY = "key_sort_audio_play";

    public static final String KEY_SEARCH_CLEAN = "key_search_clean";
    public static final String KEY_DOWNLOAD_FOLDER = "key_download_folder";
    /**
     * searchLimitReached and downloadLimitReached turn true once their counter reaches this
     * number.
     */
    private static final int FREE_SEARCH_LIMIT = 2;
    private static final int FREE_DOWNLOAD_LIMIT = 2;

    public static final String VAL_PLAY = "0";
    public static final String VAL_ADD = "1";
    public static final String VAL_ADDNPLAY = "2";

    public static final String VAL_SYSTEM = "0";
    public static final String VAL_BLACK = "1";
    public static final String VAL_IMAGE_COLOR = "2";

    private static final String KEY_LANG_SEARCH_DEFAULT = "key_lang_search_default";
    public static final String VAL_LSD_LOCALE = "0";
    public static final String VAL_LSD_LOCALE_THEN_ENGLISH = "1";
    public static final String VAL_LSD_ENGLISH = "2";

    private static final String KEY_MOVIE_VIEWS = "key_menu_movie_views";
    public static final String KEY_FILTERMOVIE_WORDS = "key_filtermovie_words";
    public static final String KEY_FILTERMOVIE_UPDATED = "key_filtermovie_words_updated";

    /**
     * Movie and browse views are stored as ints, unlike the string choice values above. The
     * getters' fallback of 0 is VAL_VIEW_DETAIL.
     */
    public static final int VAL_VIEW_DETAIL = 0;
    public static final int VAL_VIEW_POSTER = 1;
    public static final int VAL_VIEW_BACKDROP = 2;
    public static final int VAL_VIEW_ALBUM = 3;
    
    private static final String KEY_PV_BGCOLOR = "key_photo_view_bgcolor";

    private static final String KEY_SS_DISPLAY = "key_slideshow_display";
    public static final String VAL_NAV_SHOW = "0";
    public static final String VAL_NAV_DIM = "1";
    public static final String VAL_NAV_HIDE = "2";
    
    private static final String KEY_PHOTO_CHECK = "key_photo_check";
    private static final String KEY_PHOTOVIEW_CACHE = "key_photoview_cache";

    /**
     * Cache for getMovieFilterRegex. An empty string means the regex has not been built yet, or
     * was cleared by initMovieFilterRegex.
     */
    private static String movieFilterRegex = "";
    /**
     * Cached and returned when building the filter regex throws, so callers can compare the result
     * against this sentinel.
     */
    public static final String BAD_REGEX = "**";
    
    private static final String KEY_FIRST_MOVIE_RUN = "key_first_movie_run";
    private static final String KEY_MOVIEINFO_CACHE = "key_movieinfo_cache";
    private static final String KEY_COLOR_NOWPLAYING = "key_color_nowplaying";
    private static final String KEY_COLOR_PHOTOVIEW = "key_color_photoview";
    private static final String KEY_COLOR_SAMPLES = "key_color_samples";
    private static final String KEY_COLOR_SEPARATION = "key_color_separation";
    private static final String KEY_BLUR_IMAGE = "key_blur_image";
    private static final String KEY_COLOR_DARK = "key_color_dark";
    private static final String KEY_COLOR_SORT = "key_sort_colors";
    public static final String VAL_SORT_AS_IS = "0";
    public static final String VAL_SORT_DARK_TO_LIGHT = "1";
    public static final String VAL_SORT_LIGHT_TO_DARK = "2";
    private static final String KEY_COLOR_GRADIENT = "key_gradient";
    public static final String VAL_LINEAR = "0";
    public static final String VAL_SWEEP = "1";
    public static final String VAL_RADIAL = "2";
    private static final int COLOR_SAMPLE_DEFAULT = 4;
    public static final int FREE_MOVIEINFO_DOWNLOAD_LIMIT = 5;
    private static final int COLOR_SEPARATE_DEFAULT = 100;
    private static final int COLOR_DARK_DEFAULT = 1;
    
    /**
     * In both patterns, the first %s is the external storage directory and the second is the app
     * folder name chosen by the pro package check.
     */
    private static final String DEFAULT_DOWNLOAD_FOLDER = "%s/%s";
    private static final String DEFAULT_LOG_FILE = "%s/%s/logs/app.log";

    /**
     * Only the first call takes effect: it stores the preferences, sets the flag and zeroes both
     * usage counters. Later calls change nothing, not even the counters.
     */
    public static void init(SharedPreferences prefs) {
        if (!_isInitialized) {
            _prefs = prefs;
            _isInitialized = true;
            _searchUsage = 0;
            _downloadUsage = 0;
        }
    }

    public static void registerPrefChangeListener(
            OnSharedPreferenceChangeListener listener) {
        // Listeners are added to the stored SharedPreferences. Before init the call is dropped, so
        // that listener never receives change events.
        if (prefInitialized("registerPrefChangeListener")) {
            _prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public static void unregisterPrefChangeListener(
            OnSharedPreferenceChangeListener listener) {
        if (prefInitialized("unregisterPrefChangeListener")) {
            _prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Reports true before init and whenever the key is absent. Only the key's presence is checked,
     * so any stored value ends the first run.
     */
    public static boolean isFirstRun() {
        boolean result = true;
        if (!prefInitialized("isFirstRun")) {
            _log.info("isFirstRun returns: " + result);
        } else {
            result = !_prefs.contains(KEY_IS_FIRST_RUN);
            _log.info("isFirstRun returns: " + result);
        }
        return result;
    }

    public static void updatePostFirstRun() {
        if (prefInitialized("updatePostFirstRun")) {
            Editor editor = _prefs.edit();
            // The stored string is never read back; only contains is consulted, so writing the key
            // at all is what matters.
            editor.putString(KEY_IS_FIRST_RUN, "nope");
            editor.commit();
            _log.info("first run value has been set.");
        }
    }

    /**
     * Returns an empty string both before init and when no server has been saved, so callers
     * cannot tell these cases apart.
     */
    public static String getDefaultMediaServer() {
        String val = "";
        if (prefInitialized("getDefaultMediaServer")) {
            if (_prefs.contains(KEY_DEFAULT_MEDIA_SERVER)) {
                val = _prefs.getString(KEY_DEFAULT_MEDIA_SERVER, "");
                _log.info(String.format("Got value from shared preference. key: %s, value: %s.",
                    KEY_DEFAULT_MEDIA_SERVER, val));
            } else {
                _log.info(String.format("No value in shared preference. key: %s.",
                    KEY_DEFAULT_MEDIA_SERVER));
            }
        }
        return val;
    }

    public static void setDefaultMediaServer(String val) {
        if (prefInitialized("setDefaultMediaServer")) {
            Editor editor = _prefs.edit();
            editor.putString(KEY_DEFAULT_MEDIA_SERVER, val);
            editor.commit();
            _log.info(String.format("Put value in shared preference. key: %s, value: %s",
                KEY_DEFAULT_MEDIA_SERVER, val));
        }
    }

    /**
     * Unlike most getters, this one returns an empty string before init but the literal player
     * default when the key is merely absent.
     */
    public static String getDefaultMediaPlayer() {
        String val = "";
        if (prefInitialized("getDefaultMediaPlayer")) {
            val = _prefs.getString(KEY_DEFAULT_MEDIA_PLAYER, "##localplayer##");
            _log.info(String.format("Returning from shared preference. key: %s, value: %s.",
                KEY_DEFAULT_MEDIA_PLAYER, val));
        }
        return val;
    }

    public static void setDefaultMediaPlayer(String val) {
        if (prefInitialized("setDefaultMediaPlayer")) {
            Editor editor = _prefs.edit();
            editor.putString(KEY_DEFAULT_MEDIA_PLAYER, val);
            editor.commit();
            _log.info(String.format("Put value in shared preference. key: %s, value: %s",
                KEY_DEFAULT_MEDIA_PLAYER, val));
        }
    }

    public static boolean canLogTofile() {
        boolean result = false;
        if (prefInitialized("canLogTofile")) {
            Boolean val = _prefs.getBoolean(KEY_LOG_TO_FILE, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_LOG_TO_FILE, val));
            result = val;
        }
        return result;
    }

    /**
     * Works without init because it reads no preference. With a storage root of /sdcard and no pro
     * package, it yields /sdcard/mediahouse/logs/app.log.
     */
    public static String getLogFile(Context ctx) {
        return String.format(DEFAULT_LOG_FILE, Environment.getExternalStorageDirectory(), (SharedApiActivity.hasProPackage(ctx)) ? "mediahouse-pro" : "mediahouse");
    }

    public static void setLogToFile(boolean val) {
        if (prefInitialized("setLogToFile")) {
            // commit writes synchronously, so the value is on disk when the setter returns. Every
            // setter in this class follows the same edit, put, commit pattern.
            Editor editor = _prefs.edit();
            editor.putBoolean(KEY_LOG_TO_FILE, val);
            editor.commit();
            _log.info(String.format("Put value in shared preference. key: %s, value: %b",
                KEY_LOG_TO_FILE, val));
        }
    }

    /**
     * Shared guard for every store accessor. It logs an error naming the calling method and
     * returns whether init has run; it never throws.
     */
    private static boolean prefInitialized(String method) {
        boolean result = false;
        if (!_isInitialized) {
            _log.error(method + " called without initialization.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Has a side effect: each call saves the current versionCode. Only the first call after an
     * upgrade returns true. For example, saved 41 and current 42 returns true and saves 42, and
     * the next call returns false. Before init it returns true without saving.
     */
    public static boolean isNewVersion(Context ctx) {
        boolean result = true;
        if (!prefInitialized("isNewVersion")) {
            _log.info("isNewVersion returns: " + result);
        } else {
            int savedVersionNumber = _prefs.getInt(KEY_VERSION, 0);
            int currentVersionNumber = 0;
            boolean isNewer = false;
            // If the package lookup throws, currentVersionNumber stays 0. No stored version is
            // below 0, so the result is false, and 0 is saved as the version.
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
                currentVersionNumber = pi.versionCode;
            } catch (Exception e) {
                _log.error("Exception in isNewVersion:", e);
            }
            if (currentVersionNumber > savedVersionNumber) {
                isNewer = true;
            }
            Editor editor = _prefs.edit();
            editor.putInt(KEY_VERSION, currentVersionNumber);
            editor.commit();
            result = isNewer;
        }
        return result;
    }

    public static String getBrowseTapBehavior() {
        // Falls back to VAL_ADDNPLAY both before init and when the key is absent.
        return (!prefInitialized("getBrowseTapBehavior")) ? VAL_ADDNPLAY : _prefs.getString(KEY_TAP_BEHAVIOR, VAL_ADDNPLAY);
    }

    public static boolean cacheAlbumArt() {
        boolean result = true;
        if (prefInitialized("cacheAlbumArt")) {
            Boolean val = _prefs.getBoolean(KEY_ALBUMART_CACHE, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_ALBUMART_CACHE, val));
            result = val;
        }
        return result;
    }

    public static boolean chooseVideoPlayApp() {
        boolean result = false;
        if (prefInitialized("chooseVideoPlayApp")) {
            Boolean val = _prefs.getBoolean(KEY_CHOOSE_VIDEOPLAY_APP, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_CHOOSE_VIDEOPLAY_APP, val));
            result = val;
        }
        return result;
    }

    /**
     * Defaults to true. The guard logs under the name requestTrackSort, so error messages do not
     * match this method's name.
     */
    public static boolean requestServerTrackSort() {
        boolean result = true;
        if (prefInitialized("requestTrackSort")) {
            Boolean val = _prefs.getBoolean(KEY_SERVER_TRACK_SORT, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_SERVER_TRACK_SORT, val));
            result = val;
        }
        return result;
    }

    /**
     * Stores false permanently. No method in this class writes true back to this key, so only an
     * external preference edit or a data reset restores sorting.
     */
    public static void disableServerTrackSort() {
        if (prefInitialized("disableRequestingTrackSort")) {
            Editor editor = _prefs.edit();
            editor.putBoolean(KEY_SERVER_TRACK_SORT, false);
            editor.commit();
        }
    }
    
    public static String getRecursionStyle() {
        return (!prefInitialized("getRecursionStyle")) ? VAL_DEPTH_FIRST : _prefs.getString(KEY_RECURSION_STYLE, VAL_DEPTH_FIRST);
    }
    
    public static int getRecursionLimit() {
        // The fallback is 25 when the key is absent or before init. The stored value is returned
        // without any range check.
        return (prefInitialized("getRecursionLimit")) ? _prefs.getInt(KEY_RECURSION_LIMIT, RECURSION_LIMIT_DEFAULT) : RECURSION_LIMIT_DEFAULT;
    }

    public static int getRecursionItemLimit() {
        // The stored item limit is returned as is, and getQueueCapacity builds on it for pro
        // installs.
        return (prefInitialized("getRecursionItemLimit")) ? _prefs.getInt(KEY_RECURSION_ITEM_LIMIT, RECURSION_ITEM_LIMIT_DEFAULT) : RECURSION_ITEM_LIMIT_DEFAULT;
    }

    public static boolean acquireWakeLock() {
        // The fallback tracks the device API level, so different devices can report different
        // values while the key is absent.
        boolean flag = Constants.isJellyBeanOrHigher();  // default based on api level
        if (prefInitialized("acquireWakeLock")) {
            // A stored value wins over the API-level fallback, whichever way the fallback points.
            Boolean val = _prefs.getBoolean(KEY_ACQUIRE_WAKE_LOCK, flag);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_ACQUIRE_WAKE_LOCK, val));
            flag = val;
        }
        return flag;
    }

    public static void setWakeLockDefault() {  // based on api level
        if (prefInitialized("setWakeLockDefault")) {
            // Writes the API-level value so the key exists. After this, acquireWakeLock reads the
            // stored value and no longer relies on its fallback.
            boolean flag = Constants.isJellyBeanOrHigher();
            Editor editor = _prefs.edit();
            editor.putBoolean(KEY_ACQUIRE_WAKE_LOCK, flag);
            editor.commit();
        }
    }
    
    public static boolean handleStopEvent() {
        boolean result = false;
        if (prefInitialized("handleStopEvent")) {
            Boolean val = _prefs.getBoolean(KEY_HANDLE_STOP_EVENT, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_HANDLE_STOP_EVENT, val));
            result = val;
        }
        return result;
    }

    public static boolean sortAudioPlay() {
        boolean result = true;
        if (prefInitialized("sortAudioPlay")) {
            Boolean val = _prefs.getBoolean(KEY_SORT_AUDIO_PLAY, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_SORT_AUDIO_PLAY, val));
            result = val;
        }
        return result;
    }

    public static boolean smartMovieMenuEnabled() {
        boolean result = true;
        if (prefInitialized("smartMovieMenuEnabled")) {
            Boolean val = _prefs.getBoolean(KEY_SMART_MOVIE_MENU, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_SMART_MOVIE_MENU, val));
            result = val;
        }
        return result;
    }

    public static String getLangSearchDefault() {
        // Fallback is VAL_LSD_LOCALE_THEN_ENGLISH when the key is absent or before init.
        return (!prefInitialized("getLangSearchDefault")) ? VAL_LSD_LOCALE_THEN_ENGLISH : _prefs.getString(KEY_LANG_SEARCH_DEFAULT, VAL_LSD_LOCALE_THEN_ENGLISH);
    }

    public static void setMovieView(int val) {
        if (prefInitialized("setMovieView")) {
            Editor editor = _prefs.edit();
            editor.putInt(KEY_MOVIE_VIEWS, val);
            editor.commit();
        }
    }

    /**
     * Returns VAL_VIEW_DETAIL before init or when setMovieView has never stored a value.
     */
    public static int getMovieView() {
        return (!prefInitialized("getMovieView")) ? VAL_VIEW_DETAIL : _prefs.getInt(KEY_MOVIE_VIEWS, VAL_VIEW_DETAIL);
    }

    /**
     * Clears only the in-memory cache; the stored words are untouched. Call it after changing the
     * words so the next getMovieFilterRegex call rebuilds the pattern.
     */
    public static void initMovieFilterRegex() {
        movieFilterRegex = "";  // kill cached version
    }

    /**
     * Builds the regex once and then returns the cached copy. A cached BAD_REGEX is also
     * non-empty, so it is returned on every call until initMovieFilterRegex clears it.
     */
    public static String getMovieFilterRegex() {
        if (StringUtils.isNotEmpty(movieFilterRegex)) return movieFilterRegex;
        String patDot = "\\.";
        String patStar = "\\*";
        String patDash = "\\-";
        String patSquare = "\\[";
        String patCurly = "\\{";
        String patParen = "\\(";
        String tstClose = "\\]";
        String tcrClose = "\\}";
        String topClose = "\\)";
        // Swallows any whitespace around each comma. The final step replaces these separators with
        // the alternation bar.
        String patComma = "\\s*,\\s*";
        String patBackslash = "\\\\";
        String patOther = "[+?^$|]";
        String filtermoviewords = getMovieFilterWords();
        // An empty stored list would yield an empty regex that is never cached, so it falls back
        // to the default words instead.
        if (StringUtils.isEmpty(filtermoviewords)) {
            filtermoviewords = DEFAULT_FILTERMOVIE_WORDS;
        }
        try {
            // escape regex metacharacters so each word matches literally, backslashes first
            filtermoviewords = filtermoviewords.replaceAll(patBackslash, "\\\\\\\\");
            // Runs after the backslash step. Doing backslashes last would double the backslashes
            // added by this and the later escapes. This also escapes any literal bar in a word
            // before commas become bars.
            filtermoviewords = filtermoviewords.replaceAll(patOther, "\\\\$0");
            filtermoviewords = filtermoviewords.replaceAll(patDot, "\\\\.");
            filtermoviewords = filtermoviewords.replaceAll(patStar, "\\\\*");
            filtermoviewords = filtermoviewords.replaceAll(patDash, "\\\\-");
            
            filtermoviewords = filtermoviewords.replaceAll(patSquare, "\\\\[");
            filtermoviewords = filtermoviewords.replaceAll(patCurly, "\\\\{");
            filtermoviewords = filtermoviewords.replaceAll(patParen, "\\\\(");
            
            filtermoviewords = filtermoviewords.replaceAll(tstClose, "\\\\]");
            filtermoviewords = filtermoviewords.replaceAll(tcrClose, "\\\\}");
            filtermoviewords = filtermoviewords.replaceAll(topClose, "\\\\)");
            
            // Example: "DD5.1, WEB-DL" becomes "DD5\.1|WEB\-DL" after the dot and dash escapes and
            // the comma replacement. The result is a plain OR of the literal words.
            movieFilterRegex = filtermoviewords.replaceAll(patComma, "|");  // only good for OR
        } catch (Exception ex) {
            _log.error("Exception in getMovieFilterRegex. Error: " + ex.getMessage(), ex);
            movieFilterRegex = BAD_REGEX;
        }
        _log.info(String.format("Movie filter regex is %s", movieFilterRegex));
        return movieFilterRegex;
    }

    public static String getMovieFilterWords() {
        String val = DEFAULT_FILTERMOVIE_WORDS;
        if (prefInitialized("getMovieFilterWords")) {
            // Returns the stored text raw; escaping happens only in getMovieFilterRegex.
            val = _prefs.getString(KEY_FILTERMOVIE_WORDS, DEFAULT_FILTERMOVIE_WORDS);
            _log.info(String.format("Returning from shared preference. key: %s, value: %s.",
                    KEY_FILTERMOVIE_WORDS, val));
        }
        return val;
    }

    /**
     * Saving new words leaves movieFilterRegex as it was, so the old pattern stays in use until
     * initMovieFilterRegex runs.
     */
    public static void setMovieFilterWords(String val) {
        if (prefInitialized("setMovieFilterWords")) {
            Editor editor = _prefs.edit();
            editor.putString(KEY_FILTERMOVIE_WORDS, val);
            editor.commit();
            _log.info(String.format("Put value in shared preference. key: %s, value: %s",
                KEY_FILTERMOVIE_WORDS, val));
        }
    }

    /**
     * Defaults to true, so a never-written key reads as updated. setFilterMovieWordsUpdated stores
     * the flag explicitly.
     */
    public static boolean hasFilterMovieWordsUpdated() {
        boolean result = true;
        if (prefInitialized("hasFilterWordsUpdated")) {
            Boolean val = _prefs.getBoolean(KEY_FILTERMOVIE_UPDATED, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_FILTERMOVIE_UPDATED, val));
            result = val;
        }
        return result;
    }

    public static void setFilterMovieWordsUpdated(boolean val) {
        if (prefInitialized("setFilterMovieWordsUpdated")) {
            Editor editor = _prefs.edit();
            editor.putBoolean(KEY_FILTERMOVIE_UPDATED, val);
            editor.commit();
        }
    }

    /**
     * The caller supplies the key, so each browse screen can keep its own int view setting in the
     * shared store.
     */
    public static void setBrowseView(String key, int val) {
        if (prefInitialized("setBrowseView")) {
            Editor editor = _prefs.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }

    public static int getBrowseView(String key) {
        // Returns 0 before init or when that key was never set.
        return (!prefInitialized("getBrowseView")) ? 0 : _prefs.getInt(key, 0);
    }

    public static String getPhotoViewBgcolor() {
        // Photo view background falls back to VAL_BLACK; slideshow navigation below falls back to
        // VAL_NAV_DIM.
        return (!prefInitialized("getPhotoViewBgcolor")) ? VAL_BLACK : _prefs.getString(KEY_PV_BGCOLOR, VAL_BLACK);
    }

    public static String getSlideshowNavSetting() {
        return (!prefInitialized("getSlideshowNavSetting")) ? VAL_NAV_DIM : _prefs.getString(KEY_SS_DISPLAY, VAL_NAV_DIM);
    }

    public static boolean doPhotoCheck() {
        boolean result = false;
        if (prefInitialized("doPhotoCheck")) {
            Boolean val = _prefs.getBoolean(KEY_PHOTO_CHECK, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_PHOTO_CHECK, val));
            result = val;
        }
        return result;
    }

    public static boolean cachePhotoView() {
        boolean result = false;
        if (prefInitialized("cachePhotoView")) {
            Boolean val = _prefs.getBoolean(KEY_PHOTOVIEW_CACHE, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_PHOTOVIEW_CACHE, val));
            result = val;
        }
        return result;
    }

    public static int getSlideshowTransitionTime() {
        // Fallback is 3 when the key is absent or before init. The setter stores any int without a
        // range check.
        return (prefInitialized("getSlideshowTransitionTime")) ? _prefs.getInt(KEY_SS_TRANSITION_TIME, SS_TRANSITION_TIME_DEFAULT) : SS_TRANSITION_TIME_DEFAULT;
    }

    public static void setSlideshowTransitionTime(int number) {
        if (prefInitialized("setSlideshowTransitionTime")) {
            Editor editor = _prefs.edit();
            editor.putInt(KEY_SS_TRANSITION_TIME, number);
            editor.commit();
            _log.info(String.format("Set in shared preference. key: %s, value: %d.",
                KEY_SS_TRANSITION_TIME, number));
        }
    }

    /**
     * Despite the get prefix, this returns a boolean flag that defaults to false.
     */
    public static boolean getMaxPhotoResolution() {
        boolean result = false;
        if (prefInitialized("getMaxPhotoResolution")) {
            Boolean val = _prefs.getBoolean(KEY_MAX_RESOLUTION, false);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_MAX_RESOLUTION, val));
            result = val;
        }
        return result;
    }

    public static boolean shouldScaleDownImage() {
        boolean result = true;
        if (prefInitialized("shouldScaleDownImage")) {
            Boolean val = _prefs.getBoolean(KEY_SCALEDOWN_IMAGE, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_SCALEDOWN_IMAGE, val));
            result = val;
        }
        return result;
    }

    /**
     * Does not need init itself. Free installs always get 100. Pro installs get the recursion item
     * limit, raised to at least 500. For example, a limit of 200 gives 500 and a limit of 800
     * gives 800. Before init the item limit falls back to 200, so a pro install gets 500.
     */
    public static int getQueueCapacity(Context ctx) {
        int val = QUEUE_CAP_FREE;
        if (SharedApiActivity.hasProPackage(ctx)) {
            int itemLimit = getRecursionItemLimit();
            val = (itemLimit <= QUEUE_CAP_DEFAULT_PRO) ? QUEUE_CAP_DEFAULT_PRO : itemLimit;
        }
        return val;
    }

    public static boolean doWifiEthernetCheck() {
        boolean result = true;
        if (prefInitialized("doWifiEthernetCheck")) {
            Boolean val = _prefs.getBoolean(KEY_WIFI_CHECK, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                    KEY_WIFI_CHECK, val));
            result = val;
        }
        return result;
    }

    /**
     * The Context argument is not read. The result depends only on whether the search first-run
     * key exists, or is true before init.
     */
    public static boolean isSearchFirstRun(Context ctx) {
        boolean result = true;
        if (!prefInitialized("isSearchFirstRun")) {
            _log.info("isSearchFirstRun returns: " + result);
        } else {
            result = !_prefs.contains(KEY_IS_SEARCH_FIRST_RUN);
            _log.trace("isSearchFirstRun returns: " + result);
        }
        return result;
    }

    public static void updatePostSearchFirstRun() {
        if (prefInitialized("updatePostSearchFirstRun")) {
            Editor editor = _prefs.edit();
            editor.putString(KEY_IS_SEARCH_FIRST_RUN, "nope");
            editor.commit();
            _log.trace("Search first run value has been set.");
        }
    }

    /**
     * These counters need no init and are not stored, so they start from zero on each process
     * start.
     */
    public static void incrementSearch() {
        _searchUsage++;
    }

    /**
     * After two incrementSearch calls, 2 >= 2 makes this true. It stays true until
     * resetSearchLimit or the first init call zeroes the counter.
     */
    public static boolean searchLimitReached() {
        return (_searchUsage >= FREE_SEARCH_LIMIT);
    }

    public static void resetSearchLimit() {
        _searchUsage = 0;
    }

    public static boolean getSearchClean() {
        return (!prefInitialized("getSearchClean")) ? true : _prefs.getBoolean(KEY_SEARCH_CLEAN, true);
    }

    /**
     * The default folder is computed first, so it can serve as the fallback before init, when the
     * key is absent, and when the stored value is empty.
     */
    public static String getDownloadPath(Context ctx) {
        String defFolder = String.format(DEFAULT_DOWNLOAD_FOLDER, Environment.getExternalStorageDirectory(), 
            (SharedApiActivity.hasProPackage(ctx)) ? "mediahouse-pro" : "mediahouse");
        String str = defFolder;
        if (prefInitialized("getDownloadDir")) {
            str = _prefs.getString(KEY_DOWNLOAD_FOLDER, defFolder);
            if (!StringUtils.isEmpty(str)) {
                // A relative value is resolved under the storage root, not under the app folder.
                // With a root of /sdcard, "Movies" becomes /sdcard/Movies, while an absolute value
                // is returned unchanged.
                if (!str.startsWith(File.separator)) {
                    str = Environment.getExternalStorageDirectory() + File.separator + str;
                }
            } else {
                str = defFolder;
            }
        }
        return str;
    }

    /**
     * Stores the absolute default path, so getDownloadPath returns it unchanged. Before init this
     * stores nothing.
     */
    public static void setDownloadDefault(Context ctx) {
        if (prefInitialized("setDownloadDefault")) {
            String defFolder = String.format(DEFAULT_DOWNLOAD_FOLDER, Environment.getExternalStorageDirectory(), 
                    (SharedApiActivity.hasProPackage(ctx)) ? "mediahouse-pro" : "mediahouse");
            Editor editor = _prefs.edit();
            editor.putString(KEY_DOWNLOAD_FOLDER, defFolder);
            editor.commit();
            _log.trace("Download folder value was set to default.");
        }
    }

    /**
     * Works like isSearchFirstRun: the Context argument is not read, and only the key's presence
     * decides the result.
     */
    public static boolean isDownloadFirstRun(Context ctx) {
        boolean result = true;
        if (!prefInitialized("isDownloadFirstRun")) {
            _log.info("isDownloadFirstRun returns: " + result);
        } else {
            result = !_prefs.contains(KEY_IS_DOWNLOAD_FIRST_RUN);
            _log.trace("isDownloadFirstRun returns: " + result);
        }
        return result;
    }

    public static void updatePostDownloadFirstRun() {
        if (prefInitialized("updatePostDownloadFirstRun")) {
            Editor editor = _prefs.edit();
            editor.putString(KEY_IS_DOWNLOAD_FIRST_RUN, "nope");
            editor.commit();
            _log.trace("Download first run value has been set.");
        }
    }

    public static void incrementDownload() {
        _downloadUsage++;
    }

    /**
     * True once two downloads have been counted. The counter needs no init and resets through
     * resetDownloadLimit or the first init.
     */
    public static boolean downloadLimitReached() {
        return (_downloadUsage >= FREE_DOWNLOAD_LIMIT);
    }

    public static void resetDownloadLimit() {
        _downloadUsage = 0;
    }

    public static boolean showColorsInNowPlay() {
        // Each color getter below falls back to the same constant that colorSetDefaults writes, so
        // a reset and a never-set key read the same.
        return (!prefInitialized("showColorsInNowPlay")) ? true : _prefs.getBoolean(KEY_COLOR_NOWPLAYING, true);
    }

    public static boolean showColorsInPhotoView() {
        return (!prefInitialized("showColorsInPhotoView")) ? false : _prefs.getBoolean(KEY_COLOR_PHOTOVIEW, false);
    }

    public static boolean blurImage() {
        return (!prefInitialized("blurImage")) ? true : _prefs.getBoolean(KEY_BLUR_IMAGE, true);
    }

    public static int colorSamples() {
        return (!prefInitialized("colorSamples")) ? COLOR_SAMPLE_DEFAULT : _prefs.getInt(KEY_COLOR_SAMPLES, COLOR_SAMPLE_DEFAULT);
    }

    public static int colorSeparation() {
        return (!prefInitialized("colorSeparation")) ? COLOR_SEPARATE_DEFAULT : _prefs.getInt(KEY_COLOR_SEPARATION, COLOR_SEPARATE_DEFAULT);
    }

    public static int darkColors() {
        return (!prefInitialized("darkColors")) ? COLOR_DARK_DEFAULT : _prefs.getInt(KEY_COLOR_DARK, COLOR_DARK_DEFAULT);
    }

    public static String colorSortBehavior() {
        return (!prefInitialized("colorSortBehavior")) ? VAL_SORT_LIGHT_TO_DARK : _prefs.getString(KEY_COLOR_SORT, VAL_SORT_LIGHT_TO_DARK);
    }

    public static String colorGradient() {
        return (!prefInitialized("colorGradient")) ? VAL_RADIAL : _prefs.getString(KEY_COLOR_GRADIENT, VAL_RADIAL);
    }

    /**
     * Writes every color key in one commit. The literal "2" strings equal VAL_SORT_LIGHT_TO_DARK
     * and VAL_RADIAL, which match the getters' fallbacks.
     */
    public static void colorSetDefaults() {
        if (prefInitialized("colorSetDefaults")) {
            Editor editor = _prefs.edit();
            editor.putBoolean(KEY_COLOR_NOWPLAYING, true);
            editor.putBoolean(KEY_COLOR_PHOTOVIEW, false);
            editor.putBoolean(KEY_BLUR_IMAGE, true);
            editor.putInt(KEY_COLOR_SAMPLES, COLOR_SAMPLE_DEFAULT);
            editor.putInt(KEY_COLOR_SEPARATION, COLOR_SEPARATE_DEFAULT);
            editor.putInt(KEY_COLOR_DARK, COLOR_DARK_DEFAULT);
            editor.putString(KEY_COLOR_SORT, "2");
            editor.putString(KEY_COLOR_GRADIENT, "2");
            editor.commit();
            _log.trace("All color values set to factory defaults");
        }
    }

    /**
     * Defaults to true when the key is absent and before init, so movie info caching is on until
     * it is turned off.
     */
    public static boolean cacheMovieInfoView() {
        boolean result = true;
        if (prefInitialized("cacheMovieInfoView")) {
            Boolean val = _prefs.getBoolean(KEY_MOVIEINFO_CACHE, true);
            _log.info(String.format("Returning from shared preference. key: %s, value: %b.",
                KEY_MOVIEINFO_CACHE, val));
            result = val;
        }
        return result;
    }

    /**
     * Like isFirstRun, only the key's presence matters, and the result is true before init.
     */
    public static boolean isFirstMovieRun() {
        boolean result = true;
        if (!prefInitialized("isFirstMovieRun")) {
            _log.info("isFirstMovieRun returns: " + result);
        } else {
            result = !_prefs.contains(KEY_FIRST_MOVIE_RUN);
            _log.info("isFirstMovieRun returns: " + result);
        }
        return result;
    }

    public static void updatePostFirstMovieRun() {
        if (prefInitialized("updatePostFirstMovieRun")) {
            Editor editor = _prefs.edit();
            // Any stored string ends the first movie run, because isFirstMovieRun checks only
            // contains.
            editor.putString(KEY_FIRST_MOVIE_RUN, "nope");
            editor.commit();
            _log.info("first movie run value has been set.");
        }
    }

}
