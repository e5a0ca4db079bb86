/*
 * Wizard screen where the user picks a self-destruct lifetime for messages from a spinner; the
 * choice is stored as the TTL setting before the wizard jumps to its end screen. The spinner shows
 * labels from one string array, while a parallel values array supplies the number that is saved,
 * matched by the selected position. Both arrays are loaded in onViewCreated and read later by the
 * Next click handler, so they must have the same length and order.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.evrizo.im.newvisual.components.SafeSpinner;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class WizardStep8MessageLifeTimeFragment extends WizardBaseFragment {
	
	ArrayAdapter<String> adapter;
	SafeSpinner lifeTimes;
	
	private String[] stdMessageLifeTimes;
	private String[] stdMessageLifeTimesValues;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beep_ver1_beep_wizard_self_destruct, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The spinner position indexes the values array, not the label array;
				// Long.parseLong throws NumberFormatException if that entry is not a plain
				// integer.
				String selected = stdMessageLifeTimesValues[lifeTimes.getSelectedItemPosition()];
				long messageLifeTime = Long.parseLong(selected);
				SettingsManager.setTTL(messageLifeTime);
				
				callback.goToEndScreen();
			}
		});
		
		lifeTimes = (SafeSpinner) view.findViewById(R.id.message_life_list);
		stdMessageLifeTimes = getResources().getStringArray(R.array.self_destruct_timer_strings);
		stdMessageLifeTimesValues = getResources().getStringArray(R.array.self_destruct_timer_values);
		
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stdMessageLifeTimes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lifeTimes.setAdapter(adapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		lifeTimes.onDetachedFromWindow();
	}
	
}
