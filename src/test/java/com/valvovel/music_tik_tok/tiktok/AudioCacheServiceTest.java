/*
 * Runs AudioCacheService under Robolectric against a local MediaHost that serves a 300000-byte
 * track and an HTML page from a temporary folder. Every local broadcast the tests care about is
 * appended to one list, and the tests poll that list for an action. Tests call the bound service
 * directly or start it with intents. Robolectric only records started intents, so waitFor hands
 * them to their service, runs the main looper and checks the condition, repeating until it holds
 * or 20 seconds pass. tearDown destroys each controller made through service(), unregisters the
 * receiver and stops the host.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * One name serves as the registered cache, the file passed to selectFile and the app file
     * whose existence proves a save.
     */
    private static final String CACHE = "audio_cache.dat";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Controllers are keyed by service class, so a started intent reaches the same instance the
     * test bound in setUp; removing an entry makes the next call build a fresh service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts are kept in arrival order, and received returns the first match, so a test must
     * clear the list before it waits for a second broadcast with the same action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    /**
     * Every byte is 7, so the downloaded file can be compared with this array byte for byte.
     */
    private final byte[] track = new byte[300000];
    private Application app;
    private MediaHost host;
    private AudioCacheService service;
    /**
     * Kept across calls so each delivered intent gets a higher start id than the one before.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache(CACHE, null);
        Arrays.fill(track, (byte)7);
        Files.write(tmp.getRoot().toPath().resolve("track.mp3"), track);
        Files.write(tmp.getRoot().toPath().resolve("page.html"), "<html></html>".getBytes());
        // Port 0 lets the host take a free port; url() reads it back with getPort.
        host = MediaHost.start(0, tmp.getRoot());
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED_BROADCAST);
        filter.addAction(AudioCacheService.DELETED_BROADCAST);
        filter.addAction(AudioCacheService.ERROR_BROADCAST);
        filter.addAction(AudioCacheService.LOADED_BROADCAST);
        filter.addAction(AudioCacheService.ALREADY_IN_CACHE_BROADCAST);
        filter.addAction(AudioCacheService.DOWNLOADING_BROADCAST);
        filter.addAction(AudioCacheSaver.SAVED_BROADCAST);
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onBind is called on the controller that service() caches, so this instance is the one
        // that later ACTION intents are delivered to.
        IBinder binder = service(AudioCacheService.class).get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService)((ServiceBinder<?>)binder).serviceReference.get();
    }

    @After
    public void tearDown()
    {
        for(ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    @Test
    public void downloadKeepsTheFileRemovesTheNotificationAndSaves() throws Exception
    {
        service.selectFile(CACHE);
        String url = url("track.mp3");
        File file = download(url);

        CacheItem item = service.getItem(url);
        assertTrue(item.keep);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The path reported in the DOWNLOADED broadcast must be the one the service builds from
        // the item's file name.
        assertEquals(file.getPath(), service.getCachePath(item.fileName));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // The save happens after the download finishes, so the test waits for SAVED before it
        // checks that the cache file exists.
        waitFor(() -> received(AudioCacheSaver.SAVED_BROADCAST) != null);
        assertTrue(app.getFileStreamPath(CACHE).exists());
    }

    @Test
    public void deleteRemovesTheKeptFileEvenOffline() throws Exception
    {
        String url = url("track.mp3");
        File file = download(url);
        // With no active network, the delete below still has to remove the kept file.
        offline();

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        waitFor(() -> received(AudioCacheService.DELETED_BROADCAST) != null);

        assertFalse(file.exists());
        assertFalse(service.getItem(url).keep);
        assertEquals(url, received(AudioCacheService.DELETED_BROADCAST).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cancelReachesARunningDownload() throws Exception
    {
        // The socket is bound with a backlog of 1 and never answered, so the download stays
        // running until it is cancelled.
        try(ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            String url = "http://localhost:" + silent.getLocalPort() + "/silent.mp3";
            assertTrue(service.download(url, false, false, null));
            waitFor(() -> received(AudioCacheService.DOWNLOADING_BROADCAST) != null);
            assertNotNull(notification());

            service.cancelDownload(url);
            // Cancelling must move the item to CANCELLED and remove the notification posted when
            // DOWNLOADING was broadcast.
            waitFor(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
            assertNull(notification());
        }
    }

    @Test
    public void mergeAndDeleteMovesAnOlderCacheFileIntoTheSharedOne() throws Exception
    {
        String oldUrl = "http://localhost/old.mp3";
        // Builds a second cache file holding one kept entry under its own name in the app's files.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFilePath(oldUrl, "old.mp3");
        old.setKeepFlag(oldUrl, true);
        old.save(app, "Audio580132_cache.dat");

        service.selectFile(CACHE);
        // The old file's entries are merged into the selected cache, LOADED is broadcast, and the
        // old file is then deleted.
        service.mergeAndDelete("Audio580132_cache.dat");
        waitFor(() -> received(AudioCacheService.LOADED_BROADCAST) != null);
        waitFor(() -> !app.getFileStreamPath("Audio580132_cache.dat").exists());
        assertTrue(service.isAvailable(oldUrl));

        // Destroying the service should save the merged map; the entry is removed so service()
        // then builds a new instance.
        services.remove(AudioCacheService.class).destroy();
        waitFor(() -> received(AudioCacheSaver.SAVED_BROADCAST) != null);
        // Registered again, as in setUp, before the new service is created.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService restarted = (AudioCacheService)service(AudioCacheService.class).get();
        restarted.selectFile(CACHE);
        // The new service reloads CACHE, so the old entry and its file name must have survived the
        // save.
        waitFor(() -> restarted.isAvailable(oldUrl));
        assertEquals("old.mp3", restarted.getFileName(oldUrl));
    }

    @Test
    public void firstSelectionMergesEntriesGatheredBeforeIt() throws Exception
    {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setKeepFlag("http://localhost/saved.mp3", true);
        saved.save(app, CACHE);
        // Set before any file is selected, so the entry lives only in memory.
        service.setKeepFlag("http://localhost/early.mp3", true);

        service.selectFile(CACHE);
        waitFor(() -> received(AudioCacheService.LOADED_BROADCAST) != null);
        // Both entries must be present, which shows that the selection merged the file into the
        // memory map and did not replace it.
        assertTrue(service.isAvailable("http://localhost/early.mp3"));
        assertTrue(service.isAvailable("http://localhost/saved.mp3"));
    }

    @Test
    public void changesMadeWhileASaveRunsAreWrittenByTheNextOne() throws Exception
    {
        String late = "http://localhost/late.mp3";
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
        service.selectFile(CACHE);
        // Waits for the selection to report ERROR, so loading is over before the save begins.
        waitFor(() -> received(AudioCacheService.ERROR_BROADCAST) != null);
        app.startService(save);
        // Delivered at once so the saver starts while the test goes on.
        deliverStartedServices();
        // Polls up to 5000 times at 2 ms each, about 10 seconds, until the cache file appears,
        // which means the saver is writing.
        int tries = 0;
        do
        {
            Thread.sleep(2);
        }
        while(!app.getFileStreamPath(CACHE).exists() && ++tries < 5000);
        // The saver holds the map while writing, so this change comes after what it writes.
        service.setKeepFlag(late, true);
        waitFor(() -> received(AudioCacheSaver.SAVED_BROADCAST) != null);

        // Cleared so the next wait sees the second SAVED and not the first.
        broadcasts.clear();
        // With only-if-changed set, this save must still write, because the late flag changed the
        // map.
        app.startService(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        waitFor(() -> received(AudioCacheSaver.SAVED_BROADCAST) != null);
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.load(app, CACHE);
        assertTrue(saved.isCached(late));
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithItsMessage() throws Exception
    {
        String url = url("page.html");
        service.downloadDefault(url);
        waitFor(() -> received(AudioCacheService.ERROR_BROADCAST) != null);

        String message = received(AudioCacheService.ERROR_BROADCAST).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // The message doubles as the failure text, so a failing run shows what the service
        // reported.
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertNull(notification());
    }

    @Test
    public void downloadsThatDoNotStartLeaveNoNotification() throws Exception
    {
        String url = url("track.mp3");
        download(url);
        // A URL that is already cached still returns true, but it broadcasts ALREADY_IN_CACHE
        // instead of posting a notification.
        assertTrue(service.downloadDefault(url));
        waitFor(() -> received(AudioCacheService.ALREADY_IN_CACHE_BROADCAST) != null);
        assertNull(notification());

        offline();
        // Offline, the request is refused at once and posts no notification.
        assertFalse(service.downloadDefault(url("other.mp3")));
        assertNull(notification());
    }

    @Test
    public void mapEvictsPastItsSizeAndReportsEveryChange() throws Exception
    {
        // Points createFilePath at a temporary folder so the kept file can be checked and deleted.
        AudioCacheMap.setDirectory(tmp.newFolder("cache"));
        List<String> changes = new ArrayList<>();
        List<String> deletions = new ArrayList<>();
        // Capacity 2; the listener records each file deletion as the URL followed by its success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deletions.add(url + " " + success));
        map.statusListener = (key, state) -> changes.add(key + "=" + state);
        File kept = new File(map.createFilePath("http://localhost/a.mp3"));
        Files.write(kept.toPath(), track);

        map.setFilePath("a", kept.getPath());
        map.setKeepFlag("a", true);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        // The repeated QUEUED status is expected to add nothing to the change list.
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        // A third entry exceeds the capacity of 2, and the unkept b is evicted even though the
        // kept a is older.
        assertFalse(map.hasEntry("b"));
        assertTrue(kept.exists());

        map.setKeepFlag("c", true);
        map.setKeepFlag("d", true);
        // Once a, c and d are all kept, the oldest, a, is evicted and its file is deleted with
        // success true.
        assertFalse(map.hasEntry("a"));
        assertFalse(kept.exists());
        assertEquals(Arrays.asList("a true"), deletions);
        // The order traced through the calls: two reports for a, QUEUED for b and c (the repeat is
        // skipped), NONE for the evicted b, c keeps QUEUED when flagged, d starts at NONE, and a's
        // eviction reports NONE.
        assertEquals(Arrays.asList("a=NONE", "a=NONE", "b=QUEUED", "c=QUEUED", "b=NONE", "c=QUEUED", "d=NONE", "a=NONE"),
                changes);
    }

    /**
     * Asks for the download with ACTION_DOWNLOAD and waits for DOWNLOADED, after which the
     * download notification is gone.
     */
    private File download(String url) throws Exception
    {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        waitFor(() -> received(AudioCacheService.DOWNLOADED_BROADCAST) != null);
        assertNull(notification());
        // The file path is read from the broadcast's EXTRA_TO_PATH.
        return new File(received(AudioCacheService.DOWNLOADED_BROADCAST).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    private String url(String name)
    {
        return "http://localhost:" + host.getPort() + "/" + name;
    }

    private void offline()
    {
        // With no active network info, ConnectivityManager reports the device as offline.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Object notification()
    {
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the download notification has been cancelled or if it was never
        // posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Returns the earliest broadcast with the given action, or null if none has arrived.
     */
    private Intent received(String action)
    {
        for(Intent intent : broadcasts)
        {
            if(action.equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    /**
     * Builds and creates the service controller the first time a class is asked for, then returns
     * the cached one.
     */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Class<?> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if(controller == null)
        {
            controller = Robolectric.buildService((Class<? extends Service>)type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /**
     * Robolectric records started services without running them: hand each intent to its
     * service, as Android would.
     */
    private void deliverStartedServices() throws Exception
    {
        // Drains the queue, including intents that a delivered service starts while this loop
        // runs.
        for(Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService())
        {
            // The class named in the intent's component picks the controller; flags are 0 and each
            // call gets the next start id.
            service(Class.forName(intent.getComponent().getClassName())).withIntent(intent)
                    .startCommand(0, ++startId);
        }
    }

    /**
     * Each pass delivers started intents and runs the main looper before it tests the condition,
     * and it fails after 20 seconds. The 10 ms sleep gives background threads time to work.
     */
    private void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while(true)
        {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
