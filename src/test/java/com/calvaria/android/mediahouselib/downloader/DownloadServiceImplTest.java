/*
 * Tests the download service and its file task with Robolectric's paused executor in place of
 * AsyncTask's, so a background step runs only when the test calls runNext or runAll; the main
 * looper is then idled to deliver callbacks. Every IDownloadServiceEvents call except progress
 * ones is recorded as a string by a dynamic proxy. The first tests follow a batch through
 * queueing, failure and cancel, and check DownloadStats formatting. download() runs one
 * DownloadFileTask and reports either the files written under the download path or, when the first
 * event is not a completion, that event.
 */
package com.calvaria.android.mediahouselib.downloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The queue of the download service and the folder and file-name rules of its task. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds every submitted task until the test runs it, which makes the order of steps fixed.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Events the service or task reports, e.g. "onDownloadComplete b.mp3". */
    private final List<String> events = new ArrayList<String>();
    /**
     * Builds e.g. "onDownloadFailure none.mp3 -4" from the method name, the first argument's Title
     * and any second argument; methods ending in Progress are dropped, and null suits the void
     * callbacks.
     */
    private final IDownloadServiceEvents recorder = (IDownloadServiceEvents) Proxy.newProxyInstance(
            IDownloadServiceEvents.class.getClassLoader(), new Class<?>[] { IDownloadServiceEvents.class },
            (proxy, method, args) -> {
                String event = method.getName();
                if (!event.endsWith("Progress")) {
                    if (args != null) {
                        event += " " + ((ContentViewModel) args[0]).Title + (args.length > 1 ? " " + args[1] : "");
                    }
                    events.add(event);
                }
                return null;
            });

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        MediaHubApplication.getSingleInstance().onPseudoCreate(ctx);
        // Storage counts as mounted unless a test changes it, as the last test does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sends AsyncTask work to the paused executor, so execute() only queues it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** An item of the sample folder as the media server gives it. */
    private ContentViewModel item(String path, String className, String title) {
        ContentViewModel cvm = new ContentViewModel();
        cvm.Id = path;
        cvm.Title = title;
        cvm.Type = ContentType.ITEM;
        cvm.ClassName = className;
        // Points at the file under the sample folder; a path with no file there gives an item that
        // fails.
        cvm.ResourceUri = new File(tmp.getRoot(), path).toURI().toString();
        return cvm;
    }

    /**
     * Every track reads Third Song.mp3 whatever its title, so only the title decides the output
     * name.
     */
    private ContentViewModel track(String title) {
        return item("Music/Album Two/Third Song.mp3", ContentViewModel.CLASS_AUDIO_ITEM, title);
    }

    private void runNextTask() {
        background.runNext();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsRunOneAtATimeAndTheNextStartsAfterCompleteFailureOrCancel() {
        IDownloadService service = (IDownloadService) TestHost.bind(DownloadAndroidService.class).onBind(new Intent());
        service.registerEventListener(recorder);
        ContentViewModel missing = item("Music/none.mp3", ContentViewModel.CLASS_AUDIO_ITEM, "none.mp3");
        ContentViewModel c = item("Photos/Beach.jpg", ContentViewModel.CLASS_IMAGE_ITEM, "Beach.jpg");
        // One track, a path with no file, an image and an item with no class name.
        service.startDownload(Arrays.asList(track("a.mp3"), missing, c, item("readme.txt", null, "readme.txt")));
        // The count reads 1/4 straight away, so the first item is already counted as the active
        // one before any task runs.
        assertEquals("1/4", service.getDownloadStats().toDisplayCount());

        // After a.mp3 completes, the second of the four is the active one.
        runNextTask();
        assertEquals("2/4 25 30", service.getDownloadStats().toDisplayCount() + " " + service.getDownloadStats().Progress
                + " " + service.getDownloadStats().toSize());
        runNextTask();
        // The next task failed the missing file and Beach.jpg is active; cancelling it moves
        // straight on to readme.txt, hence 4/4.
        service.cancelActiveDownload();
        assertEquals("4/4", service.getDownloadStats().toDisplayCount());
        // Runs whatever tasks remain queued; in the events, Beach.jpg has a start but neither a
        // completion nor a failure.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("[onDownloadStart a.mp3, onDownloadAdd readme.txt, onDownloadComplete a.mp3, onDownloadStart none.mp3, "
                + "onDownloadFailure none.mp3 -4, onDownloadStart Beach.jpg, onDownloadStart readme.txt, "
                + "onDownloadComplete readme.txt, onDownloadDone]", events.toString());
        // After onDownloadDone the counts return to 0/0.
        assertEquals("0/0", service.getDownloadStats().toDisplayCount());

        // An invalid item beside a running download fails alone; the batch ends with the download
        events.clear();
        ContentViewModel bad = track("bad.mp3");
        // An empty ResourceUri makes the item fail at once, before its add event, while a.mp3 is
        // still running.
        bad.ResourceUri = "";
        service.startDownload(Arrays.asList(track("a.mp3"), bad));
        runNextTask();
        assertEquals("[onDownloadStart a.mp3, onDownloadFailure bad.mp3 -8, onDownloadAdd bad.mp3, "
                + "onDownloadComplete a.mp3, onDownloadDone]", events.toString());
    }

    @Test
    public void statsShowDoneOfAllAndSizeOfTotal() {
        // 1536 bytes prints as 1.5 KB and 3000000 as 3 MB.
        assertEquals("2/2 1.5 KB/3 MB", new DownloadStats(2, 50, null, null, 1536, 3000000).toDisplayCount() + " "
                + new DownloadStats(2, 50, null, null, 1536, 3000000).toSize());
    }

    /** Runs the task for cvm: the files it wrote under the download folder, or its failure. */
    private String download(ContentViewModel cvm) throws IOException {
        events.clear();
        // A fresh task for each call; execute only queues it on the paused executor.
        new DownloadFileTask(recorder, ctx).execute(cvm);
        background.runAll();
        ShadowLooper.idleMainLooper();
        final Path root = new File(Prefs.getDownloadPath(ctx)).toPath();
        final List<String> files = new ArrayList<String>();
        if (root.toFile().exists()) {
            // Each file found is listed relative to the download root and then deleted, so the
            // next call sees only its own output.
            Files.walk(root).filter(Files::isRegularFile).forEach(p -> {
                files.add(root.relativize(p).toString());
                p.toFile().delete();
            });
        }
        // The first event decides: a completion returns the file list, anything else returns the
        // event text itself.
        return events.get(0).startsWith("onDownloadComplete") ? files.toString() : events.get(0);
    }

    @Test
    public void filesGoToTheFolderOfTheirKindMusicByAlbumWithSafeNames() throws IOException {
        ContentViewModel track = track("01 First Song.mp3");
        track.MusicItem = new ContentViewModel.MusicItemInfo();
        // The slash in "AC/DC" becomes an underscore, and the album gives a subfolder under music.
        track.MusicItem.AlbumName = "AC/DC";
        assertEquals("[music/AC_DC/01 First Song.mp3]", download(track));
        // An album named ".." adds no folder, so the track lands directly under music.
        track.MusicItem.AlbumName = "..";
        assertEquals("[music/01 First Song.mp3]", download(track));
        assertEquals("[photo/Beach.jpg]", download(item("Photos/Beach.jpg", ContentViewModel.CLASS_IMAGE_ITEM, "Beach.jpg")));
        // A video is named by its title plus the source extension: "Copper Sky" with ".mp4".
        assertEquals("[video/Copper Sky.mp4]",
                download(item("Movies/Copper.Sky.2010.mp4", ContentViewModel.CLASS_VIDEO_ITEM, "Copper Sky")));
        // An item with no class goes to the root of the download path, and "notes/v1?" becomes
        // "notes_v1_" with ".txt" from the source.
        assertEquals("[notes_v1_.txt]", download(item("readme.txt", null, "notes/v1?")));
        // The title ".." is refused, with code -5.
        assertEquals("onDownloadFailure .. -5", download(item("readme.txt", null, "..")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the download fails with code -3.
        assertEquals("onDownloadFailure readme.txt -3", download(item("readme.txt", null, "readme.txt")));
    }
}
