package com.calvaria.android.mediahouselib;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvaria.android.mediahouselib.activity.MediaDeviceActivity;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): launches MediaDeviceActivity under
 * Robolectric with the stand-in media server serving a sample folder (or -Dmediahouse.server.folder)
 * and the stand-in renderer, and prints what the two device lists show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("mediahouse.server.folder");
        if (folder == null || folder.isEmpty()) {
            TestHost.sampleFolder(new File("target/sample").getAbsoluteFile());
        }
        TestHost.services();
        TestHost.wifi(true);
        MediaDeviceActivity activity = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("== " + activity.getTitle() + " ==");
        print("Media servers", (ListView) activity.findViewById(R.id.media_server_list));
        print("Media players", (ListView) activity.findViewById(R.id.media_player_list));
    }

    private static void print(String heading, ListView list) {
        System.out.println(heading + ":");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceViewModel dvm = (DeviceViewModel) adapter.getItem(i);
            System.out.println("  " + dvm.getTitle() + " - " + dvm.getSubTitle());
        }
    }
}
