/*
 * Starts a WallpaperDownloader2 for the wallpaper id in its launching intent, and implements the
 * MyAsync callback so it can show a short toast for success or failure.
 */
package com.mirevel.parallax;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.mirevel.parallax.async.MyAsync;
import com.mirevel.parallax.async.WallpaperDownloader2;
import com.mirevel.parallax.data.CatalogItem;

public class MainActivity extends Activity implements MyAsync.MyAsyncInterface
{
    public static final String EXTRA_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The downloader object is not kept, and the id extra is passed as it is, which is null
        // when the intent lacks it.
        new WallpaperDownloader2(this, new CatalogItem(getIntent().getStringExtra(EXTRA_ID)));
    }

    @Override
    public void onAsyncFinished(boolean success)
    {
        Toast.makeText(this, success ? "Wallpaper Downloaded!" : "Download Failed!", Toast.LENGTH_SHORT).show();
    }
}
