/*
 * Feeds a spinner with country entries taken from a CountriesManager, which also holds the
 * selected position that the adapter reads and updates through its pass-through methods. The
 * collapsed spinner shows the name of the selected entry, while the dropdown mixes country rows
 * and delimiter rows, each with its own layout and view holder. A recycled dropdown view is
 * reinflated when its holder type does not match the entry, and the selected country is drawn in
 * the highlight color with its check image shown.
 */
package de.evrizo.im.newvisual.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.CountriesManager;
import de.evrizo.sicher.R;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements SpinnerAdapter
{
   /**
    * Supplies the entry list and owns the selection state; getPosition, setSelected and
    * isPositionSelectable all delegate here.
    */
   private CountriesManager mCountries = new CountriesManager();

   /**
    * Entries in display order, countries and delimiters mixed; indexes into this list are the
    * adapter positions.
    */
   private final List<CountryDescriptor> mContent;

   /** LayoutInflater instance with current theme */
   private LayoutInflater inflater;
   
   /** Color that used to higlight current country list element */
   private int HIGHLITE;
   
   /** General spinner text color */
   private int GENERAL;

   /**
    * Loads the countries for the given string and resolves both text colors once from the current
    * theme, so binding never looks them up again.
    */
   public CountryAdapter(String in, Activity act)
   {
      mContent = mCountries.getAllCountries(in);
      inflater = ThemeUtils.getInflater(act);
      HIGHLITE = act.getApplicationContext().getResources().getColor(ThemeUtils.getHighLigtColor());
      GENERAL = act.getApplicationContext().getResources().getColor(ThemeUtils.getGeneralTextColor());
   }

   public CountryAdapter(Activity act)
   {
      mContent = mCountries.getAllCountries("");
      // Index 0 becomes an extra Auto entry, so each loaded entry sits one position later than it
      // did in the list the manager returned.
      mContent.add(0, new CountryDescriptor("auto", "Auto", "auto", "auto"));
      inflater = ThemeUtils.getInflater(act);
      HIGHLITE = act.getApplicationContext().getResources().getColor(ThemeUtils.getHighLigtColor());
      GENERAL = act.getApplicationContext().getResources().getColor(ThemeUtils.getGeneralTextColor());
   }

   @Override
   public int getCount()
   {
      return mContent.size();
   }

   @Override
   public CountryDescriptor getItem(int position)
   {
      return mContent.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int pos, View convertView, ViewGroup parent)
   {
      // A position that is not selectable, such as a delimiter, is swapped for the current
      // selection, so the collapsed spinner shows the selected entry instead.
      if (!mCountries.isPositionSelectable(pos))
         pos = mCountries.getPosition();

      CountryView country;
      // A recycled view without a tag has no holder to reuse, so a new one is inflated.
      if (convertView == null || convertView.getTag() == null)
      {
         country = new CountryView();
         convertView = inflater.inflate(R.layout.ver5_spinner_item_witn_coloredtext, null);

         country.countryName = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
         country.countryCode = (TextView) convertView.findViewById(R.id.spinnerEntryItemCText);
         convertView.setTag(country);
      }
      else
      {
         country = (CountryView) convertView.getTag();
      }

      country.countryName.setText(mContent.get(pos).getCountryName());
      // The code view is hidden here, so the collapsed spinner shows the name alone.
      country.countryCode.setVisibility(View.GONE);

      return convertView;
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent)
   {
      CountryDescriptor currentEntry = mContent.get(position);

      View row;
      // isCountry decides both the layout and the holder type, so rows of the two kinds never
      // share a holder.
      if (currentEntry.isCountry())
      {
         row = getCountryView(convertView, position, currentEntry);
      }
      else
      {
         row = getDelimiterView(convertView, currentEntry);
      }
      return row;
   }

   /**
    * Get country delimiter view
    */
   private View getDelimiterView(View convertView, CountryDescriptor currentEntry)
   {
      DelimiterView delim;
      // A recycled country row carries a CountryView tag, so it is dropped and a delimiter layout
      // inflated instead of casting the wrong holder.
      if (convertView == null || convertView.getTag() == null || (convertView.getTag() instanceof CountryView))
      {
         delim = new DelimiterView();
         convertView = inflater.inflate(R.layout.ver5_spinner_dropdown_item_with_background, null);

         delim.delimiterName = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
         convertView.setTag(delim);
      }
      else
      {
         delim = (DelimiterView) convertView.getTag();
      }
      delim.delimiterName.setText(currentEntry.getCountryName());

      convertView.setClickable(false);
      convertView.setFocusable(false);
      return convertView;
   }

   /**
    * Get country view
    */
   private View getCountryView(View convertView, int position, CountryDescriptor currentEntry)
   {
      CountryView country;
      // Mirror of the delimiter check: a recycled delimiter row is reinflated, since its tag would
      // fail the cast to CountryView.
      if (convertView == null || convertView.getTag() == null || (convertView.getTag() instanceof DelimiterView))
      {
         country = new CountryView();
         convertView = inflater.inflate(R.layout.ver5_spinner_dropdown_item_witn_coloredtext, null);

         // In this dropdown layout the name is bound to spinnerEntryItemCText and the code to
         // spinnerEntryItemText, the reverse of the ids used by getView.
         country.countryName = (TextView) convertView.findViewById(R.id.spinnerEntryItemCText);
         country.countryCode = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
         country.countryCheck = (ImageView) convertView.findViewById(R.id.checkimage);
         convertView.setTag(country);
      } else
      {
         country = (CountryView) convertView.getTag();
      }

      // Both branches set color and check visibility because a recycled row may still carry the
      // styling of an earlier row; with position 3 selected, row 3 gets the highlight and the
      // check image while every other row goes back to the general color with the check invisible.
      if (position == mCountries.getPosition())
      {
         country.countryName.setTextColor(HIGHLITE);
         country.countryCode.setTextColor(HIGHLITE);
         country.countryCheck.setVisibility(View.VISIBLE);
      }
      else
      {
         country.countryName.setTextColor(GENERAL);
         country.countryCode.setTextColor(GENERAL);
         country.countryCheck.setVisibility(View.INVISIBLE);
      }

      country.countryName.setText(currentEntry.getCountryName());
      country.countryCode.setText(currentEntry.getCountryCode());
      return convertView;
   }

   public int getPosition()
   {
      return mCountries.getPosition();
   }

   public void setSelected(int pos)
   {
      mCountries.setSelected(pos);
   }

   public boolean isPositionSelectable(int pos)
   {
      return mCountries.isPositionSelectable(pos);
   }

   public void setSelected(String code)
   {
      mCountries.setSelected(code);
   }

   /** Delimiters view holder */
   class DelimiterView
   {
      /** Delimiter name view */
      public TextView delimiterName;
   }

   /** Country view holder */
   class CountryView
   {
      /** Country name text */
      public TextView countryName;

      /** Country code text */
      public TextView countryCode;
      
      /** Checked image */
      public ImageView countryCheck;
   }
}
