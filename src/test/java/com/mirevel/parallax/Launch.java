/*
 * Runs the app once under Robolectric but starts no catalog server, and the other test class's
 * setup does not run here. UrlFactory.serverUrl therefore keeps its default, so a server has to be
 * listening there, such as CatalogServer started by hand on that port.
 */
package com.mirevel.parallax;

import com.mirevel.parallax.utils.StorageHelper;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Hosts the app: starts MainActivity for -Dwallpaper=ID, then prints its Toast and the wallpaper's zip entries
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // Without -Dwallpaper the id is null, and the zip looked up becomes null.zip.
        String id = System.getProperty("wallpaper");
        MainActivity activity = WallpaperDownloader2Test.start(id);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        File zipFile = new File(StorageHelper.getCacheFolder(activity), id + ".zip");
        // Entries are printed only when the zip exists, so a failed run shows just the toast line.
        if (zipFile.exists())
        {
            try (ZipFile zip = new ZipFile(zipFile))
            {
                zip.stream().forEach(entry -> System.out.println(entry.getName()));
            }
        }
    }
}
