/*
 * Tests content updates against a local HTTP server that serves the bytes in zip and counts each
 * request. Each test gets a fresh server with UPDATE_SERVER_URL pointed at it, and a test can swap
 * zip or stop the server before main() to change what the app downloads. Tests wait on UpdateAPI
 * log lines before checking the lists, Session fields, files and request count.
 */
package com.elroria.deepface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.service.EndlessService;
import com.elroria.deepface.service.ServiceTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Content update from the update server stand-in's archive, served here on a free port of this machine. */
public class UpdateTest extends AppTest {

    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read by the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Read by the handler at each request, so replacing it before the app fetches changes what is
     * served.
     */
    private byte[] zip;

    @Before
    public void serve() throws Exception {
        zip = Files.readAllBytes(Paths.get("stubs/update-server/contents.zip"));
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/contents.zip", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        AppConst.UPDATE_SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/contents.zip";
    }

    @After
    public void stop() {
        server.stop(0);
        // Restores the six-hour interval, 6*60*60*1000 = 21,600,000 ms, which the service test
        // lowers to 50 ms.
        AppConst.UPDATE_INTERVAL = 6 * 60 * 60 * 1000L;
    }

    static void waitForLogs(String start, int count) throws InterruptedException {
        waitFor(() -> ShadowLog.getLogsForTag("UpdateAPI").stream().filter(log -> log.msg.startsWith(start)).count() >= count);
    }

    @Test
    public void updatedPacksAreListedAndOpenOnTheirPictures() throws Exception {
        MainActivity main = main();
        // Starting the app fetches once and menu5 fetches again; the counter shows that both
        // reached the server.
        waitForLogs("Contents updated", 1);
        click(main, R.id.menu5);
        waitForLogs("Contents updated", 2);
        assertEquals(2, requests.get());
        main = main();
        // Each list gains one child for the downloaded pack, placed at index 1 right after the
        // first child.
        assertEquals(2 + AppConst.IMG_MENUS.length, MainActivityTest.count(main, R.id.scrollImgSubWrapper));
        assertEquals(2 + AppConst.GIF_MENUS.length, MainActivityTest.count(main, R.id.scrollGifSubWrapper));
        int[] lists = {R.id.scrollImgSubWrapper, R.id.scrollGifSubWrapper};
        String[] packs = {"Astronaut_Faces_img_", "Astronaut_Moves_gif_"};
        Class<?>[] screens = {DeepPhotoActivity.class, DeepGifActivity.class};
        int[] sizes = {2, 2};
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) main.findViewById(lists[i])).getChildAt(1).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // CONTENT_SRC 1 marks a downloaded pack: its pictures are read from the pack's folder
            // under UPDATE_DIR_PATH, and each served pack holds two.
            assertEquals(1, Session.CONTENT_SRC);
            assertEquals(AppConst.UPDATE_DIR_PATH + packs[i] + File.separator, Session.CONTENT_SRC_PATH);
            assertEquals(sizes[i], Session.CONTENT_SRC_SIZE);
        }
    }

    @Test
    public void entriesReachingOutOfTheContentsFolderAreNotWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // One entry inside the contents folder and one whose name climbs one level above it,
            // each a single byte.
            for (String name : new String[] {"Faces_img_/0.jpg", "../profile.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        zip = bytes.toByteArray();
        main();
        waitForLogs("Contents updated", 1);
        assertTrue(new File(AppConst.UPDATE_DIR_PATH + "Faces_img_/0.jpg").exists());
        // The app must write the first entry but skip the second, so no file appears at
        // DEFAULT_IMAGE_PATH.
        assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
    }

    @Test
    public void withTheServerDownTheAppStartsWithItsOwnCategories() throws Exception {
        server.stop(0);
        MainActivity main = main();
        click(main, R.id.menu5);
        // Both the start-up fetch and the menu5 fetch fail; the list then holds only the built-in
        // categories, and no update folder is created.
        waitForLogs("Update failed", 2);
        assertEquals(1 + AppConst.IMG_MENUS.length, MainActivityTest.count(main(), R.id.scrollImgSubWrapper));
        assertFalse(new File(AppConst.UPDATE_DIR_PATH).exists());
    }

    @Test
    public void serviceUpdatesNowAndThenOnlyWhileStarted() throws Exception {
        AppConst.UPDATE_INTERVAL = 50;
        MainActivity main = main();
        Intent start = shadowOf(main).getNextStartedService();
        ServiceController<EndlessService> service = Robolectric.buildService(EndlessService.class, start).create().startCommand(0, 1);
        assertEquals(ServiceTracker.ServiceState.STARTED, new ServiceTracker().getServiceState(main));
        // At 50 ms per round, four requests show that the service repeats its fetch.
        waitFor(() -> requests.get() >= 4);
        click(main, R.id.menu6);
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(ServiceTracker.ServiceState.STOPPED, new ServiceTracker().getServiceState(main));
        // The 200 ms pause lets any fetch already under way finish before the count is taken.
        // After that, no new request may arrive in the next 300 ms, six intervals.
        Thread.sleep(200);
        int stopped = requests.get();
        Thread.sleep(300);
        assertEquals(stopped, requests.get());
    }
}
