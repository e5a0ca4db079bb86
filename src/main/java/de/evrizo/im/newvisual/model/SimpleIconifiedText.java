package de.evrizo.im.newvisual.model;

import android.graphics.drawable.Drawable;

/**
 * List item with text, icons, a string key and an action code. Equality goes by key.
 */
public class SimpleIconifiedText
{
   /** Add transport action item */
   public static final int ACTION_ADD_TRANSPORT = 0;
   public static final int ACTION_SHOW_IMPORT_ACCOUNTS = 1;
   public static final int ACTION_SHOW_MORE_TRANSPORTS = 2;

   /** Text */
   private String text = "";

   /** Special key for drawable element */
   private String key = null;

   /** Drawable icon */
   private Drawable icon = null;

   /** Optional icon */
   private Drawable optionalIcon;

   /**
    * New items use ACTION_ADD_TRANSPORT until setAction changes it.
    */
   private int action = ACTION_ADD_TRANSPORT;

   /**
    * Constructor
    */
   public SimpleIconifiedText(String text, char key, Drawable bullet, Drawable optIcon)
   {
      icon = bullet;
      this.text = text;
      setCharKey(key);
      setOptionalIcon(optIcon);
   }

   /**
    * Constructor
    */
   public SimpleIconifiedText(String text, String key, Drawable bullet)
   {
      icon = bullet;
      this.text = text;
      setKey(key);
   }

   /**
    * Constructor
    */
   public SimpleIconifiedText(String text, String key, Drawable bullet, Drawable optIcon)
   {
      icon = bullet;
      this.text = text;
      setKey(key);
      setOptionalIcon(optIcon);
   }

   /**
    * Stores a single char as the key
    */
   private void setCharKey(char key)
   {
      // The key becomes a one-character string, so getCharKey returns this same char.
      this.key = "" + key;
   }

   /**
    * Generate a key from transport and account.
    *
    * @param transport Transport char.
    * @param nick Account string.
    * @return String key
    */
   public static String createKey(char transport, String nick)
   {
      // Example: createKey('x', "nick") gives "x - nick".
      return "" + transport + " - " + nick;
   }

   /** @return Text */
   public String getText()
   {
      return text;
   }

   /**
    * Set item text
    */
   public void setText(String text)
   {
      this.text = text;
   }

   /** @return Drawable icon */
   public Drawable getIcon()
   {
      return icon;
   }

   /**
    * Set item icon
    */
   public void setIcon(Drawable icon)
   {
      this.icon = icon;
   }

   /**
    * Set item key
    */
   public void setKey(String key)
   {
      this.key = key;
   }

   /** @return key */
   public String getKey()
   {
      return key;
   }

   /** @return first char of the key */
   public char getCharKey()
   {
      // Throws if the key is null or empty.
      return key.charAt(0);
   }

   /**
    * Compares the text of this item with the nick of the given contact row.
    *
    * @param another the contact row to compare with.
    * @return result of comparing text with the contact's nick.
    */
   public int compareTo(ContactRow another)
   {
      // Null text is rejected with IllegalArgumentException. A null nick on the other side makes
      // String.compareTo throw NullPointerException.
      if (text == null)
      {
         throw new IllegalArgumentException();
      }

      return text.compareTo(another.getNick());
   }

   /**
    * Sets the optionalIcon
    */
   public void setOptionalIcon(Drawable optionalIcon)
   {
      this.optionalIcon = optionalIcon;
   }

   /**
    * Returns the optionalIcon
    */
   public Drawable getOptionalIcon()
   {
      return optionalIcon;
   }

   @Override
   public boolean equals(Object obj)
   {
      boolean res;
      if(obj instanceof SimpleIconifiedText)
      {
         SimpleIconifiedText objText = (SimpleIconifiedText)obj;
         // Needs a non-null key. An item also equals a String holding its key, but String.equals
         // never returns true the other way, so that match is one-sided.
         res = getKey().equals(objText.getKey());
      } else if(obj instanceof String) {
         String objText = (String)obj;
         res = getKey().equals(objText);
      } else {
         res = super.equals(obj);
      }
      return res;
   }

   public int getAction()
   {
      return action;
   }

   public void setAction(int action)
   {
      this.action = action;
   }
}
