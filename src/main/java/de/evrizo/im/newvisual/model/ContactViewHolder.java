package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.newvisual.components.CircleImageView;

/** Holder for contact list item views */
class ContactViewHolder
{
   /** Contact's nick view */
   TextView nickView;

   /** Contact's status view */
   TextView statusView;

   /** Contact's avatar view */
   CircleImageView avatar;

   /** Chat with contact indicator */
   ImageView chat_pointer;

   /** Unread messages number view */
   TextView unreadCounterView;

   /** Contact's Transport icon */
   ImageView trIcon;

   /** Invite checkbox */
   CheckBox invite;
}
