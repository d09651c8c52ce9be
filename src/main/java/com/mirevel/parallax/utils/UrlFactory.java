/*
 * Builds download URLs from the mutable serverUrl, so id 7 gives serverUrl + "/download/7".
 */
package com.mirevel.parallax.utils;

import com.mirevel.parallax.data.CatalogItem;

public class UrlFactory
{
    // The catalog server's address
    public static String serverUrl = "http://localhost:8080";

    public static String getDownloadUrl(CatalogItem item)
    {
        return serverUrl + "/download/" + item.getId();
    }
}
