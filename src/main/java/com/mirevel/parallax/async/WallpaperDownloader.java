/*
 * Checks in the background whether the wallpaper's zip is in the wallpapers cache folder and holds
 * at least one entry. It then closes the given progress dialog and passes the result on to the
 * MyAsync listener.
 */
package com.mirevel.parallax.async;

import android.app.ProgressDialog;
import android.content.Context;

import com.mirevel.parallax.data.CatalogItem;
import com.mirevel.parallax.utils.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class WallpaperDownloader extends MyAsync
{
    private final Context context;
    private final CatalogItem catalogItem;
    private final ProgressDialog progressDialog;

    public WallpaperDownloader(Context context, CatalogItem catalogItem, ProgressDialog progressDialog)
    {
        this.context = context;
        this.catalogItem = catalogItem;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // The wallpaper is there when its zip in the cache folder opens with layers in it
        File zipFile = new File(StorageHelper.getCacheFolder(context), catalogItem.getId() + ".zip");
        // A missing, unreadable or non-zip file throws IOException and counts as false, and
        // try-with-resources closes the zip on both paths.
        try (ZipFile zip = new ZipFile(zipFile))
        {
            return zip.size() > 0;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The dialog is dismissed first, so it closes even if the listener throws.
        progressDialog.dismiss();
        super.onPostExecute(success);
    }
}
