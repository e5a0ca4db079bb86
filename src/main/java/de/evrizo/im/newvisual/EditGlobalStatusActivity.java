/*
 * Shows a form for writing a status message and saving it, either as a dialog fragment on tablet
 * layouts or inside a full-screen activity otherwise. show() picks the path, and both paths pass
 * the same extras bundle to EditGlobalStatusFragment. The fragment reads "globalstatusid",
 * "globalstatus" and "globalstatuspsm" to prefill the text box and to decide which buttons to
 * wire. On save, it checks the text against stored statuses and its length, packs the same keys
 * into a new bundle for MainActivity.saveGlobalStatus, and then closes its dialog or host
 * activity.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.sicher.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Modify Status dialog window activity
 */

public class EditGlobalStatusActivity extends BaseFragmentActivity {

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.change_status_activity);
		// Without intent extras the activity closes at once instead of showing an empty form.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			EditGlobalStatusFragment fragment = new EditGlobalStatusFragment(extras);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.changeStatusFragment, fragment);
			ft.commit();
		} else {
			finish();
		}
	}
	
	/**
	 * A null activity makes this a no-op. On tablets any exception thrown while showing the dialog
	 * is logged and swallowed, so the caller never sees it.
	 */
	public static void show(final FragmentActivity activity, Bundle extras) {
		if (activity != null) {
			FlurryManager.logAction("new-status", activity.getClass().getSimpleName());
			if (IMplusApp.isTabletUI()) {
				EditGlobalStatusFragment fragm = new EditGlobalStatusFragment(extras);
				fragm.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				try {
					fragm.show(activity.getSupportFragmentManager(), "change_status_dialog");
				} catch (final Throwable t) {
					Logger.d("EditGlobalStatusActivity->show() activity: " + activity);
					Logger.e("EditGlobalStatusActivity->show() error", t);
				}
			} else {
				Intent in = new Intent(activity.getApplicationContext(), EditGlobalStatusActivity.class);
				in.putExtras(extras);
				activity.startActivity(in);
			}
		}
	}

	/**
	 * Modify Status dialog fragment
	 */
	@SuppressLint("ValidFragment")
	public static class EditGlobalStatusFragment extends BaseDialogFragment {
		
		public EditGlobalStatusFragment() {
			super();
		}
		
		/**
		 * The bundle is only kept in a field, so the form's prefilled values depend on this
		 * constructor having been used.
		 */
		@SuppressLint("ValidFragment")
		public EditGlobalStatusFragment(Bundle extras) {
			super();
			this.extras = extras;
		}

		private EditText psmBox = null;

		/**
		 * Holds the stored status id when editing, or -1 when the extras carry no id; it is passed
		 * on unchanged in the save bundle.
		 */
		private long id = 0;
		
		private Bundle extras = null;
		
		private static final String STATISTIC_SOURCE_ID = "EditGlobalStatus"; 

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.changestatus, container, false);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// -1 marks "no status given"; it stays -1 when no extras were passed.
			byte st = -1;
			String psm = "";
			if (extras != null) {
				if (extras.containsKey("globalstatusid")) {
					id = extras.getLong("globalstatusid");
					TextView panelLabel = (TextView)findViewById(this, R.id.modify_psm_panel_label);
					if (panelLabel != null) {
						panelLabel.setText(getResources().getString(R.string.edit));
					}
				} else {
					id = -1;
				}
				st = extras.getByte("globalstatus");
				psm = extras.getString("globalstatuspsm");
			}

			// With a status supplied, both Save (made visible here) and Save-and-use are wired;
			// otherwise only Save-and-use gets a listener.
			if (st != -1) {
				final Button save_btn = (Button)findViewById(this, R.id.save_status_btn);
				save_btn.setVisibility(View.VISIBLE);
				save_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryManager.logAction("save-custom-status", STATISTIC_SOURCE_ID);
						confirmSaveStatus(false);
					}
				});

				final Button saveanduse_btn = (Button)findViewById(this, R.id.saveanduse_status_btn);
				saveanduse_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryManager.logAction("save-use-custom-status", STATISTIC_SOURCE_ID);
						confirmSaveStatus(true);
					}
				});
			} else {
				final Button set_status_btn = (Button)findViewById(this, R.id.saveanduse_status_btn);
				set_status_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryManager.logAction("save-use-custom-status", STATISTIC_SOURCE_ID);
						confirmSaveStatus(true);
					}
				});
			}

			psmBox = (EditText)findViewById(this, R.id.psm);
			psmBox.setMaxLines(3);

			// Covers both a null and an empty message, replacing it with the default text
			// formatted with the platform name.
			if (StringUtils.isEmpty(psm)) {
				psm = getString(R.string.beep_default_psm, IMplusApp.isPlaybookBuild ? PLAY_BOOK : ANDROID);
			}
			psmBox.setText(psm);
			// Puts the caret after the last character so typing continues the text.
			psmBox.setSelection(psm.length());

			statuses = (Spinner)findViewById(this, R.id.statuses);
			adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stdStatuses);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			statuses.setAdapter(adapter);

			// The selection later decides the saved status byte, e.g. st 2 maps to index 1
			// ("away"), which getStatusFromString turns back into 2.
			if (st != -1) {
				statuses.setSelection(getIndexByStatus(st));
			} else {
				statuses.setSelection(getIndexByStatus(IMplusApp.getTransport().getGlobalStatus()));
			}
			// Spinner and label are hidden, but confirmSaveStatus still reads the spinner's
			// current selection.
			findViewById(this, R.id.statuses).setVisibility(View.GONE);
			findViewById(this, R.id.status_label).setVisibility(View.GONE);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Paired with onPause so the soft keyboard follows the fragment's visible lifetime.
			KeyboardManager.showKeyboardForView(getActivity(), psmBox);
		}

		@Override
		public void onPause() {
			super.onPause();
			KeyboardManager.hideKeyboardForView(getActivity(), psmBox);
		}

		private Spinner statuses;

		private static final String ANDROID = "Android";
		private static final String PLAY_BOOK = "PlayBook";
		/**
		 * Built once, when the class is initialised, from application resources; the order online,
		 * away, dnd must match both getStatusFromString and getIndexByStatus.
		 */
		private static final String[] stdStatuses = {
		IMplusApp.getInstance().getResources().getString(R.string.st_online),
		IMplusApp.getInstance().getResources().getString(R.string.st_away),
		IMplusApp.getInstance().getResources().getString(R.string.st_dnd)
		};

		/**
		 * Scans every status returned from the database and returns true on the first exact,
		 * case-sensitive text match.
		 */
		private boolean checkTitle(String title) {
			StatusManager sm = StatusManager.getInstance();
			ArrayList<StoredStatus> statuslist = sm.getStatusesFromDB();
			for (int i = 0; i < statuslist.size(); i++) {
				if (StringUtils.equals(statuslist.get(i).getText(), title)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The checks run in a fixed order: duplicate text, then empty, then over 130 characters,
		 * and each failure shows a toast and saves nothing. The duplicate check exempts an edit
		 * whose text is unchanged: editing a stored "At lunch" and saving "At lunch" passes, while
		 * a new entry with that text is rejected.
		 */
		private void confirmSaveStatus(boolean setStatus) {
			String sel = adapter.getItem(statuses.getSelectedItemPosition());
			byte st = getStatusFromString(sel);
			String psm = psmBox.getText().toString();
			Toast shownToast = null;
			if (checkTitle(psm) && !(this.extras != null && this.extras.containsKey("globalstatusid")
					&& StringUtils.equals(this.extras.getString("globalstatuspsm"), psm))) {
				Informer.showNormalToast(getActivity(), shownToast, getString(R.string._no_status_repeat), Toast.LENGTH_SHORT,
					Gravity.BOTTOM, 0, 40);
			} else {
				if (psm.length() <= 0) {
					Informer.showNormalToast(getActivity(), shownToast, getString(R.string._status_msg_cantbe_empty), Toast.LENGTH_SHORT,
						Gravity.BOTTOM, 0, 40);
				} else if (psm.length() > 130) {
					Informer.showNormalToast(getActivity(), shownToast, getString(R.string._no_longer_130), Toast.LENGTH_SHORT,
						Gravity.BOTTOM, 0, 40);
				} else {
					// Uses the same keys the form was opened with, so the receiver can tell an
					// edit (stored id) from a new status (-1).
					Bundle extras = new Bundle();
					extras.putLong("globalstatusid", id);
					extras.putByte("globalstatus", st);
					extras.putString("globalstatuspsm", psm);
					if (setStatus) {
						FlurryManager.logAction("select-psm", STATISTIC_SOURCE_ID);
						// The flag is only added for save-and-use; a plain save leaves the key
						// absent.
						extras.putBoolean("globalstatus.set", setStatus);
					}
					// Without a MainActivity instance nothing is saved, but the window below still
					// closes.
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().saveGlobalStatus(extras);
					}
					// On tablets only a fragment shown as a dialog is dismissed; otherwise the
					// host activity is finished.
					if (IMplusApp.isTabletUI()) {
						if (getShowsDialog()) {
							dismiss();
						}
					} else {
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
					// After save-and-use, the custom statuses screen is closed as well, with the
					// keyboard hidden first.
					CustomStatusesActivity customStatusesActivity = CustomStatusesActivity.getInstance();
					if (setStatus && customStatusesActivity != null) {
						KeyboardManager.hideKeyboardForActivity(getActivity());
						customStatusesActivity.finish();
					}
				}
			}
		}

		/**
		 * Maps online, away and dnd to 1, 2 and 3; any other text gives -1.
		 */
		private byte getStatusFromString(String s) {
			if (s.equals(stdStatuses[0])) {
				return 1;
			} else if (s.equals(stdStatuses[1])) {
				return 2;
			} else if (s.equals(stdStatuses[2])) {
				return 3;
			} else {
				return -1;
			}
		}

		/**
		 * Inverse of getStatusFromString: 2 gives 1 and 3 gives 2, while every other value,
		 * including 1 and -1, falls back to index 0 (online).
		 */
		private int getIndexByStatus(byte st) {
			int ix = 0;
			switch (st) {
			case 2:
				ix = 1;
				break;
			case 3:
				ix = 2;
				break;
			}
			return ix;
		}

		private ArrayAdapter<String> adapter;
	}
}
