/*
 * Tests the download cache. AudioCacheService turns action intents into work done by services it
 * starts (FileDownloader and the cache loader and saver). The test runs those services by hand
 * with runStartedService. Every local broadcast from the four senders is logged into events as a
 * short string, and the tests wait on that list with await. A StationServer on a free port serves
 * the track, a page and an endless stream. The tests cover download with progress and autoplay,
 * errors, delete, saving and reloading the index, cancelling, and AudioCacheMap's eviction of its
 * least used entry.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions are P + sender + ".broadcast." + name, and extras are P + "extra." + name.
     */
    private static final String P = "com.mivorio.dev137436.app300438.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts seen, as "Sender.ACTION", with a STATUS_CHANGE as its status. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private StationServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // SettingsActivity.allowDownloading is true only while storage is mounted; without this,
        // downloads and deletes would be refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalBroadcastManager is a process-wide singleton: drop the receivers of earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the singleton cleared, the next getInstance builds a fresh manager for this test.
        instance.set(null, null);
        // Port 0 lets the system choose a free port; server.url builds addresses on whichever port
        // was chosen.
        server = new StationServer(0, "Song").start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Four senders times ten names gives forty actions, so the filter need not know which
        // sender sends which.
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver"}) {
            for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
                    "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
                filter.addAction(P + sender + ".broadcast." + action);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees what the service made of each one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, P + "AudioCache.broadcast.DOWNLOADED" becomes
                // "AudioCache.DOWNLOADED".
                String action = intent.getAction().substring(P.length()).replace(".broadcast", "");
                if (action.equals("AudioCache.STATUS_CHANGE")) {
                    // Only the bare status name, such as "QUEUED", is logged; the download test
                    // later picks these out by their all-capital form.
                    events.add(intent.getStringExtra(P + "extra.STATUS"));
                } else if (action.equals("FileDownloader.PROGRESS")) {
                    // The notification is read when the broadcast arrives, so each entry logs the
                    // progress shown at that moment, for example "progress 16044/16044".
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    events.add("progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                    // The message goes after a space, so awaiting "AudioCache.ERROR " with its
                    // trailing space requires an error that carries a message.
                    events.add(action + (message != null ? " " + message : ""));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The check runs up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each
     * round so posted broadcasts get delivered; the last assert fails the test if the condition
     * never held.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next service the code started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // This pops the oldest started intent, expects an explicit component, and runs that
        // service with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * For example, request("DOWNLOAD", "FROM_URI", url) gives action P +
     * "AudioCache.action.DOWNLOAD" with the url in P + "extra.FROM_URI".
     */
    private Intent request(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private void download(Intent request, String awaited) throws Exception {
        // The cache service only queues the download and starts the downloader; runStartedService
        // then runs that downloader.
        service.onStartCommand(request, 0, 1);
        runStartedService();
        await(() -> events.stream().anyMatch(e -> e.startsWith(awaited)));
    }

    @Test
    public void downloadStoresTheFileShowsProgressAndStartsAutoplay() throws Exception {
        String url = server.url("/track.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(request("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), "AudioCache.DOWNLOADED");

        File file = new File(service.getFilePath(url));
        // The file length must match the progress maximum logged below, which shows the whole body
        // was written.
        assertEquals(16044, file.length());
        assertEquals(service.getCachePath(), file.getParent());
        assertTrue(service.getItem(url).downloaded);
        // The regex keeps only the status entries, since every other entry holds a dot or a space.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                events.stream().filter(e -> e.matches("[A-Z]+")).collect(Collectors.toList()));
        assertTrue(events.contains("progress 16044/16044"));
        // The autoplay PendingIntent was sent when the download finished, and it is the first
        // broadcast on record.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache and nothing is fetched.
        service.onStartCommand(request("DOWNLOAD", "FROM_URI", url), 0, 2);
        // The state is READY at once, before the looper runs; the ALREADY_IN_CACHE broadcast only
        // arrives after idling.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unreachableServerOrHtmlAnswerEndsInErrorWithoutAFile() throws Exception {
        StationServer gone = new StationServer(0, "Song").start();
        String unreachable = gone.url("/track.wav");
        // Stopping the server leaves a known port with nothing listening, so the download fails to
        // connect.
        gone.stop();
        download(request("DOWNLOAD", "FROM_URI", unreachable), "AudioCache.ERROR ");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(unreachable).state);

        String page = server.url("/7.html");
        // The page's content type is refused, and no partial file is kept.
        download(request("DOWNLOAD", "FROM_URI", page), "AudioCache.ERROR Unacceptable content-type.");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = server.url("/track.wav");
        download(request("DOWNLOAD", "FROM_URI", url), "AudioCache.DOWNLOADED");
        File file = new File(service.getFilePath(url));

        service.onStartCommand(request("DELETE", "FROM_URI", url), 0, 2);
        await(() -> events.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void savedIndexLoadsBackInANewService() throws Exception {
        String url = server.url("/track.wav");
        // The entry is marked downloaded directly, without fetching, so the saved index has
        // something to restore.
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag(url, true);
        service.onStartCommand(request("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        runStartedService();
        await(() -> events.contains("AudioCache.SAVED"));

        // A new process starts with an empty registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(request("LOAD_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        runStartedService();
        await(() -> events.contains("AudioCacheLoader.LOADED"));
        // Once the load is done, switching to the same file starts no further service.
        next.setCurrentFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(next.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(url).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = server.url("/stream");
        File file = new File(app.getCacheDir(), "stream.wav");
        // The downloader is driven directly here, so the test controls the timestamps that each
        // cancel carries.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.TIMESTAMP", 2L), 0, 1);
        // Waiting until the file exists makes sure the worker is in the middle of the download.
        await(() -> file.exists());

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url);
        // The intent is copied before stamp 1 is put, so putting stamp 3 on the original below
        // leaves the copy unchanged; one cancel is stamped before the download's 2 and one after
        // it.
        downloader.onStartCommand(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 1L), 0, 2);
        downloader.onStartCommand(cancel.putExtra(P + "extra.TIMESTAMP", 3L), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after both cancels, exactly one CANCELLED has been broadcast, and nothing else
        // came after DOWNLOADING.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED"), events);

        // Ending the endless stream brings the worker to its next progress step.
        server.stop();
        // The worker notices the cancel only at its next progress step, then broadcasts a second
        // CANCELLED and removes its partial file instead of finishing.
        await(() -> Collections.frequency(events, "FileDownloader.CANCELLED") == 2);
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void pastItsSizeTheIndexDropsTheLeastUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map holds two entries; the listener logs each dropped key, adding " deleted" when
        // done is true.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? " deleted" : "")));
        // The cache folder must exist before the files below can be created in it.
        new File(map.getCachePath()).mkdirs();
        for (String key : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            map.setFilePath(key, map.createPath(key));
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        File second = new File(map.getFilePath("http://a/2.mp3"));
        map.getItem("http://a/1.mp3");
        map.setStatus("http://a/3.mp3", CacheItem.CacheState.QUEUED);

        assertEquals(Collections.singletonList("http://a/2.mp3 deleted"), deleted);
        assertFalse(second.exists() || map.isInCache("http://a/2.mp3"));
        assertTrue(new File(map.getFilePath("http://a/1.mp3")).exists());
    }
}
