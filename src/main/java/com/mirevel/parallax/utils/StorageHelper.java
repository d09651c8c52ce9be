/*
 * Hands out the wallpapers and temp subfolders of the app cache directory, creating them when they
 * are asked for, and deletes folder trees.
 */
package com.mirevel.parallax.utils;

import android.content.Context;

import java.io.File;

public class StorageHelper
{
    public static File getCacheFolder(Context context)
    {
        return makeFolder(new File(context.getCacheDir(), "wallpapers"));
    }

    public static File getTempCacheFolder(Context context)
    {
        return makeFolder(new File(context.getCacheDir(), "temp"));
    }

    public static void deleteFolder(File folder)
    {
        if (folder == null)
        {
            return;
        }
        // listFiles gives null for a plain file or on a read error, so such a node is just
        // deleted; children go first because a non-empty directory cannot be deleted.
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteFolder(child);
            }
        }
        folder.delete();
    }

    private static File makeFolder(File folder)
    {
        // Gives null when the path is not a directory and mkdirs fails, for example when a plain
        // file already has that name.
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }
}
