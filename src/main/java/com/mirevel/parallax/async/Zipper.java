/*
 * Writes the listed files into one new zip at zipPath, naming each entry by the file's base name
 * only, so any folders are flattened.
 */
package com.mirevel.parallax.async;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper
{
    // Zips each listed file under its own name
    public static void zip(String[] files, String zipPath)
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath)))
        {
            for (String path : files)
            {
                File file = new File(path);
                // Two files with the same base name make a duplicate entry, which throws
                // ZipException and ends the loop.
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        catch (IOException e)
        {
            // Failures are only logged, so the caller gets no signal that the zip is incomplete.
            Log.e("Zipper", "Zip failed", e);
        }
    }
}
