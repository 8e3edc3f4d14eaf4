/*
 * Drives BrowseContentAsync directly, without a screen. setUp binds the UPnP service, runs a
 * device search and makes the sample server the active media server. Each browse reports to a
 * recorder implementing IBrowseContent, which keeps the titles from onAddContent, any failure
 * messages and, on onDone, the final title list. walk() returns that list after TestHost.settle
 * waits for the task. Tests cover recursive walks filtered by BrowseStyle and bounded by
 * preference limits, and a server that rejects sort criteria.
 */
package com.calvaria.android.mediahouselib.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.clingoverrides.UpnpAndroidService;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.standin.StandInMediaServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseContentAsyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private IUpnpService upnp;
    /**
     * added and failures build up over a whole test; done is replaced on each onDone.
     */
    private final List<String> added = new ArrayList<String>();
    private final List<String> failures = new ArrayList<String>();
    private List<String> done;

    /**
     * onPostReceive and NoResult are ignored; the tests check only added items, failures and the
     * final list.
     */
    private final IBrowseContent recorder = new IBrowseContent() {
        public void onAddContent(ContentViewModel cvm) {
            added.add(cvm.Title);
        }

        public void onFailure(String msg) {
            failures.add(msg);
        }

        public void onPostReceive(int contentSize) {
        }

        public void NoResult() {
        }

        public void onDone(List<ContentViewModel> cvmList) {
            done = new ArrayList<String>();
            for (ContentViewModel cvm : cvmList) {
                done.add(cvm.Title);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        ctx = RuntimeEnvironment.getApplication();
        // Initialises the application singleton with the Robolectric context before any service is
        // bound.
        MediaHubApplication.getSingleInstance().onPseudoCreate(ctx);
        // The binder that onBind returns is used directly as the service interface.
        upnp = (IUpnpService) TestHost.bind(UpnpAndroidService.class).onBind(new Intent());
        upnp.getControlPoint().search();
        SharedApiActivity.setActiveMediaServer(new DeviceViewModel(StandInMediaServer.getInstance().getDevice()));
    }

    private List<String> walk(String containerId, BrowseStyle... style) throws InterruptedException {
        // Reset so that a walk whose onDone never comes returns null instead of the previous list.
        done = null;
        // EnumSet.of(first, rest...) always includes RECURSIVE; the extra styles narrow the result
        // by type or request ordering.
        EnumSet<BrowseStyle> set = EnumSet.of(BrowseStyle.RECURSIVE, style);
        // invoke must report that the browse started; results arrive only through the recorder.
        assertTrue(new BrowseContentAsync(ctx, recorder, set).invoke(containerId, 0, upnp));
        TestHost.settle("BrowseContentAsync");
        return done;
    }

    @Test
    public void recursiveWalkKeepsTheWantedTypesWithinTheFolderAndItemLimits() throws Exception {
        // Results hold items only, never folders; without a type style, readme.txt and the videos
        // are kept too.
        assertEquals("[01 First Song.mp3, 02 Second Song.mp3, Third Song.mp3]",
                walk("0", BrowseStyle.AUDIO, BrowseStyle.ORDERED).toString());
        assertEquals("[Beach.jpg, Forest.png, Mountain.jpg]", walk("0", BrowseStyle.IMAGE).toString());
        assertEquals("[readme.txt, Copper.Sky.2010.mp4, Paper Comets.mkv, 01 First Song.mp3, 02 Second Song.mp3, "
                + "Third Song.mp3, Beach.jpg, Forest.png, Mountain.jpg]", walk("0", BrowseStyle.ORDERED).toString());

        // With the item limit at 2, the walk under Music stops after two of its three tracks.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("key_recursion_item_limit", 2).commit();
        assertEquals("[01 First Song.mp3, 02 Second Song.mp3]", walk("Music", BrowseStyle.AUDIO).toString());

        // root, Movies, Music, then Album One depth first; root, Movies, Music, Photos breadth first
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("key_recursion_limit", 4).commit();
        // Depth first, Album One's two tracks fall within the four folders and Album Two does not,
        // giving 2.
        assertEquals(2, walk("0", BrowseStyle.AUDIO).size());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("key_recursion_style", Prefs.VAL_BREADTH_FIRST).commit();
        // Breadth first, both album folders lie beyond the limit and Music holds no tracks itself,
        // so nothing is found.
        assertEquals("[]", walk("0", BrowseStyle.AUDIO).toString());
        // Photos is reached, but the item limit of 2 set earlier still applies, so Mountain.jpg is
        // cut.
        assertEquals("[Beach.jpg, Forest.png]", walk("0", BrowseStyle.IMAGE).toString());
    }

    @Test
    public void aServerRejectingTheSortTurnsServerSortOffAndIsAskedAgainUnsorted() throws Exception {
        final StandInMediaServer server = StandInMediaServer.getInstance();
        // Throws on any non-empty SortCriteria and passes unsorted requests on to the sample
        // server.
        ActionExecutor noSort = new ActionExecutor() {
            public void execute(ActionInvocation inv) throws ActionException {
                if (!"".equals(inv.getInput("SortCriteria").getValue())) {
                    throw new ActionException(709, "Unsupported or invalid sort criteria");
                }
                server.execute(inv);
            }
        };
        // A server whose single ContentDirectory service offers only Browse, carried out by
        // noSort.
        RemoteDevice device = new RemoteDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("no sort")),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("No Sort"), new RemoteService(
                        new UDAServiceType("ContentDirectory"), new UDAServiceId("ContentDirectory"), noSort, "Browse"));
        SharedApiActivity.setActiveMediaServer(new DeviceViewModel(device));

        // A null style set asks for a plain browse of the Photos folder.
        assertTrue(new BrowseContentAsync(ctx, recorder, null).invoke("Photos", 0, upnp));
        TestHost.settle("BrowseContentAsync");

        // All three photos still arrive, so the rejected sorted request was followed by an
        // unsorted one; its error is reported once, and server sorting is switched off in the
        // preferences.
        assertEquals(3, added.size());
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).contains("invalid sort criteria"));
        assertFalse(Prefs.requestServerTrackSort());
    }
}
