/*
 * Builds the country picker list from a raw resource of colon-separated lines and remembers which
 * entry is selected. A line with four fields becomes a country entry; any other line names a
 * string resource whose text becomes a caption entry. After the second caption, a section entry is
 * inserted before the first country of each new initial letter. The selected position is the list
 * index of the first country whose ISO code matches the argument, and it defaults to 1.
 */
package de.evrizo.im.util.managers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class CountriesManager {
	
	/**
	 * Used with reflection to turn a caption line's text into a string resource ID.
	 */
	Class<R.string> res = R.string.class;
	List<CountryDescriptor> list = new ArrayList<CountryDescriptor>();
	Vector<Character> alphabet = new Vector<Character>();
	/**
	 * Zero doubles as "not set yet" while parsing, so a match is only recorded the first time.
	 */
	int selectedPosition = 0;
	
	public List<CountryDescriptor> getAllCountries(String countryISO) {
		BufferedReader buffreader = null;
		try{
			InputStream inputStream = IMplusApp.getInstance().getApplicationContext().getResources().openRawResource(R.raw.countryphonecodes);
			InputStreamReader inputreader=new InputStreamReader(inputStream);
			buffreader=new BufferedReader(inputreader);
			// Tracks the index of the next entry, because it is incremented once for every entry
			// added, sections included.
			int counter = 0;
			int captionscounter = 0;
			while (true) {
				
				String line = buffreader.readLine();
				if(line == null)break;
				String [] values = line.split(":");
				
				try{
					if(values.length == 4){ // country line; any other line names a caption string resource
						char letter = values[0].charAt(0);
						if(!alphabet.contains(letter) && captionscounter==2){
							alphabet.add(letter);
							list.add( new CountryDescriptor((letter+"")) );//add "section" for each new letter
							counter++;
						}
							
						// Fields are name, ISO code, second ISO code and phone code; a name like
						// "NAME" is shown as "Name" with the code prefixed by "+".
						list.add(new CountryDescriptor(("+"+values[3]),WordUtils.capitalize(values[0].toLowerCase(Locale.getDefault())),values[1],values[2]));
						if (StringUtils.equals(countryISO, values[1]) || StringUtils.equals(countryISO, values[2])) {
							// counter equals this entry's index here: after two captions and a
							// new-letter section, the first country sits at index 3.
							if(selectedPosition==0)selectedPosition = counter;
							Logger.d("Determined iso code from sim matched at"+line);
						}
					}else {
						captionscounter++;
						list.add(new CountryDescriptor(IMplusApp.getInstance().getResources().getString(res.getField(values[0]).getInt(null))));
					}
					counter++;
				}catch(Exception e) {
					Logger.d("Can't add country: " + line);
				}
			}
			
		}catch(IOException e){
			Logger.e("Failed to load file", e);
		}finally{
			if(buffreader != null){
				try{
					buffreader.close();
				}catch(IOException e){
					Logger.e("Failed to close file", e);
				}
			}
		}
		if(selectedPosition==0)selectedPosition = 1;
		return list;
	}
	
	public int getPosition(){
		return selectedPosition;
	}
	
	public void setSelected(int position) {
		selectedPosition = position;
	}

	/**
	 * Selects the first entry matching either ISO code; the selection stays the same when nothing
	 * matches.
	 */
	public void setSelected(String countryCode) {
		for(int i=0; i<list.size(); i++){
			if ((StringUtils.equals(countryCode, list.get(i).getISOCountryCode()) ||
			        StringUtils.equals(countryCode, list.get(i).getISOCountryCode2()))){
				selectedPosition = i;
				break;
			}
		}
	}

	/**
	 * Callers use this to tell country entries apart from caption and section entries; an index
	 * outside the list throws.
	 */
	public boolean isPositionSelectable(int currentPosition) {
		return list.get(currentPosition).isCountry();
	}

}
