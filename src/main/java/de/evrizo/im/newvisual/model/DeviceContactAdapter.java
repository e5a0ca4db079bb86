package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

/**
 * Device Contact Adapter.
 */
public class DeviceContactAdapter extends ArrayAdapter<DeviceContact>
{
   /** special account type for contacts imported from SIM card */
   private static String SIM_CARD_ACCOUNT_NAME = "vnd.sec.contact.sim";

   /** LayoutInflater instance with current theme */
   private LayoutInflater inflater;

   /** Should display checkboxes */
   private boolean showCheckboxes;

   /** Type of subitem view for contact adapter */
   private DeviceContactView subitemView;

   /**
    * Constructor.
    *
    * @param context The current context. This value cannot be null.
    * @param objects The objects to represent in the ListView. This value
    *            cannot be null.
    * @param defaultSubitem Which contact data is shown under the name.
    */
   public DeviceContactAdapter(Context context, ArrayList<DeviceContact> objects, DeviceContactView defaultSubitem)
   {
      // getView inflates its own layout, so the resource id given to ArrayAdapter is not used
      // there.
      super(context, 0, objects);
      inflater = ThemeUtils.getInflater(context);
      subitemView = defaultSubitem;
   }

   /**
    * Checkbox visibility follows this value when a row is inflated. Checked state and the checkbox
    * listener follow it on every getView call.
    */
   public void showCheckboxes(boolean show)
   {
      showCheckboxes = show;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // Получаем контакт и его представление
      final DeviceContact contact = getItem(position);

      // View holder
      DeviceContactViewHolder item;
      if (convertView == null)
      {
         // Создаем нового холдера
         item = new DeviceContactViewHolder();
         // Получаем вьюшку для айтема
         convertView = inflater.inflate(R.layout.ver6_beep_invite_device_contact, null);
         // Получаем аватарку
         item.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
         // Если компактность выключена, проставляем width, height и закругление, иначе ставим видимость в GONE
         if(SettingsManager.isCompactModeDisabled()){
            // In full mode the avatar is a fixed square of AVATAR_W_H per side with rounded
            // corners. Compact mode hides it.
            item.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
            item.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
            item.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
         } else {
            item.avatar.setVisibility(View.GONE);
         }
         // Получаем имя и почту или телефон
         item.name = (TextView) convertView.findViewById(R.id.name);
         item.data = (TextView) convertView.findViewById(R.id.data);
         // Получаем чекбокс
         item.checked = (CheckBox) convertView.findViewById(R.id.checked);

         // Следующая строчка ставит видимость по полю showCheckboxes
         item.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);

         // Сохраняем холдер во вью для повторного использования
         convertView.setTag(item);
      } else
      {
         item = (DeviceContactViewHolder) convertView.getTag();
      }

      // Загружаем аватар
      // Если режим компаткности выключен, то будем искать аватар со телефонной книги
      if(SettingsManager.isCompactModeDisabled()){
         // The photo is looked up by contact id and name. A null result clears the image, as
         // in a freshly inflated row.
         Bitmap av = DeviceContactsManager.getInstance().loadContactPhoto(contact.getId(), contact.getName());
         if(av != null)
         {
            item.avatar.setImageBitmap(av);
         }
         else
         {
            item.avatar.setImageDrawable(null);
         }
      }

      // Display contact data
      item.name.setText(contact.getName());
      // The subitem type given at construction decides which field shows under the name.
      switch (subitemView)
      {
         case PHONE:
            item.data.setText(contact.getPhoneNumber());
            break;

         case EMAIL:
            item.data.setText(contact.getEmail());
            break;

         case ACCOUNT_NAME:
            // The account name must not be null here, because equals is called on it. SIM-imported
            // contacts show a localized label instead of the raw account type.
            String accountName = contact.getAccountName();
            // replace name for sim card account
            if (accountName.equals(SIM_CARD_ACCOUNT_NAME))
            {
               accountName = IMplusApp.getInstance().getResources().getString(R.string.beep_sim_card);
            }
            item.data.setText(accountName);
            break;
      }

      if (showCheckboxes)
      {
         // Check if contact marked as checked and setup checkbox state
         boolean checked = (contact.getTag() == Boolean.TRUE) ? true : false;
         item.checked.setChecked(checked);
         // Register click listener on checkbox
         item.checked.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               if (v != null)
               {
                  // Toggle checkbox mark
                  CheckBox cb = (CheckBox) v;
                  // The mark is stored on the contact, not the view, so it survives row recycling.
                  contact.setTag(cb.isChecked());
               }
            }
         });
      }
      // Register click listener
      convertView.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            if (v != null)
            {
               // Toggle checkbox mark
               CheckBox cb = (CheckBox) v.findViewById(R.id.checked);
               cb.setChecked(!cb.isChecked());
               // Mark contact as checked
               contact.setTag(cb.isChecked());
            }
         }
      });

      // Register onLongClick listener
      convertView.setOnLongClickListener(new View.OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            v.showContextMenu();
            return true;
         }
      });

      return (convertView);
   }
}
