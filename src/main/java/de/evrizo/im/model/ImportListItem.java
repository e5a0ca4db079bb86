/*
 * Fixed row model for ImportListAdapter: a display name, an icon, and an int tag that the adapter
 * copies onto the row view.
 */
package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

public class ImportListItem {
    private int tag;
    private String itemName;
    private Drawable icon;

    public ImportListItem(int tag, String itemName, Drawable icon) {
        this.tag = tag;
        this.itemName = itemName;
        this.icon = icon;
    }

    public String getItemName() {
        return itemName;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public int getTag() {
        return tag;
    }
}
