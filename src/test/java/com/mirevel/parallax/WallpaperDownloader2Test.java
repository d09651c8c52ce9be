/*
 * Runs MainActivity under Robolectric against a CatalogServer serving a temporary folder, then
 * checks the cached zip, the last dialog and the last toast. Each test lays out FOLDER/ID with
 * layer files before calling start. start polls the main looper until a toast appears. The server
 * and serverUrl are set up before every test, and the server is stopped after it.
 */
package com.mirevel.parallax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mirevel.parallax.utils.StorageHelper;
import com.mirevel.parallax.utils.UrlFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDownloader2Test
{
    /**
     * Created fresh for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder catalog = new TemporaryFolder();
    private HttpServer server;

    // Starts MainActivity for the wallpaper id and runs the main looper until a Toast tells the end
    static MainActivity start(String id) throws InterruptedException
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_ID, id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Gives up after 600 rounds of about 50 ms, roughly 30 seconds, and returns even if no
        // toast was shown; idle runs the tasks posted to the main looper.
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and serverUrl must point at it before start
        // runs; being static, the field keeps this value after the test.
        server = CatalogServer.start(catalog.getRoot(), 0);
        UrlFactory.serverUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void downloadsLayersIntoZip() throws Exception
    {
        File layers = catalog.newFolder("7");
        // Distinct sizes and bytes let each zip entry be traced to its source file, and layer0 to
        // layer2 sort in this order in the server's listing.
        byte[][] bytes = {{1, 1, 1}, {2, 2}, {3}};
        for (int i = 0; i < 3; i++)
        {
            Files.write(new File(layers, "layer" + i + ".png").toPath(), bytes[i]);
        }

        MainActivity activity = start("7");

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(new File(StorageHelper.getCacheFolder(activity), "7.zip")))
        {
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        // Three layers plus 0_7_100.png, whose content is not checked.
        assertEquals(4, entries.size());
        // layer0, the first in the listing, must be stored as 0_7_70.png, layer1 as 0_7_50.png and
        // layer2 as 0_7_30.png.
        assertArrayEquals(bytes[0], entries.get("0_7_70.png"));
        assertArrayEquals(bytes[1], entries.get("0_7_50.png"));
        assertArrayEquals(bytes[2], entries.get("0_7_30.png"));
        assertTrue(entries.containsKey("0_7_100.png"));
        // The last dialog shown must be closed when the run ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wallpaper Downloaded!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiftyLayersAllGoIntoZip() throws Exception
    {
        File layers = catalog.newFolder("8");
        for (int i = 0; i < 50; i++)
        {
            // Fifty one-byte layers; the expected count of 51 follows the three-layer test, with
            // every layer plus one more entry.
            Files.write(new File(layers, "layer" + i + ".png").toPath(), new byte[] {(byte) i});
        }

        MainActivity activity = start("8");

        try (ZipFile zip = new ZipFile(new File(StorageHelper.getCacheFolder(activity), "8.zip")))
        {
            assertEquals(51, zip.size());
        }
    }

    @Test
    public void unknownWallpaperTellsServerDown() throws Exception
    {
        // No folder 404 exists, so the server answers /download/404 with 404 Not found.
        start("404");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Server Down! Try after some time!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLayerTellsDownloadFailed() throws Exception
    {
        // The server lists the folder but answers 404 for it
        catalog.newFolder("9", "layer0");
        start("9");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyWallpaperTellsDownloadFailed() throws Exception
    {
        // An empty folder is listed as [], so there are no layers to fetch.
        catalog.newFolder("10");
        start("10");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
    }
}
