/*
 * Immutable holder of a wallpaper id, which may be null.
 */
package com.mirevel.parallax.data;

public class CatalogItem
{
    private final String id;

    public CatalogItem(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
