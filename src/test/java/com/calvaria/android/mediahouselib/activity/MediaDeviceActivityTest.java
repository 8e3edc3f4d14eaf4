/*
 * Checks the device screen: which servers and players it lists, which dialog it shows with and
 * without Wi-Fi, and that choosing a server saves it as the default and makes it the active
 * server. setUp leaves Wi-Fi alone, so each test sets it before building the activity.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaDeviceActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
    }

    /**
     * Collects each row's title in adapter order; every item must be a DeviceViewModel or the cast
     * throws.
     */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((DeviceViewModel) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    @Test
    public void startListsLocalPlayerServerAndRendererAndShowsFirstRun() {
        TestHost.wifi(true);
        MediaDeviceActivity activity = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        // Runs the posted discovery work so both lists are filled before they are read.
        ShadowLooper.idleMainLooper();

        ListView servers = (ListView) activity.findViewById(R.id.media_server_list);
        ListView players = (ListView) activity.findViewById(R.id.media_player_list);
        assertEquals("[Stand-in Media Server]", titles(servers).toString());
        // Two player rows: the local player in row 0 and the found renderer in row 1.
        assertEquals(2, players.getAdapter().getCount());
        assertTrue(((DeviceViewModel) players.getAdapter().getItem(0)).isLocalPlayer());
        assertEquals("Stand-in Media Renderer", titles(players).get(1));
        // On a first start the last dialog shown has id 1.
        assertEquals(Integer.valueOf(1), shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void withoutWifiTheNoWifiDialogShowsAndNoServiceIsBound() {
        TestHost.wifi(false);
        MediaDeviceActivity activity = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Without Wi-Fi, dialog 2 shows instead and no service connection is made, so _isBound
        // stays false.
        assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(activity._isBound);
    }

    @Test
    public void choosingAServerStoresItAsDefaultAndShowsServerSelection() {
        TestHost.wifi(true);
        MediaDeviceActivity activity = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView servers = (ListView) activity.findViewById(R.id.media_server_list);

        // Row 0 is the only server found.
        shadowOf(servers).performItemClick(0);
        ShadowLooper.idleMainLooper();

        DeviceViewModel server = (DeviceViewModel) servers.getAdapter().getItem(0);
        // The chosen server is remembered in the prefs by its UDN.
        assertEquals(server.getUdn(), Prefs.getDefaultMediaServer());
        // The same view model becomes the active server shared through SharedApiActivity.
        assertEquals(server, SharedApiActivity.getActiveMediaServer());
        // Choosing a server shows dialog 0, and the activity has created it.
        assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
        assertNotNull(shadowOf(activity).getDialogById(0));
    }
}
