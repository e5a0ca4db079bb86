package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.TextView;

import de.evrizo.im.newvisual.components.CircleImageView;

/** Holder for device contact view */
class DeviceContactViewHolder
{
   /** Contact's name view */
   TextView name;

   /** Contact's data view */
   TextView data;

   /** Checkbox indicator */
   CheckBox checked;

   /** Contact's avatar view */
   CircleImageView avatar;
}
