/*
 * Exercises the settings screen reached from the main device screen's navigation drawer. setUp
 * resets preferences, mounts external storage and starts PrefsActivity from the intent the drawer
 * fires. Tests cover: download-folder validation, entries that open sub-screens or web links, a
 * number picker for the recursion limit, colour reset, movie filter words turned into a regex,
 * clearing the disc cache, and log-to-file turning itself off when storage permission is denied.
 * The package-visible tap helper clicks an entry and returns any activity it started.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The settings activity built in setUp from the main screen's intent, shared by all tests.
     */
    private PrefsActivity prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.resetPrefs();
        TestHost.services();
        TestHost.wifi(true);
        // Storage must be mounted so the download path resolves under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MediaDeviceActivity main = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the entry of key in the activity's list and returns the activity it started, if any. */
    static Intent tap(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        Preference p = a.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity because the adapter holds the same Preference objects that
            // findPreference returns.
            if (list.getAdapter().getItem(i) == p) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                // Returns null when the tap started no activity, such as an entry that only opens
                // a dialog.
                return shadowOf(a).getNextStartedActivity();
            }
        }
        // Fails with the key when it is not among this screen's entries, for example a key that
        // lives on a sub-screen.
        throw new AssertionError(key);
    }

    private void enterDownloadFolder(String name) {
        // Tapping opens the edit dialog; its text is replaced before OK is pressed.
        tap(prefs, "key_download_folder");
        ((EditTextPreference) prefs.findPreference("key_download_folder")).getEditText().setText(name);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String downloadSummaryPath() {
        // The summary's first line is the path; any lines after it are ignored.
        return prefs.findPreference("key_download_folder").getSummary().toString().split("\n")[0];
    }

    @Test
    public void downloadFolderRefusesABadNameAndTakesAGoodOne() {
        String external = Environment.getExternalStorageDirectory().getPath();
        String byDefault = external + "/mediahouse";
        assertEquals(byDefault, downloadSummaryPath());

        // The name is refused, and both the stored path and the summary keep the default.
        enterDownloadFolder("My Movies");
        assertEquals(prefs.getString(R.string.msg_bad_dnfolder_name), ShadowToast.getTextOfLatestToast());
        assertEquals(byDefault, Prefs.getDownloadPath(prefs));
        assertEquals(byDefault, downloadSummaryPath());

        // A nested relative name is accepted, resolved under external storage and created on disk.
        enterDownloadFolder("Movies/HD-1");
        assertEquals(external + "/Movies/HD-1", Prefs.getDownloadPath(prefs));
        assertEquals(external + "/Movies/HD-1", downloadSummaryPath());
        assertTrue(new File(external, "Movies/HD-1").isDirectory());
    }

    @Test
    public void entriesOpenTheirScreensAndLinks() {
        // Sub-screen entries name their activity class; the two link entries carry only a URL as
        // data.
        assertEquals(PrefsBrowseActivity.class.getName(), tap(prefs, "key_browse").getComponent().getClassName());
        assertEquals(PrefsPhotoActivity.class.getName(), tap(prefs, "key_photo").getComponent().getClassName());
        assertEquals(PrefsColorActivity.class.getName(), tap(prefs, "key_colors").getComponent().getClassName());
        assertEquals(ShowSupportActivity.class.getName(), tap(prefs, "key_showsupport").getComponent().getClassName());
        assertEquals("http://teleal.org/projects/cling/", tap(prefs, "key_cling").getDataString());
        assertEquals("http://www.themoviedb.org/", tap(prefs, "key_tmdb").getDataString());

        Intent tips = tap(prefs, "key_tips");
        TipsActivity tipsActivity = Robolectric.buildActivity(TipsActivity.class, tips).setup().get();
        // The tips page is loaded as data into the WebView that sits as the first child of
        // content_frame.
        WebView page = (WebView) ((ViewGroup) tipsActivity.findViewById(R.id.content_frame)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h3>Tips</h3>"));
    }

    @Test
    public void browseLimitsArePickedAndColoursReset() {
        PrefsBrowseActivity browse = Robolectric.buildActivity(PrefsBrowseActivity.class, tap(prefs, "key_browse")).setup().get();
        // The tap opens a dialog whose first child is the picker, which starts at the default 200.
        tap(browse, "key_recursion_item_limit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(200, picker.getValue());
        picker.setValue(800);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(800, Prefs.getRecursionItemLimit());
        assertEquals(browse.getString(R.string.ps_recursion_item_limit_value, 800),
                browse.findPreference("key_recursion_item_limit").getSummary());

        PrefsColorActivity colors = Robolectric.buildActivity(PrefsColorActivity.class, tap(prefs, "key_colors")).setup().get();
        ((CheckBoxPreference) colors.findPreference("key_color_nowplaying")).setChecked(false);
        assertFalse(Prefs.showColorsInNowPlay());
        tap(colors, "key_reset_colors");
        assertTrue(Prefs.showColorsInNowPlay());
    }

    @Test
    public void filterWordsUpdateSummaryAndFilterAndClearCacheEmptiesTheDiscCache() throws Exception {
        ((EditTextPreference) prefs.findPreference("key_filtermovie_words")).setText("720p, DD5.1");
        assertTrue(prefs.findPreference("key_filtermovie_words").getSummary().toString().startsWith("720p, DD5.1\n"));
        // Comma-separated words become alternatives, with spaces dropped and the dot escaped:
        // "720p, DD5.1" gives "720p|DD5\.1".
        assertEquals("720p|DD5\\.1", Prefs.getMovieFilterRegex());
        assertTrue(Prefs.hasFilterMovieWordsUpdated());

        // Puts a file in the image loader's disc cache directory so clearing the cache can be seen
        // to remove it.
        File cached = new File(com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().getDirectory(), "photo");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        tap(prefs, "key_clear_cache");
        assertFalse(cached.exists());
        assertEquals(prefs.getString(R.string.msg_clear_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logToFileAsksForStorageAndTurnsOffWhenRefused() {
        CheckBoxPreference log = (CheckBoxPreference) prefs.findPreference("key_logtofile");
        // Tapping switches logging on at once and requests storage permission.
        tap(prefs, "key_logtofile");
        assertTrue(Prefs.canLogTofile());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(prefs).getLastRequestedPermission().requestedPermissions[0]);

        // A denial for request code 1 switches the preference off again and shows the permission
        // toast.
        prefs.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(Prefs.canLogTofile());
        assertFalse(log.isChecked());
        assertEquals(prefs.getString(R.string.msg_perm_filelogger), ShadowToast.getTextOfLatestToast());
    }
}
