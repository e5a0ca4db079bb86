/*
 * Shows a grid of rage-face smileys for one transport and inserts the tapped face's text into the
 * chat message box. The list comes from SmileysManager, keyed by the transport char. That char is
 * set by the three-argument constructor or restored in onCreate from saved state or arguments
 * under "tr". The adapter reads the same list for counts, items and cells. A click logs an event,
 * inserts the text, then closes the host: the dialog if one was given, otherwise the activity,
 * which returns the tab tag.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint is silenced because the class keeps a constructor with parameters. A fragment recreated by
 * the system goes through the no-argument one and must rebuild its state in onCreate.
 */
@SuppressLint("ValidFragment")
public class RageFacesFragment extends SafeFragment implements AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Grid positions index straight into this list in both onItemClick and the adapter, so it must
	 * stay the list the grid was bound to.
	 */
	private List<SmileyItem> smileys;
	private GestureDetector gestureDetector;
	private RageFaceAdapter adapter;
	/**
	 * Null when hosted by an activity, and also after a system recreation, since the no-argument
	 * constructor never sets it.
	 */
	private SafeDialog mDialog;
	
	/**
	 * Transport char that selects the smiley set; it is saved and restored under "tr".
	 */
	private char key;
	private String tag;
	
	/**
	 * Computed once at class load, e.g. a density of 2.0 gives a 240-pixel column.
	 */
	private static final int WIDTH = (int) (120 * IMplusApp.RESDENSITY);
	private static final int GRID_HORIZONTAL_SPACING = 5;
	private static final int GRID_VERTICAL_SPACING = 5;
	
	public RageFacesFragment()
	{
	    // Starts empty and without an adapter; onCreate fills both only when its bundle carries
	    // "tr".
	    smileys = Collections.synchronizedList(new ArrayList<SmileyItem>());
	}

	/**
	 * Constructor
	 * @param transport
	 * @param selectedSmileTabTag
	 * @param dialog
	 */
	public RageFacesFragment(char transport, String selectedSmileTabTag, SafeDialog dialog)
	{
	    this.key = transport;
	    this.smileys = SmileysManager.getSmileyItemsByTransport(transport);
	    this.tag = selectedSmileTabTag;
	    adapter = new RageFaceAdapter();
	    
	    mDialog = dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence, and the fragment arguments are used only on a fresh start.
		if(savedInstanceState == null){
			savedInstanceState = getArguments();
		}
		
		if(savedInstanceState != null)
		{
		    if(savedInstanceState.containsKey("tr"))
		    {
			key = savedInstanceState.getChar("tr");
			adapter = new RageFaceAdapter();
			// Reloaded from the restored transport so positions match what the new adapter shows.
			smileys = SmileysManager.getSmileyItemsByTransport(key);
		    }
			
		    if(savedInstanceState.containsKey("selectedSmileTabTag"))
		    {
			tag = savedInstanceState.getString("selectedSmileTabTag");
		    }
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    // Until this runs, onTouch sees a null detector and returns false.
	    gestureDetector = new GestureDetector(this);
	    
	    View v = getView();
	    if (v != null)
	    {
		View smileLayout = v.findViewById(R.id.smileLayout);
		if (smileLayout != null) smileLayout.setOnTouchListener(this);
		v.setOnTouchListener(this);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if(outState != null){
		// Keys must match those read back in onCreate.
		outState.putChar("tr", key);
		outState.putString("selectedSmileTabTag", tag);
	    }
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View smilesLayout = inflater.inflate(R.layout.ver6_rage_faces_layout, container, false);
		
		// Both spacings are 5 converted from DIP to pixels for the grid.
		int lSpacing = Utils.getValueInDIP(GRID_HORIZONTAL_SPACING);
    	int pSpacing = Utils.getValueInDIP(GRID_VERTICAL_SPACING);
    	GridView smileGrid = (GridView) smilesLayout.findViewById(R.id.smileGrid);
    	smileGrid.setColumnWidth(WIDTH);
    	smileGrid.setHorizontalSpacing(lSpacing);
    	smileGrid.setVerticalSpacing(pSpacing);
    	smileGrid.setAdapter(adapter);
    	smileGrid.setOnItemClickListener(this);
        if (IMplusApp.isTabletUI()) {
	        int smileScrollHeight;
			// On tablets the height is 80 percent of the shorter screen side, e.g. 0.8 × 800 = 640
			// on a 1280x800 screen.
			smileScrollHeight = (int) (Math.min(IMplusApp.SCREEN_HEIGHT, IMplusApp.SCREEN_WIDTH) * 0.8);
	        smilesLayout.setMinimumHeight(smileScrollHeight);
	        smilesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, smileScrollHeight));
	    } else {
	        // On phones the layout is at least the full screen height.
	        smilesLayout.setMinimumHeight(IMplusApp.SCREEN_HEIGHT);
	    }
		return smilesLayout;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is used directly as a list index, matching getItemId.
		SmileyItem si = smileys.get(position);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("rageName", si.getName());
		params.put("rageValue", si.getValue());
		FlurryManager.logEvent("insert-rage-face", params);
		
		// Padding with spaces keeps the inserted code apart from the text around it.
		String textToInsert = " " + SmileysManager.getString(key, si) + " ";
		ChatFragment.getInstance().insertTextIntoMessageBox(textToInsert);
		
        // When hosted by an activity, that activity finishes and returns the tab tag so the caller
        // can reopen the same smiley tab. When hosted by a dialog, only the dialog is cancelled.
        if(mDialog == null && getActivity() != null && !getActivity().isFinishing())
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedSmileTabTag", tag);
            getActivity().setResult(Activity.RESULT_OK,returnIntent);
            getActivity().finish();
        }
        // A dialog host is cancelled instead of finishing its activity.
        if(mDialog != null) UIUtils.safeDialogCancel(mDialog);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean b = false;
		// Touches arrive before onActivityCreated, or with a null event, are ignored.
		if (gestureDetector != null && event != null) {
			try {
				b = gestureDetector.onTouchEvent(event);
			} catch (Throwable e) {
				Logger.w("RageFacesFragment gestureDetector.onTouch() error, ignoring it: " + e);
			}
		}
		
		return b;
	}

	private class RageFaceAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    RageFaceViewHolder holder;
		    // A recycled view is reused only if it already carries a holder; otherwise a fresh
		    // item is inflated and tagged.
		    if (convertView == null || convertView.getTag() == null) {
		    	convertView = ThemeUtils.getInflater(IMplusApp.getInstance()).inflate(R.layout.ver6_rage_face_grid_item, null);
		    	holder = new RageFaceViewHolder();
		    	holder.imageView = (ImageView) convertView.findViewById(R.id.item_icon);
		    	holder.textView = (TextView) convertView.findViewById(R.id.item_text);
		    	convertView.setTag(holder);
		    } else {
		    	holder = (RageFaceViewHolder) convertView.getTag();
		    }
		    
			SmileyItem item = smileys.get(position);
			// The bitmap is loaded and scaled each time a cell is bound; nothing is cached here.
			Bitmap bitmap = SmileysManager.loadAndScaleSmileyBitmapByResId(item.getResid());
			
			holder.imageView.setImageBitmap(bitmap);
			holder.textView.setText(item.getName());
			return convertView;
		}
		
		@Override
		public final int getCount() { return smileys.size(); }
		
		@Override
		public final Object getItem(int position) { return smileys.get(position); }
		
		@Override
		public final long getItemId(int position) { return position; }
	}
	
	private static class RageFaceViewHolder {
		ImageView imageView;
		TextView textView;
	}

}
