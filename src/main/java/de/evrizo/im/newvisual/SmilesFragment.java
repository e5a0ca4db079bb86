/*
 * Shows a grid of smiley images for one transport key and, when one is tapped, inserts its text
 * into the chat message box. It then either cancels the hosting dialog or finishes the hosting
 * activity, returning the selected tab tag. The key, default key and tab tag come from the
 * four-argument constructor or from arguments or saved state. They are written back in
 * onSaveInstanceState. The inner adapter reads the shared smiles list and size field directly, and
 * touches are fed to a gesture detector whose callbacks all return false.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressLint("ValidFragment")
public class SmilesFragment extends SafeFragment implements AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {
	
	// key to save character extra variable
	private static final String TRANSPORT_KEY = "tr";
	private static final String SMILES_TAB_SELECTED_KEY = "selectedSmileTabTag";
	
	// current selected transport key (from IMTransport)
	private char key;
	
	// default transport key writer, used for All
	private char defaultKey;
	
	// list of the smiles items
	private List<SmileyItem> smiles = Collections.synchronizedList(new ArrayList<SmileyItem>());
	
	// smile grid adapter
	private SmileyAdapter adapter;
	
	// smile width and height
	private int size = getSmilesWidth();
	
	// gesture detector for touches on the smile panel
	private GestureDetector gestureDetector;
	
	// tag of the selected smiles tab
	private String tag;
	
	// Smiles dialog 
	private SafeDialog mDialog;
	
	/**
	 * Used when the platform recreates the fragment; key, smiles and adapter are then filled only
	 * by onCreate, and only if the bundle holds the transport key.
	 */
	public SmilesFragment() {
		// do nothing
	}
	
	@SuppressLint("ValidFragment")
	public SmilesFragment(char key, String tag, Context context, SafeDialog dialog) {
		super();
		this.key = key;
		// Replaces the empty list created at field initialisation; defaultKey is not set here and
		// stays 0 unless a bundle supplies it.
		this.smiles = SmileysManager.getSmileyItemsByTransport(key);
		this.tag = tag;
		this.adapter = new SmileyAdapter(key, context);
		this.mDialog = dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments: arguments are read only when nothing was saved, and the
		// two bundles are never merged.
		Bundle bundle = savedInstanceState;
		if (savedInstanceState == null) {
			bundle = getArguments();
		}
		if (bundle != null) {
			if (bundle.containsKey(TRANSPORT_KEY)) {
				// get current transport
				key = bundle.getChar(TRANSPORT_KEY);
				// The adapter is rebuilt because it captures the transport key at construction.
				adapter = new SmileyAdapter(key, getActivity());
				smiles = SmileysManager.getSmileyItemsByTransport(key);
			}
			if (bundle.containsKey(DEFAULT_TRANSPORT_FOR_SMILES)) {
				defaultKey = bundle.getChar(DEFAULT_TRANSPORT_FOR_SMILES);
			}
			if (bundle.containsKey(SMILES_TAB_SELECTED_KEY)) {
				tag = bundle.getString(SMILES_TAB_SELECTED_KEY);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Until this runs the detector is null, and onTouch returns false for every event.
		gestureDetector = new GestureDetector(this);
		View view = getView();
		if (view != null) {
			View smileLayout = view.findViewById(R.id.smileLayout);
			if (smileLayout != null) {
				smileLayout.setOnTouchListener(this);
			}
			view.setOnTouchListener(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// store current transport
		if (outState != null) {
			outState.putChar(TRANSPORT_KEY, key);
			// 0 means no default transport, so nothing is stored and a restore leaves defaultKey
			// at 0.
			if (defaultKey != 0) {
				outState.putChar(DEFAULT_TRANSPORT_FOR_SMILES, defaultKey);
			}
			outState.putString(SMILES_TAB_SELECTED_KEY, tag);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ver4_smiles_dialog, container, false);
		GridView smileGrid = (GridView) rootView.findViewById(R.id.smileGrid);
		// size is computed once at field initialisation from getSmilesWidth; for example a smiley
		// size of 24 at density 1.5 gives 36 px, and the adapter uses the same value for every
		// cell.
		smileGrid.setColumnWidth(size);
		smileGrid.setSelector(R.drawable.white_round_back);
		smileGrid.setAdapter(adapter);
		smileGrid.setOnItemClickListener(this);
		if (!IMplusApp.isTabletUI()) {
			rootView.setMinimumHeight(IMplusApp.SCREEN_HEIGHT);
		} else {
			// On tablets the height is 80% of the shorter screen side, for example 1280x800 gives
			// 640.
			int mainSize = Math.min(IMplusApp.SCREEN_HEIGHT, IMplusApp.SCREEN_WIDTH);
			int viewHeight = (int) (mainSize * 0.8);// 80%
			rootView.setMinimumHeight(viewHeight);
			rootView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
		}
		return rootView;
	}
	
	private class SmileyAdapter extends BaseAdapter {
		
		private Context context;
		private char trID;
		
		public SmileyAdapter(char key, Context context) {
			this.trID = key;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call builds a new view and loads a scaled bitmap
			// again.
			ImageView i = new ImageView(context);
			int smileyResId = smiles.get(position).getResid();
			i.setImageBitmap(SmileysManager.loadAndScaleSmileyBitmapByResId(smileyResId));
			i.setLayoutParams(new AbsListView.LayoutParams(size, size));
			i.setScaleType(ImageView.ScaleType.CENTER);
			// The tag pairs the adapter's transport key with the item at this position.
			i.setTag(new SmileExtendedItem(trID, smiles.get(position)));
			return i;
		}
		
		@Override
		public final int getCount() {
			return smiles.size();
		}
		
		@Override
		public final Object getItem(int position) {
			return smiles.get(position);
		}
		
		@Override
		public final long getItemId(int position) {
			// Item ids are just positions.
			return position;
		}
	}
	
	/**
	 * Get the smiles width
	 * @return width
	 */
	private int getSmilesWidth() {
		return (int) (IMplusApp.getSmilesSize() * IMplusApp.RESDENSITY);
	}
	
	/*
	 * Overridden gesture detector onFling method
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Every gesture callback returns false, so onTouch reports touches as unhandled.
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Bundle key for the transport used when the All tab is shown; read in onCreate, written in
	 * onSaveInstanceState.
	 */
	private static final String DEFAULT_TRANSPORT_FOR_SMILES = "default_transport_for_smiles";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SmileyItem si = smiles.get(position);
		Map<String, String> params = new HashMap<String, String>();
		char trKey = key;
		// special case when we click smiley for ALL and need to convert it to current smiley for transport
		if (key == '$') {
			List<SmileyItem> allSmileys = SmileysManager.getSmileyItemsByTransport(defaultKey);
			String currentSmileName = si.getName();
			for (SmileyItem smileyItem : allSmileys) {
				if (StringUtils.equals(smileyItem.getName(), currentSmileName)) {
					si = smileyItem;
					trKey = defaultKey;
					break;
				}
			}
		}
		params.put("smileKey", si.getName());
		// Analytics records the tab's key, not the possibly converted trKey.
		params.put(TRANSPORT_KEY, String.valueOf(key));
		FlurryManager.logEvent("insert-smile", params);
		// Surrounding spaces separate the smiley text from adjacent message text.
		String smileyText = " " + SmileysManager.getString(trKey, si) + " ";
		ChatFragment.getInstance().insertTextIntoMessageBox(smileyText);
		// With no dialog the fragment sits in its own activity, which returns the tab tag as its
		// result so the caller can reopen the same tab.
		if (mDialog == null && getActivity() != null && !getActivity().isFinishing()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SMILES_TAB_SELECTED_KEY, tag);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
		if (mDialog != null) {
			UIUtils.safeDialogCancel(mDialog);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if (gestureDetector != null && event != null) {
			try {
				// Any Throwable from the detector is logged and the touch is reported as
				// unhandled.
				result = gestureDetector.onTouchEvent(event);
			} catch (Throwable e) {
				Logger.w("SmilesFragment gestureDetector.onTouch() error, ignoring it: " + e);
			}
		}
		return result;
	}
	
}
