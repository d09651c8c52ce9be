/*
 * Formats a byte count with 1024-based units: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728
 * gives "3.0 MB".
 */
package com.mirevel.parallax;

import java.util.Locale;

public class Utils
{
    public static String bytes2String(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024)
        {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
