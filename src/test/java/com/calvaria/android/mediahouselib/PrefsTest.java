/*
 * Checks the static Prefs settings under Robolectric against the application's default
 * SharedPreferences, with a fresh Prefs state for each test. setUp resets Prefs before init so it
 * binds this test's preferences, and it rebuilds the filter regex. pro() wraps the application so
 * only its package name changes, which is how the tests tell the two editions apart. Most tests
 * write raw keys straight into the preferences and read them back through Prefs. The log test also
 * boots the application object through TestHost.services and onPseudoCreate.
 */
package com.calvaria.android.mediahouselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calvaria.android.mediahouselib.log.Log4jConfiguration;

import java.util.Collections;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // resetPrefs clears Prefs' initialized flag first, so the init below takes these
        // preferences rather than the ones a previous test left bound.
        TestHost.resetPrefs();
        Prefs.init(sp);
        Prefs.initMovieFilterRegex();
    }

    /** The pro edition, as the package name tells it. */
    private Context pro() {
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return getString(R.string.pro_package_name);
            }
        };
    }

    @Test
    public void movieFilterRegexEscapesWordsAndIsRebuiltOnlyAfterInit() {
        // With no words stored, the regex is the default word list joined by "|", with the dot in
        // "DD5.1" escaped.
        assertTrue(Prefs.getMovieFilterRegex().startsWith("1080p|720p|480p|x264|h264|AC3|AAC|DTS|DD5\\.1|"));
        // Words are split at commas and trimmed, so "WEB-DL ,x.264 " gives "WEB-DL" and "x.264".
        Prefs.setMovieFilterWords("WEB-DL ,x.264 , (2010), [HD]");
        // Setting words does not touch the regex already built; only initMovieFilterRegex rebuilds
        // it.
        assertTrue("cached", Prefs.getMovieFilterRegex().startsWith("1080p|"));
        Prefs.initMovieFilterRegex();
        // Each regex metacharacter gets a backslash, so "(2010)" becomes "\(2010\)" and "[HD]"
        // becomes "\[HD\]".
        assertEquals("WEB\\-DL|x\\.264|\\(2010\\)|\\[HD\\]", Prefs.getMovieFilterRegex());
        Prefs.setMovieFilterWords("");
        Prefs.initMovieFilterRegex();
        assertTrue("empty gives the default words", Prefs.getMovieFilterRegex().startsWith("1080p|"));
    }

    @Test
    public void downloadPathIsUnderExternalStorageUnlessAbsoluteAndDefaultsPerEdition() {
        String external = Environment.getExternalStorageDirectory().getPath();
        // The default folder name depends on the edition and is joined under external storage.
        assertEquals(external + "/mediahouse", Prefs.getDownloadPath(app));
        assertEquals(external + "/mediahouse-pro", Prefs.getDownloadPath(pro()));
        // A relative folder is appended to the external storage path; an absolute one is used as
        // it stands.
        sp.edit().putString(Prefs.KEY_DOWNLOAD_FOLDER, "Movies/HD").commit();
        assertEquals(external + "/Movies/HD", Prefs.getDownloadPath(app));
        sp.edit().putString(Prefs.KEY_DOWNLOAD_FOLDER, "/data/dl").commit();
        assertEquals("/data/dl", Prefs.getDownloadPath(app));
        // An empty stored folder falls back to the default.
        sp.edit().putString(Prefs.KEY_DOWNLOAD_FOLDER, "").commit();
        assertEquals(external + "/mediahouse", Prefs.getDownloadPath(app));
        // setDownloadDefault stores the given edition's default, so afterwards even the free
        // context gets "/mediahouse-pro".
        Prefs.setDownloadDefault(pro());
        assertEquals(external + "/mediahouse-pro", Prefs.getDownloadPath(app));
    }

    @Test
    public void queueCapacityIs100FreeAndTheItemLimitButAtLeast500Pro() {
        // Free stays at 100 whatever the item limit. Pro takes the item limit but never less than
        // 500, so a limit of 800 gives 800.
        assertEquals(100, Prefs.getQueueCapacity(app));
        assertEquals(500, Prefs.getQueueCapacity(pro()));
        sp.edit().putInt("key_recursion_item_limit", 800).commit();
        assertEquals(800, Prefs.getQueueCapacity(pro()));
        assertEquals(100, Prefs.getQueueCapacity(app));
    }

    @Test
    public void firstRunAndNewVersionAreTrueOnceEach() {
        assertTrue(Prefs.isFirstRun());
        Prefs.updatePostFirstRun();
        assertFalse(Prefs.isFirstRun());
        // isNewVersion is true once, because the first call records the current version. Resetting
        // key_version to 0 makes it true again.
        assertTrue(Prefs.isNewVersion(app));
        assertFalse(Prefs.isNewVersion(app));
        sp.edit().putInt("key_version", 0).commit();
        assertTrue("after an upgrade", Prefs.isNewVersion(app));
    }

    @Test
    public void logGoesToAFileOnlyWithTheSettingAndTheStoragePermission() {
        sp.edit().putBoolean(Prefs.KEY_LOG_TO_FILE, true).commit();
        TestHost.services();
        MediaHubApplication.getSingleInstance().onPseudoCreate(app);
        // With the setting on but no storage permission, onPseudoCreate adds no FileAppender to
        // the root logger.
        assertEquals("no permission", 0, fileAppenders());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Services are rebound so that onPseudoCreate runs again on a reset application.
        TestHost.services();
        MediaHubApplication.getSingleInstance().onPseudoCreate(app);
        assertEquals(1, fileAppenders());
        Log4jConfiguration.initLog(false, app);
    }

    /**
     * Counts every root logger appender that is a FileAppender or one of its subclasses.
     */
    private static int fileAppenders() {
        int n = 0;
        for (Object a : Collections.list(Logger.getRootLogger().getAllAppenders())) {
            if (a instanceof FileAppender) {
                n++;
            }
        }
        return n;
    }
}
