/*
 * Lets the user pick, create, edit and delete text templates for one chat dialog, and hands the
 * picked text back to the chat. show() opens TemplatesFragment as a dialog on tablets; on phones
 * it starts this activity, which hosts the same fragment. Before dialog id 12 is shown, create and
 * edit requests write a title, the text and an edit flag into the shared
 * SettingsManager.showDialogExtras bundle, and makeEditTemplateDialog reads that bundle back, so
 * it must be filled first. Clicking a template records its text with a trailing space and closes
 * the fragment; onStop then passes that text to the chat.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Main class for Templates related operations. In tablet environment works for Tab/ Fragment by Fragment and for Dialog
 * as a Fragment in a Dialog.
 */
public class TemplatesActivity extends BaseFragmentActivity {

	/**
	 * Keys into SettingsManager.showDialogExtras for the text to prefill, whether an existing
	 * template is being replaced, and the dialog title; makeEditTemplateDialog reads them back.
	 */
	private static final String EDIT_STRING = "EDIT_STRING";
	private static final String BOOLEAN_STRING = "BOOLEAN_STRING";
	private static final String TITLE_STRING = "TITLE_STRING";

	/**
	 * Source label logged with the create-template action from the options menu.
	 */
	private static final String STATISTIC_SOURCE_ID = "TemplatesActivity";

	/**
	 * Set only in onCreate when the intent has extras; onCreateDialog and clickHandler call into
	 * it and rely on that path having run.
	 */
	private TemplatesFragment fragment;

	/**
	 * Entry method for Templates management.
	 * @param activity the activity to show the templates from
	 * @param dialogKey key of the chat dialog the templates are used for
	 */
	public static void show(FragmentActivity activity, String dialogKey) {
		// On tablets, the current chat's unsent text is saved into its message buffer under that
		// chat's own dialog key before the templates dialog covers it.
		if (IMplusApp.isTabletUI()) {

			if(MainActivity.getInstance() != null) {
				ChatFragment chatFragment = MainActivity.getInstance().getCurrentChatFragment();
				if(chatFragment != null) {
					DialogContent currentDialog = chatFragment.getDialogContent();
					EditText messageBox = chatFragment.getMessageBox();
					if(currentDialog != null && messageBox != null) {
						chatFragment.getMessageBuffer().put(currentDialog.getDialogKey(), messageBox.getText().toString());
					}
				}
			}

			// Tablet: show the templates as a dialog fragment.
			TemplatesFragment f = new TemplatesFragment(dialogKey);
			// No title bar; theme 0 leaves the theme choice to the style.
			f.setStyle(TemplatesFragment.STYLE_NO_TITLE, 0);
			f.show(activity.getSupportFragmentManager(), "templates_dialog");
		} else {
			// This is for phone - Activity by Activity
			Intent intent = new Intent(activity, TemplatesActivity.class);
			// DIALOG_ID is the key onCreate reads back to build the fragment for this chat.
			intent.putExtra("DIALOG_ID", dialogKey);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.ver4_templates_activity);

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		// Without extras there is no dialog key, so the activity closes instead of showing a list
		// that is bound to no chat.
		if (extras == null) {
			finish();
		} else {
			String dialogKey = extras.getString("DIALOG_ID");
			// This is for phone - Activity by Activity
			fragment = new TemplatesFragment(dialogKey);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.templatesListFragment, fragment);
			ft.commit();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.create_new_template).setIcon(R.drawable.new_template_btn);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_all_templates).setIcon(R.drawable.clear_btn);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			FlurryManager.logAction("create-template", STATISTIC_SOURCE_ID);
			// Should add new
			SettingsManager.showDialogExtras = new Bundle();
			Bundle extras = SettingsManager.showDialogExtras;
			extras.putString(TITLE_STRING, getString(R.string.new_template));
			extras.putString(EDIT_STRING, "");
			extras.putBoolean(BOOLEAN_STRING, false);

			// remove dialog before showing again to be
			// sure it caches fresh extras
			removeDialog(12);
			removeDialog(28);
			if (!isFinishing()) {
				showDialog(12);
			}
			return true;
		// Clearing all templates needs no extras; dialog 28 asks for confirmation before anything
		// is deleted.
		case 1:
			// Should delete all templates
			removeDialog(12);
			removeDialog(28);
			if (!isFinishing()) {
				showDialog(28);
			}
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
		// The hosted fragment builds both known ids; any other id yields null.
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		switch (id) {
		case 12:
			return fragment.makeEditTemplateDialog();
		case 28:
			return fragment.makeDeleteAllTemplatesDialog();
		}
		return null;
	}

	/**
	 * Sends a click on the templates_own_wrapper view into the same add-template flow that the
	 * fragment's add button uses.
	 */
	public void clickHandler(View v) {
		switch (v.getId()) {
		case R.id.templates_own_wrapper:
			fragment.handleAddTemplate();
			break;
		}
	}

	/**
	 * Picks the full item layout, or the compact one when compact mode is on; the adapter's
	 * resource and getView both use it, so inflated rows match.
	 */
	private static int getViewForElement() {
		return SettingsManager.isCompactModeDisabled() ?
			R.layout.ver4_template_item
				: R.layout.ver4_template_item_cm;
	}

	/**
	 * Lists template strings; the private constructor means only this file creates it.
	 */
	static class TemplatesAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		private TemplatesAdapter(Context context) {
			super(context, getViewForElement());
			inflater = ThemeUtils.getInflater(context);
		}

		/**
		 * Reuses convertView when one is given; only the template_item_title text is rebound for
		 * each position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(getViewForElement(), null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.template_item_title);
			title.setText(item);
			return convertView;
		}
	}

	/**
	 * Lint is silenced because a constructor takes arguments; if the framework re-creates the
	 * fragment, the no-argument constructor leaves dialogKey null.
	 */
	@SuppressLint("ValidFragment")
	public static class TemplatesFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		public static final String TEMPLATES_FRAGMENT_TAG = "templates_dialog";
		private static final String STATISTIC_SOURCE_ID = "TemplatesFragment";
		private TemplatesAdapter tAdapter;
		/**
		 * Set when a template is clicked, with a trailing space; onStop hands it to the chat when
		 * it is not empty.
		 */
		private String templateText = null;
		/**
		 * Chat dialog key that onStop sends back in its bundle.
		 */
		private String dialogKey = null;
		/**
		 * Long-click dialog currently on screen; closeDialog cancels it and clears the reference.
		 */
		private AlertDialog d;

		public TemplatesFragment() {
			super();
		}

		public TemplatesFragment(String dialogKey) {
			super();
			this.dialogKey = dialogKey;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			// Only the tablet layout is expected to carry the add and clear-all buttons looked up
			// in onActivityCreated.
			return IMplusApp.isTabletUI() ? inflater.inflate(R.layout.templates_fragment_tablet, container, false)
							: inflater.inflate(R.layout.templates_fragment, container, false);
		}

		private void closeDialog() {
			UIUtils.safeDialogCancel(d);
			d = null;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The null checks let a layout without these buttons pass.
			if(IMplusApp.isTabletUI()) {
				Button btnAdd = (Button) findViewById(this, R.id.addTemplateButton);
				if(btnAdd != null) {
					btnAdd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handleAddTemplate();
						}
					});
				}
				Button btnDeleteAll = (Button) findViewById(this, R.id.clearAllTemplates);
				if(btnDeleteAll != null) {
					btnDeleteAll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// remove dialog before showing again to be sure it caches fresh extras
							if (getActivity() != null) {
								getActivity().removeDialog(12);
								getActivity().removeDialog(28);
							}
							if (getActivity() != null && !getActivity().isFinishing()) {
								// Shows confirmation dialog 28 through the hosting activity's
								// managed dialogs.
								getActivity().showDialog(28);
							}
						}
					});
				}
			}

			ListView listView = (ListView) findViewById(this, R.id.templatesList);
			listView.setOnItemClickListener(this);
			if (!IMplusApp.isTabletUI()) {
				// phones use a context menu, tablets a long-click dialog
				listView.setOnCreateContextMenuListener(this);
				registerForContextMenu(listView);
			} else {
				listView.setOnItemLongClickListener(this);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reloads from the database on every resume, so the list reflects the stored
			// templates.
			updateTemplateList();
		}

		@Override
		public void onStop() {
			// Runs whenever the fragment stops, whether or not a template was picked; without a
			// pick the bundle carries only the dialog key.
			Bundle bundle = new Bundle();
			bundle.putString("DIALOG_ID", dialogKey);
			if(StringUtils.isNotEmpty(templateText)) {
				bundle.putString("TEMPLATE_TEXT", templateText);
			}
			// On a tablet with an open chat and a picked template, the text goes straight into the
			// send field; otherwise the main screen switches to the chat tab and receives the
			// bundle.
			if(MainActivity.getInstance() != null) {
				if(IMplusApp.isTabletUI() && MainActivity.getInstance().getCurrentChatFragment() != null
						&& StringUtils.isNotEmpty(templateText)) {
					// update the current chat fragment - the user clicked on a template
					MainActivity.getInstance().getCurrentChatFragment().updateSendField(templateText);
				} else {
					MainActivity.getInstance().setTab("chat", bundle);
				}
			}
			super.onStop();
		}

		/**
		 * The adapter is created once and refilled; clearing and re-adding keeps the order
		 * returned from the database.
		 */
		private void updateTemplateList() {
			if (tAdapter == null) {
				tAdapter = new TemplatesAdapter(getActivity());
			}
			tAdapter.clear();
			ArrayList<String> templates = TemplateManager.getTemplatesFromDB();
			int length = templates.size();
			for (int i = 0; i < length; i++) {
				tAdapter.add(templates.get(i));
			}

			ListView listView = (ListView) findViewById(this, R.id.templatesList);
			listView.setAdapter(tAdapter);
		}

		/**
		 * Uses the same extras as the activity's menu create action but is logged as coming from
		 * the list; dialog 28 is removed too, so no cached dialog survives.
		 */
		public void handleAddTemplate() {
			FlurryManager.logAction("create-template", "1st-in-list");
			// Should add new
			SettingsManager.showDialogExtras = new Bundle();
			Bundle extras = SettingsManager.showDialogExtras;
			extras.putString(TITLE_STRING, getString(R.string.new_template));
			extras.putString(EDIT_STRING, "");
			extras.putBoolean(BOOLEAN_STRING, false);

			// remove dialog before showing again to be
			// sure it caches fresh extras
			if (getActivity() != null) {
				getActivity().removeDialog(12);
				getActivity().removeDialog(28);
			}
			if (getActivity() != null && !getActivity().isFinishing()) {
				getActivity().showDialog(12);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.edit);
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
		}

		/**
		 * On a tablet long click, a small custom dialog with Edit and Delete buttons opens for the
		 * pressed row; it is kept in d so the buttons can close it.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

			SafeAlertDialog.Builder b = new SafeAlertDialog.Builder(getActivity(), "EditTemplate");
			b.setOnCancelListener(this);
			LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.ver5_context_menu_dialog, null);
			Button buttonEdit = (Button) dialogLayout.findViewById(R.id.button1);
			buttonEdit.setText(R.string.edit);
			buttonEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// remove dialog from the screen
					closeDialog();
					edit(position);
				}
			});
			Button buttonDelete = (Button) dialogLayout.findViewById(R.id.button2);
			buttonDelete.setText(R.string.delete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes while the position still refers to the pressed row, then closes the
					// dialog.
					delete(position);
					closeDialog();
				}
			});

			b.setView(dialogLayout);

			// The dialog is created even if the activity is finishing, but is shown only
			// otherwise.
			d = b.create();
			if (getActivity() != null && !getActivity().isFinishing()) {
				d.show();
			}
			return true;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// Phone context menu: ids 1 and 2 were added in onCreateContextMenu, and the row
			// position comes from the adapter menu info.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info == null) {
				return false;
			}

			switch (item.getItemId()) {
			case 1:
				delete(info.position);
				break;
			case 2:
				edit(info.position);
				break;
			}
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			FlurryManager.logEvent("use-template", "position", String.valueOf(position));
			final String value = tAdapter.getItem(position);
			templateText = value + " ";
			// When shown as a dialog (tablet), the fragment is dismissed; when hosted in
			// TemplatesActivity (phone), the activity finishes. In both cases onStop then forwards
			// templateText.
			if (getShowsDialog()) {
				dismiss();
			} else {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			TemplateManager.storeTemplate(value);
		}

		/**
		 * Fills the extras with the row's current text and an edit flag of true, so OK replaces
		 * that entry instead of adding a new one.
		 */
		private void edit(final int position) {
			FlurryManager.logAction("edit-template", STATISTIC_SOURCE_ID);
			SettingsManager.showDialogExtras = new Bundle();
			Bundle extras = SettingsManager.showDialogExtras;
			extras.putString(TITLE_STRING, getString(R.string.edit_template));
			extras.putString(EDIT_STRING, tAdapter.getItem(position).toString());
			extras.putBoolean(BOOLEAN_STRING, true);

			// remove dialog before showing again to be
			// sure it caches fresh extras
			if (getActivity() != null) {
				getActivity().removeDialog(12);
			}
			if (getActivity() != null && !getActivity().isFinishing()) {
				// Tablets build and show the dialog straight from the fragment; phones go through
				// the activity's managed dialog 12.
				if(IMplusApp.isTabletUI()) {
					Dialog f = makeEditTemplateDialog();
					f.show();
				} else {
					getActivity().showDialog(12);
				}
			}
		}

		/**
		 * Removes the template by its text from storage and from the adapter, so the list updates
		 * without a reload.
		 */
		private void delete(final int position) {
			FlurryManager.logAction("delete-template", STATISTIC_SOURCE_ID);
			TemplateManager.removeTemplate(tAdapter.getItem(position).toString());
			tAdapter.remove(tAdapter.getItem(position).toString());
		}

		/**
		 * Creates a dialog that is used to edit a single template. This dialog is also used in the case of new template creation.
		 * 
		 * @return dialog for editing a template
		 */
		public Dialog makeEditTemplateDialog() {
			// Reads the bundle filled by handleAddTemplate, edit or the activity's menu, which
			// must be set before this runs.
			Bundle extras = SettingsManager.showDialogExtras;
			final String editMessage = extras.getString(EDIT_STRING);
			final boolean editTemplate = extras.getBoolean(BOOLEAN_STRING);

			final EditText newTemplate = new EditText(getActivity());
			String title = extras.getString(TITLE_STRING);
			// The field shows between 3 and 6 lines and capitalises the start of each sentence.
			newTemplate.setMaxLines(6);
			newTemplate.setMinLines(3);
			newTemplate.setText(editMessage);
			newTemplate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setView(newTemplate)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Unchanged text does nothing. Example: editing "Hi" to
									// "Hello" removes "Hi", stores "Hello" and reloads the list; a
									// new template left empty equals its empty start text, so
									// nothing is stored.
									if (!newTemplate.getText().toString().equals(editMessage)) {
										if (editTemplate) {
											TemplateManager.removeTemplate(editMessage);
										}
										TemplateManager.storeTemplate(newTemplate.getText().toString());

										updateTemplateList();
									}
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									UIUtils.safeDialogCancel(dialog);
								}
							}).create();

			// The keyboard opens with the dialog so the text field is ready for typing.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			return dialog;
		}

		/**
		 * Creates a dialog that is used when user wants to delete all his templates.
		 * 
		 * @return dialog for deleting all templates
		 */
		public Dialog makeDeleteAllTemplatesDialog() {
			// Confirms removing every template; OK clears storage and then reloads the list, which
			// is now empty.
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.clear_all_templates_confirm)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									TemplateManager.removeAllTemplates();
									updateTemplateList();
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									UIUtils.safeDialogCancel(dialog);
								}
							}).create();

			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			return dialog;
		}
	};
}
