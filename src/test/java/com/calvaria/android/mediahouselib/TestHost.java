package com.calvaria.android.mediahouselib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvaria.android.mediahouselib.clingoverrides.UpnpAndroidService;
import com.calvaria.android.mediahouselib.downloader.DownloadAndroidService;
import com.calvaria.android.mediahouselib.moviedb.MovieDbAndroidService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the tests and the start command: a sample folder for the stand-in media
 * server, a Wi-Fi connection, the app's services created and their binders handed to bindService
 * (Android would start them), and media info for the host's media player.
 */
public final class TestHost {

    public static final String[] SAMPLE = {
            "Music/Album One/01 First Song.mp3", "Music/Album One/02 Second Song.mp3",
            "Music/Album Two/Third Song.mp3", "Photos/Beach.jpg", "Photos/Mountain.jpg",
            "Photos/Forest.png", "Movies/Copper.Sky.2010.mp4", "Movies/Paper Comets.mkv", "readme.txt" };

    private TestHost() {
    }

    /** Writes the sample folder under dir, points the stand-in media server at it and returns it. */
    public static File sampleFolder(File dir) throws IOException {
        for (String path : SAMPLE) {
            File f = new File(dir, path);
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(path.getBytes("UTF-8"));
            out.close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.toURI().toString()),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        System.setProperty("mediahouse.server.folder", dir.getAbsolutePath());
        return dir;
    }

    public static void wifi(boolean on) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the app's services as Android would and hands their binders to bindService. */
    public static void services() {
        resetStatics();
        bind(UpnpAndroidService.class);
        bind(MusicServiceImpl.class);
        bind(MusicServiceRemoteImpl.class);
        bind(DownloadAndroidService.class);
        bind(MovieDbAndroidService.class);
    }

    public static <T extends Service> T bind(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
        return service;
    }

    /** The app keeps process-wide singletons; each test is a new process to it. */
    private static void resetStatics() {
        setStatic(com.calvaria.android.mediahouselib.db.DatabaseHelper.class, "_this", null);
        setField(MediaHubApplication.getSingleInstance(), "_isCreated", false);
        setStatic(SharedApiActivity.class, "_activeMediaServer", null);
        setStatic(SharedApiActivity.class, "_activeMediaPlayer", null);
        setStatic(SharedApiActivity.class, "_upnpService", null);
        resetPrefs();
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        setField(cls, name, value);
    }

    static void setField(Object target, String name, Object value) {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(cls + "." + name, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until no thread of that name (a browse, say) is left, at most 10 s. */
    public static void settle(String threadName) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                running |= t.isAlive() && threadName.equals(t.getName());
            }
            if (!running) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Prefs keeps its first SharedPreferences and its filter regex cache; each test gets its own. */
    public static void resetPrefs() {
        setStatic(Prefs.class, "_isInitialized", false);
        Prefs.init(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        Prefs.initMovieFilterRegex();
    }

    /**
     * Long-presses row position of a list, as a user does, and picks the context menu entry titled
     * titleRes (0: picks none and closes the menu). Returns the titles the menu offered.
     */
    public static java.util.List<String> contextMenu(android.widget.AbsListView list, int position, int titleRes) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView menu = dialog.getListView();
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        int pick = (titleRes == 0) ? -1 : titles.indexOf(list.getContext().getString(titleRes));
        if (pick < 0) {
            dialog.cancel();
            if (titleRes != 0) {
                throw new AssertionError("No context menu entry " + list.getContext().getString(titleRes) + " in " + titles);
            }
        } else {
            shadowOf(menu).performItemClick(pick);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return titles;
    }

    /** Chooses the stand-in media server on the launcher, as a user does, and opens the browse screen on containerId. */
    public static com.calvaria.android.mediahouselib.activity.BrowseContentActivity browse(String containerId) {
        android.app.Activity main = Robolectric.buildActivity(
                com.calvaria.android.mediahouselib.activity.MediaDeviceActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        shadowOf((android.widget.ListView) main.findViewById(R.id.media_server_list)).performItemClick(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        com.calvaria.android.mediahouselib.activity.BrowseContentActivity browse = Robolectric.buildActivity(
                com.calvaria.android.mediahouselib.activity.BrowseContentActivity.class,
                new Intent().putExtra(SharedApiActivity.CONTAINER_ID, containerId)).setup().get();
        settle("BrowseContentAsync");
        return browse;
    }

    /**
     * Runs this activity or service as the pro edition would: its package name becomes the one
     * R.string.pro_package_name names, which is what SharedApiActivity.hasProPackage checks.
     */
    public static void pro(android.content.ContextWrapper c) {
        final String pro = c.getString(R.string.pro_package_name);
        org.robolectric.util.ReflectionHelpers.setField(android.content.ContextWrapper.class, c, "mBase",
                new android.content.ContextWrapper(c.getBaseContext()) {
                    @Override
                    public String getPackageName() {
                        return pro;
                    }
                });
    }
}
