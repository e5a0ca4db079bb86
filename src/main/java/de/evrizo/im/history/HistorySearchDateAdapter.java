/*
 * Adapter that shows history search results, one row per HistoryDate, with the date in one
 * TextView and a localized "phrase found N time(s)" line in the other. getView reuses a recycled
 * row only when its tag is a DateView holder. Otherwise it inflates a new row and attaches a
 * holder to it.
 */
package de.evrizo.im.history;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import java.util.List;

public class HistorySearchDateAdapter extends ArrayAdapter<HistoryDate> {

	private LayoutInflater inflater;
	private static final int HIGH_LIGHT_COLOR = 0xFFFF7F00;
	
	public HistorySearchDateAdapter(Context context, int textViewResourceId,
			List<HistoryDate> objects) {
		super(context, textViewResourceId, objects);
		inflater = ThemeUtils.getInflater(context);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// For a position past getCount, a recycled row is hidden and returned; if there is no row
		// to recycle, the empty layout is inflated below.
		if(position < getCount()){
			final HistoryDate historyDate = getItem(position);
			DateView dateName;
			if(convertView != null && convertView.getTag()  instanceof DateView){
				dateName = (DateView)convertView.getTag();
			}else{
				vi = inflater.inflate(R.layout.ver6_history_date_item, null);
				dateName = new DateView();
				dateName.dateName = (TextView)vi.findViewById(R.id.chat_date_name);
				dateName.foundedCount = (TextView)vi.findViewById(R.id.chat_date_count);
				vi.setTag(dateName);
			}
			// A count above 1 picks the plural resource, while 0 and 1 pick the singular one; the
			// phrase and the count fill its format arguments.
			SpannableString spannable = new SpannableString(
					getContext().getString(
							historyDate.getCount() > 1 ? R.string.phrase_found_in_history_times 
							: R.string.phrase_found_in_history_time, 
							historyDate.getPhrase(), 
							historyDate.getCount()));
			
			// Colors and bolds characters 0 up to the phrase length, for example 0..5 for "hello",
			// which covers the phrase only if the format string puts it first.
			spannable.setSpan(new ForegroundColorSpan(HIGH_LIGHT_COLOR), 0, historyDate.getPhrase().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			 
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0,
					historyDate.getPhrase().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dateName.dateName.setText(historyDate.getDateString());
			dateName.foundedCount.setText(spannable);
			vi.setClickable(false);
		}else if(convertView != null){
			convertView.setVisibility(View.GONE);
		}
		if(vi == null){
			vi = inflater.inflate(R.layout.empty, null);
		}
		return vi;
	}
	
	
	
	/**
	 * View holder stored as the row tag, so recycled rows skip findViewById.
	 */
	private static class DateView {
		private 	TextView dateName;
		private 	TextView foundedCount;
	}
}
