/*
 * Lists contact search results held as ContactRow entries that callers fill with add and empty
 * with clear. Each row is bound by looking up the live ContactListElement under the row's key;
 * when none is found the row stays in the count but its view is hidden. Avatar, favorite star and
 * blocked state come from that element, while nick, status text and status icon come from the
 * ContactRow itself.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class SearchListBaseAdapter extends BaseAdapter
{
   /**
    * Backing rows in display order; getCount and getItem read it directly, and clear is the only
    * synchronized access.
    */
   ArrayList<ContactRow> data = new ArrayList<ContactRow>();

   /** LayoutInflater instance with current theme */
   private LayoutInflater inflater;

   public SearchListBaseAdapter(LayoutInflater instance)
   {
      inflater = instance;
   }

   public synchronized void clear()
   {
      data.clear();
   }

   public void add(ContactRow row)
   {
      this.data.add(row);
   }

   @Override
   public int getCount()
   {
      return data.size();
   }

   @Override
   public ContactRow getItem(int position)
   {
      return data.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // Получаем контакт и его представление
      final ContactRow contact = getItem(position);

      // Views
      ContactViewHolder view;
      // Only a missing or untagged view is inflated; a tagged one is taken to hold a
      // ContactViewHolder.
      if (convertView == null || convertView.getTag() == null)
      {
         // Создаем нового холдера
         view = new ContactViewHolder();

         // Смотрим, включена или нет у пользователя компактность
         if(SettingsManager.isCompactModeDisabled()){
            // The layout is chosen by compact mode when the holder is created, so a recycled view
            // keeps the layout it was first inflated with.
            convertView = inflater.inflate(R.layout.beep_ver1_contact_item, null);
         } else {
            convertView = inflater.inflate(R.layout.beep_ver1_contact_item_na, null);
         }

         // Получаем аватарку
         view.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
         // Avatar size and corner radius are applied in both modes, the compact layout included.
         view.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
         view.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
         // Проставляем закругление аватара
         view.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());

         // Иконка
         view.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
         // Ник
         view.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
         // Статус
         view.statusView = (TextView) convertView.findViewById(R.id.contact_status);

         // Сохраняем холдер во вью для повторного использования
         convertView.setTag(view);
      } else
      {
         view = (ContactViewHolder) convertView.getTag();
         // Avatar visibility is forced back to VISIBLE before a recycled row is bound again.
         resetContactViewAttr(view);
      }

      ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
      if (cle != null)
      {
         // Set explicitly because a recycled view may have been hidden earlier for a contact that
         // was missing from the list.
         convertView.setVisibility(View.VISIBLE);

         // Display contact avatar
         AvatarManager.displayAvatarForContact(cle, view.avatar, this);

         // Is blocked
         if(cle.isBlocked()){
            view.statusView.setText(IMplusApp.getInstance().getResources().getString(R.string.blocked_contact_msg));
            view.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
         } else {
            String contactPsm = contact.getPsm();
            // A non-empty PSM wins over the status text, with line breaks flattened, so "at
            // work\nback at 5" shows as "at work back at 5" on one line.
            if(contactPsm != null && !contactPsm.equals("")) {
               // Заменяем переносы строк пробелами
               contactPsm = contactPsm.replace("\n", " ");
               view.statusView.setText(contactPsm);
               view.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
            } else {
               // Without a PSM the text derived from the status is shown; the status icon is the
               // same in both branches.
               view.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
               view.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
            }
         }

         // Nickname
         view.nickView.setText(contact.getNick());
         // Favorite contact
         if (cle.getIsFavorite())
         {
            view.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
         }
         else
         {
            // Clearing the drawables removes a star left on this recycled view by a favorite
            // contact bound to it earlier.
            view.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
         }
         // Transport
         view.trIcon.setImageResource(contact.getTransportIcon());
         // Hide transport icon
         view.trIcon.setVisibility(View.GONE);
      } else
      {
         // The row still counts in getCount; only its view is collapsed.
         convertView.setVisibility(View.GONE);
      }
      return convertView;
   }

   private void resetContactViewAttr(ContactViewHolder view)
   {
      view.avatar.setVisibility(View.VISIBLE);
   }

}
