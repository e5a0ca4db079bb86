package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** Holder for export history item view */
class ExportHistoryViewHolder
{
   /** Contact's name view */
   TextView name;

   /** Checkbox indicator */
   CheckBox checked;

   /** Contact's avatar view */
   ImageView avatar;
}
