/*
 * Holds process-wide state and helpers shared by the app's activities, all as static members. It
 * keeps the UPnP service, the active media server and player, a shared photo list and a lazily
 * created TheMovieDb client, and exposes intent extra keys plus navigation helpers that start the
 * browse and device activities. Device helpers decide whether a device is the built-in local
 * player or the saved default, and inRemotePlay combines them with the active player. The TMDb
 * client is built on a background thread by getTMDbAsync, with creation limited by a failure
 * counter that initFailCount resets.
 */
package com.calvaria.android.mediahouselib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;

import com.calvaria.android.mediahouselib.activity.BrowseContentActivity;
import com.calvaria.android.mediahouselib.activity.MediaDeviceActivity;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;
import com.calvaria.android.tmdb.MovieDbException;
import com.calvaria.android.tmdb.TheMovieDb;
import com.calvaria.android.tmdb.tools.RestClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.registry.Registry;

public class SharedApiActivity {

    /**
     * Keys for intent extras passed between activities; goBrowse and goDevice use CONTAINER_ID and
     * EXIT_KEY.
     */
    public static final String PARENT_VIEW = "ParentView";
    public static final String CONTAINER_ID="ContainerId";
    public static final String CATEGORY_ID = "CategoryId";
    public static final String CATEGORY_NAME = "CategoryName";
    public static final String EXIT_KEY = "AppExit";
    public static final String SPECIAL_CONTAINER="-17";

    public static final int RESOURCE_NO_MORE_ITEM=-17;

    public static final int LOADING_MSG_MAX_TIME = 60000;
    public static final String UDA_SERVICE_CONTENT_DIR ="ContentDirectory";
    public static final String MEDIA_SERVER_TYPE = "MediaServer";
    public static final String MEDIA_PLAYER_TYPE = "MediaRenderer";
    /**
     * Marker UDN for the phone's own player; isLocalPlayer treats a device whose UDN equals it as
     * local.
     */
    public static final String PREF_DEFAULT_MEDIA_PLAYER_VALUE = "##localplayer##";
    public static final String PHOTO_POSITION_KEY = "PhotoPosition";
    public static final String PHOTO_ALBUM_KEY = "PhotoAlbum";
    public static final String PHOTO_ALBUM_VAL = "1";
    public static final String PHOTO_MODE = "PhotoMode";

//<editor-fold desc="Exit value/Constants">
    public static final int PHOTO_MODE_SINGLE = 0;
    public static final int PHOTO_MODE_SLIDESHOW = 1;
    public static final int PHOTO_POSITION_DEFAULT=0;
    /**
     * Matches the 1 that goDevice puts under EXIT_KEY.
     */
    public static final int EXIT_VAL = 1;
//</editor-fold>

    private final static Logger _log = Logger.getLogger(SharedApiActivity.class.getSimpleName());
    private static IUpnpService _upnpService;
    private static DeviceViewModel _activeMediaPlayer;
    private static DeviceViewModel _activeMediaServer;
    /**
     * Also serves as the lock for its own updates; readers get this same instance from
     * getPhotoList.
     */
    private static final List<ContentViewModel> _photoCvms = new ArrayList<ContentViewModel>();

    private static final String MOVIEDB_SITE = "api.themoviedb.org";
    private static final String API_KEY = "YOUR_TMDB_API_KEY";
    private static TheMovieDb _tmdb = null;
    /**
     * Counts failed TheMovieDb constructions; getTMDb stops trying once it exceeds 1.
     */
    private static int _tmDbInitFailCount = 0;


//<editor-fold desc="Cling service support">
    public static void initFailCount() {
        _log.info("init fail count to TMDb");
        _tmDbInitFailCount = 0;
    }

    /**
     * Returns at once with whatever _tmdb holds; if it is null a background thread calls getTMDb,
     * so a caller can get null now and the client on a later call once creation succeeded.
     */
    public static TheMovieDb getTMDbAsync() {

        _log.info("Outer tmdb async called...");

        if (_tmdb != null) {
            return _tmdb;
        } else {
            new Thread(new Runnable() {
                public void run() {
                    getTMDb();
                }
            }).start();
        }

        return _tmdb;
    }

    /**
     * Static synchronized, so calls from several background threads run one at a time, and the
     * null check inside the lock stops a second client from being built. Example: two failures
     * raise the count to 1 then 2; the third call sees 2 > 1 and returns null without trying,
     * until initFailCount sets it back to 0.
     */
    private synchronized static TheMovieDb getTMDb() {

        if (_tmdb != null) {
            return _tmdb;
        }

        TheMovieDb mdb = null;

        _log.info("Inner tmdb sync called...");

        if (_tmDbInitFailCount > 1) {
            _log.error(">>TMDB tried twice NO MORE>>");
            return null;
        }

        // The resolved address is only logged; creation goes ahead whatever it returns.
        String id = RestClient.resolveDNS(MOVIEDB_SITE);
        _log.info(String.format("DNS resolution Output: %s", id));

        try {
            mdb = new TheMovieDb(API_KEY);
            _tmdb = mdb;
        } catch (MovieDbException e) {
            _log.error(">>Tmdb creation failed..." + e.getMessage(), e);
            _tmDbInitFailCount = _tmDbInitFailCount + 1;
        }

        return mdb;
    }

    public static IUpnpService getUPnPService() {
        return _upnpService;
    }

    /**
     * A null argument is ignored, so once a service is set it can be replaced but not cleared.
     */
    public static void setUPnPService(IUpnpService service) {
        if (service != null) {
            _upnpService = service;
        }
    }

    /**
     * This accessor and getControlPoint return null while no service has been set.
     */
    public static Registry getRegistry() {
        if (_upnpService == null)
            return null;
        return _upnpService.getRegistry();
    }

    public static ControlPoint getControlPoint() {
        if (_upnpService == null)
            return null;
        return _upnpService.getControlPoint();
    }
//</editor-fold>

    public static DeviceViewModel getActiveMediaPlayer() {
        return _activeMediaPlayer;
    }

    public static void setActiveMediaPlayer(DeviceViewModel activeMediaPlayer) {
        SharedApiActivity._activeMediaPlayer = activeMediaPlayer;
    }

    public static DeviceViewModel getActiveMediaServer() {
        return _activeMediaServer;
    }

    public static void setActiveMediaServer(DeviceViewModel activeMediaServer) {
        SharedApiActivity._activeMediaServer= activeMediaServer;
    }

//<editor-fold desc="Media device support">
    public static boolean isLocalPlayer(DeviceViewModel device)
    {
        boolean result = false;
        if(device == null) return  result;
        String deviceValue = device.getUdn();
        result = PREF_DEFAULT_MEDIA_PLAYER_VALUE.equals(deviceValue);
        _log.info(String.format("isLocalPlayer returned %s for device %s", result, device.getTitle()));
        return result;
    }

    /**
     * Compares the device UDN with the saved default for its kind: MediaServer devices against the
     * default server preference, any other type against the default player preference.
     */
    public static boolean isDefaultDevice(DeviceViewModel device) {

        boolean result = false;
        String deviceValue;
        if (MEDIA_SERVER_TYPE.equals(device.getDeviceType())) {
            deviceValue = Prefs.getDefaultMediaServer();
        } else {
            deviceValue = Prefs.getDefaultMediaPlayer();
        }
        result = deviceValue.equals(device.getUdn());
        _log.info(String.format("isDefaultDevice returned %s for device %s", result, device.getTitle()));
        return result;
    }
//</editor-fold>

//<editor-fold desc="Navigation">
    public static void goBrowse(Context context)
    {
        Intent  browseContent = new Intent(context, BrowseContentActivity.class);
        // "0" is the root container ID in a UPnP ContentDirectory, so browsing starts at the top
        // of the server.
        browseContent.putExtra(CONTAINER_ID, "0");
        context.startActivity(browseContent);
    }

    public static void goDevice(Context context, boolean forExit)
    {
        Intent mediaDevice = new Intent(context, MediaDeviceActivity.class);
        if(forExit)
        {
            mediaDevice.putExtra(EXIT_KEY, 1);
        }
        // CLEAR_TOP reuses a MediaDeviceActivity already in the task and closes the activities
        // above it instead of stacking another copy.
        mediaDevice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mediaDevice);
    }

//</editor-fold>

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isTabletDevice(Activity act)
    {
        boolean result = false;
        // Below that level, or if the size check throws, the result stays false.
        if (Constants.isHoneycombOrHigher()) { // Handles 3.0 and up
            Configuration	config = act.getResources().getConfiguration();
            try {
                result = config.isLayoutSizeAtLeast (Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        return result;
    }

    public static boolean inRemotePlay() {
        DeviceViewModel player = SharedApiActivity.getActiveMediaPlayer();
        boolean result = false;
        // Remote play means a player is chosen and it is not the local one; with no chosen player
        // the result is false.
        if(player!=null && !SharedApiActivity.isLocalPlayer(player)) {
            result = true;
        }
        return result;
    }

//<editor-fold desc="Photo element support">
    public static void createPhotoList(List<ContentViewModel> cvmList) {
        // Copies every entry as given, including null or invalid ones; the adapter overload
        // filters those out.
        int s = cvmList.size();
        try {
            clearPhotoList();
            _log.info("createPhotoList called with list size: " + s);
            synchronized (_photoCvms) {
                for (ContentViewModel cvm : cvmList) {
                    _photoCvms.add(cvm);
                }
            }
        } catch (Exception e) {
            _log.error(String.format("Failed createPhotoList of size: %d. Error: %s", s, e.getMessage()), e);
        }
    }

    /**
     * Walks the adapter by position and keeps only non-null entries whose isValid() is true, so
     * the shared list can end up shorter than getCount().
     */
    public static void createPhotoList(ContentListAdapter cla) {
        int s = cla.getCount();
        try {
            clearPhotoList();
            _log.info("createPhotoList called when adapter size was: " + s);
            synchronized (_photoCvms) {
                for (int i = 0; i < s; i++) {
                    ContentViewModel cvm = cla.getItem(i);
                    if (cvm!=null && cvm.isValid()) {
                        _photoCvms.add(cvm);
                    }
                }
            }
        } catch (Exception e) {
            _log.error(String.format("Failed createPhotoList of size: %d. Error: %s", s, e.getMessage()), e);
        }
    }

    /**
     * Returns the shared list itself, which later createPhotoList calls clear and refill in place.
     */
    public static List<ContentViewModel> getPhotoList() {
        return _photoCvms;
    }

    private static void clearPhotoList() {
        synchronized (_photoCvms) {
            int s = _photoCvms.size();
            _log.info("clearPhotoList called when list size was: " + s);
            if (s > 0) {
                _photoCvms.clear();
            }
        }
    }
//</editor-fold>

    public static boolean hasProPackage(Context ctx) {
        String proPkgName = ctx.getString(R.string.pro_package_name);
        // True only when this app runs under the package name stored in the pro_package_name
        // resource.
        boolean result = ctx.getPackageName().equals(proPkgName);
        _log.info(String.format(".....Has pro package:%b.....", result));
        return result;
    }

    public static boolean onEmulator() {
        return ModelUtil.ANDROID_EMULATOR;
    }

    public static void setMovieScanItem(ContentViewModel cvm) {
        _movieScan = cvm;
    }
    private static ContentViewModel _movieScan=null;
    public static ContentViewModel getMovieScanItem() {
        return _movieScan;
    }

    public static String getDeviceAppDetails(Context context) {
        // On any exception the text gathered so far is kept and the error message is appended, so
        // the result is never empty.
        StringBuilder stringBuilder = new StringBuilder();
        try
        {
            stringBuilder.append(String.format("Version: %s", context.getString(R.string.ps_version)));
            stringBuilder.append(String.format(" OS: %s ", Build.VERSION.RELEASE) );
            stringBuilder.append(String.format(" Device: %s Model: %s Manufacturer: %s", Build.DEVICE, Build.MODEL, Build.MANUFACTURER));
            DeviceViewModel dvm = SharedApiActivity.getActiveMediaServer();
            if(dvm!=null)
            {
                // The server part is added only when an active media server is set.
                stringBuilder.append(String.format(" MediaServer: %s ", dvm.getSubTitle()));
            }
        }
        catch(Exception ex)
        {
            String msg = String.format("Failed to fetch device details. Error: %s", ex.getMessage());
            stringBuilder.append(msg);
            _log.error(msg, ex);
        }
        return stringBuilder.toString();
    }

    public static void logHeap(Class clazz) {
        // Byte counts are divided by 1048576 to give megabytes; for example 3145728 allocated
        // bytes print as 3.00MB with the two fixed decimals set below.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
        Double available = new Double(Debug.getNativeHeapSize()/1048576.0);
        Double free = new Double(Debug.getNativeHeapFreeSize()/1048576.0);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        _log.info("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.calvaria.android.", "") + "]");
        // Requests a garbage collection after each heap report.
        System.gc();
    }
}
