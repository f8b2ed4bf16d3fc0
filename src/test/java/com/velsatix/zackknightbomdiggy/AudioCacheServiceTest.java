/*
 * Checks AudioCacheService under Robolectric against a small HTTP server on the loopback address.
 * Each test sends an action intent to a created service, runs the intent that service starts on a
 * service built from the named class, then runs the main looper until the expected broadcast
 * appears. The Online shadow makes NetworkUtils.isOnline return true so that downloads are
 * attempted. The tests cover caching a file once, errors for 404 and HTML answers, deletion even
 * after destroy, saving and reloading cache state in a second service, and the exact order of
 * state changes a bound listener hears.
 */
package com.velsatix.zackknightbomdiggy;

import static com.velsatix.zackknightbomdiggy.CacheItem.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.Online.class)
public class AudioCacheServiceTest {
    /**
     * Actions are built as P + "AudioCache.action." + name and extras as P + "extra." + name, so
     * the suffixes must match the service's constants exactly.
     */
    private static final String P = "com.velsatix.zackknightbomdiggy.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so every test starts with a freshly created
     * service.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    private HttpServer server;

    /** The test machine may have no network interface up besides loopback; the sources are on 127.0.0.1. */
    @Implements(NetworkUtils.class)
    public static class Online {
        @Implementation
        protected static boolean isOnline() {
            return true;
        }
    }

    /** Answers every path with its own name as body; "/missing" paths with 404, ".html" paths as text/html. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the actual port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the path's character count, which equals its byte count for
            // the ASCII paths used here; for example "/a.mp3" gives a 6-byte body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.length());
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(ServiceController<AudioCacheService> target, String action, String extra, String value) {
        // Each intent carries exactly one extra; startCommand passes flags 0 and start id 1.
        target.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /** Hands the intent that was started last to its service, which Robolectric runs on the service's own thread. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // Takes the oldest started intent off Robolectric's record, or null if none, which is what
        // the last assertion of downloadCachesTheFileOnce relies on.
        final Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until an AudioCache broadcast of this action is sent, and takes it. */
    private Intent await(String action) throws InterruptedException {
        // The matched intent is removed from this list so that a later await for the same action
        // needs a new broadcast; the loop iterates over a copy so the removal is allowed.
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // 500 rounds with a 10 ms sleep give the worker roughly five seconds before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs work posted to the main looper, which is where the broadcasts are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : new ArrayList<>(sent)) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    sent.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " not broadcast");
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        final String address = url("/a.mp3");
        send(controller, "DOWNLOAD", "FROM_URI", address);
        runStartedService();
        assertEquals(service.getFilePath(address), await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(address));
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(service.getFilePath(address)).toPath())));
        // The second DOWNLOAD is answered from the cache, so no new service is started for it.
        send(controller, "DOWNLOAD", "FROM_URI", address);
        assertEquals(address, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(READY, service.getState(address));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        // One path gets a 404 and the other an HTML content type; both must leave no cached file.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            final String address = url(path);
            send(controller, "DOWNLOAD", "FROM_URI", address);
            runStartedService();
            assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains(address));
            assertEquals(ERROR, service.getState(address));
            assertFalse(service.isCached(address));
            assertFalse(new File(service.getFilePath(address)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String address = url("/a.mp3");
        // The cached file is made by hand and registered, so the delete can be tested without a
        // download.
        final File file = new File(service.generateFilePath(address));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1]);
        service.setFilePath(address, file.getPath());
        service.setAvailable(address, true);
        send(controller, "DELETE", "FROM_URI", address);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(address));

        // The delete may finish after the service is destroyed.
        Files.write(file.toPath(), new byte[1]);
        service.setAvailable(address, true);
        send(controller, "DELETE", "FROM_URI", address);
        // The service is destroyed right after the DELETE is sent, and the DELETED broadcast must
        // still arrive.
        controller.destroy();
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        service.setFilePath("a", "/cache/a");
        service.setAvailable("a", true);
        service.setState("a", DOWNLOADED);
        send(controller, "SAVE_CACHE", "FILENAME", "test.dat");
        runStartedService();
        await("SAVED");
        // A second service reads the file the first one saved, which shows the state survives a
        // new instance.
        final ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        send(other, "LOAD_CACHE", "FILENAME", "test.dat");
        runStartedService();
        assertEquals("test.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/cache/a", other.get().getFilePath("a"));
        assertTrue(other.get().isCached("a"));
        assertEquals(DOWNLOADED, other.get().getState("a"));
        // A file name that was never saved must end in an ERROR broadcast.
        send(other, "LOAD_CACHE", "FILENAME", "none.dat");
        runStartedService();
        await("ERROR");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEveryStateChange() throws Exception {
        final CacheStore bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final List<CacheItem.DownloadState> heard = new ArrayList<>();
        bound.setListener((address, state) -> heard.add(state));
        send(controller, "DOWNLOAD", "FROM_URI", url("/b.mp3"));
        runStartedService();
        await("DOWNLOADED");
        // The listener must hear each state once and in this order, with nothing between them.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), heard);
    }
}
