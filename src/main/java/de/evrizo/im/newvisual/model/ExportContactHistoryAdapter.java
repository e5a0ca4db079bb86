package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Dialog Adapter for conversations history.
 */
public class ExportContactHistoryAdapter extends ArrayAdapter<DialogContent>
{
   /** LayoutInflater instance with current theme */
   private LayoutInflater inflater;

   /** Should display checkboxes */
   private boolean showCheckboxes;

   /**
    * Constructor.
    *
    * @param context The current context. This value cannot be null.
    * @param objects The objects to represent in the ListView. This value
    *                           cannot be null.
    */
   public ExportContactHistoryAdapter(Context context, ArrayList<DialogContent> objects)
   {
      // getView inflates its own layout, so the resource id given to ArrayAdapter is not used
      // there.
      super(context, 0, objects);
      inflater = ThemeUtils.getInflater(context);
   }

   public void showCheckboxes(boolean show)
   {
      showCheckboxes = show;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // Получаем диалог
      final DialogContent dialog = getItem(position);

      // View holder
      ExportHistoryViewHolder item;
      if (convertView == null)
      {
         // Создаем нового холдера
         item = new ExportHistoryViewHolder();
         // Получаем вьюшку для айтема
         convertView = inflater.inflate(R.layout.ver6_export_contact_history, null);
         // Получаем аватарку
         item.avatar = (ImageView) convertView.findViewById(R.id.avatar);
         // Если компактность выключена, проставляем width и height, иначе ставим видимость в GONE
         if(SettingsManager.isCompactModeDisabled()){
            // In full mode the avatar is a fixed square of AVATAR_W_H per side. Compact mode hides
            // it.
            item.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
            item.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
         } else {
            item.avatar.setVisibility(View.GONE);
         }
         // Получаем имя
         item.name = (TextView) convertView.findViewById(R.id.name);
         // Получаем чекбокс
         item.checked = (CheckBox) convertView.findViewById(R.id.checked);

         // Следующая строчка ставит видимость по полю showCheckboxes
         item.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);

         // Сохраняем холдер во вью для повторного использования
         convertView.setTag(item);
      } else
      {
         item = (ExportHistoryViewHolder) convertView.getTag();
      }

      // Rows are filled only for a non-null dialog.
      if (null != dialog)
      {
         // Try to find ContactListElement
         String cleKey = dialog.getCleOwnerDialog();
         // Clear any avatar left over from a recycled row before looking up this dialog's one.
         item.avatar.setImageDrawable(null);
         // The avatar is looked up only when the dialog names an owning element. An empty key
         // skips the avatar.
         if (StringUtils.isNotEmpty(cleKey))
         {
            ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);
            if (dialog.isConference())
            {
               // For conferences the avatar is drawn only when the element exists, and the dialog
               // is passed along too.
               if(SettingsManager.isCompactModeDisabled() && null != cle) // Лечим нулл поинтер эксепшн
               {
                  AvatarManager.displayAvatarForContact(cle, item.avatar, dialog, this);
               }
            } else
            {
               if(SettingsManager.isCompactModeDisabled()) {
                  AvatarManager.displayAvatarForContact(cle, item.avatar, this);
               }
            }
         }

         // The dialog topic is shown as the row name.
         item.name.setText(dialog.getTopic());
         if (showCheckboxes)
         {
            // Check if dialog marked as checked and setup checkbox state
            boolean checked = dialog.isChecked();
            // The checked state lives on the dialog itself, so it survives row recycling.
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
                     dialog.setChecked(cb.isChecked());
                  }
               }
            });
         }
         // Register click listener
         convertView.setOnClickListener(new View.OnClickListener()
         {
            // Clicking anywhere on the row toggles the checkbox and copies its new state into the
            // dialog.
            public void onClick(View v)
            {
               if (v != null)
               {
                  // Toggle checkbox mark
                  CheckBox cb = (CheckBox) v.findViewById(R.id.checked);
                  cb.setChecked(!cb.isChecked());
                  // Mark dialog as checked
                  dialog.setChecked(cb.isChecked());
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
      }

      return (convertView);
   }
}
