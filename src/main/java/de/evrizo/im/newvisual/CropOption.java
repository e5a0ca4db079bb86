/*
 * Holds a title, icon and app intent for one choice.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
