/*
 * Wraps a MenuItem so a navigation drawer list can read its title as a String, its icon and the
 * item itself.
 */
package de.evrizo.im.newvisual.menu;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class NavDrawerItem
{
	private MenuItem item;

	public NavDrawerItem(MenuItem item)
	{
		this.item = item;
	}

	public String getTitle()
	{
		return item.getTitle().toString();
	}

	public Drawable getIcon()
	{
		return item.getIcon();
	}

	public MenuItem getMenuItem()
	{
		return item;
	}
}
