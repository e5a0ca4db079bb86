/*
 * Static UI helpers for the chat screens, the preference screens and general view handling. The
 * chat helpers check the app context, the adapter and the position, then collect messages from a
 * ChatMessageAdapter into a StringBuilder using addChatMessageToBuffer (with sender and time) or
 * addMessageTextToBuffer (text only). The result is either returned or passed to copyToClipboard.
 * The dialog factories build dialogs without showing them and write user choices through
 * SettingsManager. State shared across calls is the OOM toast counter and one date formatter.
 */
package de.evrizo.im.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.MasterPasswordPreferenceDialog;
import de.evrizo.im.newvisual.ProxyPreferenceDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.sicher.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Suppresses warnings for the deprecated calls used below: the text-only ClipboardManager,
 * Display.getHeight and getWidth, setBackgroundDrawable, showDialog and removeDialog.
 */
@SuppressWarnings("deprecation")
public class UIUtils 
{    
    /**
     * Number of OOM advice toasts shown so far. Once it is above zero,
     * showOutOfMemoryAdviceIfNeeded returns early, so later calls are skipped while this class
     * stays loaded.
     */
    private static volatile int oomAdviceShowCount = 0;
    /**
     * Pattern with a two-digit day, a two-digit month and a four-digit year, separated by slashes,
     * in the default locale and time zone. Used only to test whether a message belongs to today.
     */
    private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Copies the bare text of the message at position, plus the messages after it up to but not
	 * including the next one that shows its own time. Example: if item 5 needs a time, copying
	 * position 3 of items 3..6 yields the texts of 3 and 4. The context is only checked for null
	 * here and is not used further.
	 */
	public static void copyMessageFromChatToClipboard(int position, ChatMessageAdapter messageAdapter, Activity activity)
	{
		Context context = null;
		if (IMplusApp.getInstance() != null)
			context = IMplusApp.getInstance().getApplicationContext();

		// With no app instance or no adapter, the method returns without copying anything.
		if(context == null || messageAdapter == null)
			return;
		// An out-of-range position is ignored, so getItem is only called with a valid index.
		if(position < 0 || position >= messageAdapter.getCount())
			return;

		final Message m = messageAdapter.getItem(position);

		if(m == null){
			Logger.w("Trying to copy to clipboard NULL msg, pos: "+position);
			return;
		}

		// add text of the message to the string Builder
		final StringBuilder b = new StringBuilder();
		addMessageTextToBuffer(b, m);

		if (position < messageAdapter.getCount() - 1) {
			for (int pos = position + 1; pos < messageAdapter.getCount(); pos++) {
				Message mnext = messageAdapter.getItem(pos);
				// A message that shows its own time starts a new visual group, so the collection
				// stops there.
				if (mnext.isNeedShowTime()) {
					break;
				}
				addMessageTextToBuffer(b, mnext);
			}
		}

		copyToClipboard(b.toString(), activity);
	}
	
	/**
	 * Uses the text-only clipboard API. A null activity or a null message copies nothing. Any
	 * exception is logged together with the text and is not rethrown.
	 */
	public static void copyToClipboard(final CharSequence message, final Activity activity)
	{
		if(activity == null)
			return;
	    try {
	        final ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
	        if(clipboardManager != null && message != null)
	            clipboardManager.setText(message);
	    } catch (final Exception e) {
	        Logger.e("Can't copy text to clipboard: " + message);
	    }		
	}

	/**
	 * Uses the same grouping rule as copyMessageFromChatToClipboard, but each line carries the
	 * sender, the time and a says-marker. Invalid input returns an empty string rather than null,
	 * so callers can append the result directly.
	 */
	public static String quoteMessageFromChat(int position, ChatMessageAdapter messageAdapter)
	{
		Context context = null;
		if (IMplusApp.getInstance() != null)
			context = IMplusApp.getInstance().getApplicationContext();

		if(context == null || messageAdapter == null)
			return "";
		if(position < 0 || position >= messageAdapter.getCount())
			return "";

		final Message m = messageAdapter.getItem(position);

		if(m == null){
			Logger.w("Trying to copy NULL msg, pos: "+position);
			return "";
		}

		// add text of the message to the string Builder
		final StringBuilder b = new StringBuilder();
		// The context is needed here to resolve the localized strings for the sender and the
		// says-marker.
		addChatMessageToBuffer(b, m, context);

		if (position < messageAdapter.getCount() - 1) {
			for (int pos = position + 1; pos < messageAdapter.getCount(); pos++) {
				Message mnext = messageAdapter.getItem(pos);
				if (mnext.isNeedShowTime()) {
					break;
				}
				addChatMessageToBuffer(b, mnext, context);
			}
		}

		return b.toString();
	}

	/**
	 * Copies the run of consecutive messages that share the same type, name and login as the
	 * message at position. Example: for items A,A,B,A,A with position 1, the backward pass adds
	 * item 0 and the forward pass adds item 1, then stops at B. With position 3, the backward pass
	 * stops at B at once, and items 3 and 4 are copied.
	 */
	public static void copyBlockFromChatToClipboard(int position, ChatMessageAdapter messageAdapter, Activity activity)
	{
		Context context = null;
		if (IMplusApp.getInstance() != null)
			context = IMplusApp.getInstance().getApplicationContext();

		if(context == null || messageAdapter == null)
			return;
		if(position < 0 || position >= messageAdapter.getCount())
			return;
		final Message msg = messageAdapter.getItem(position);
		if(msg == null){
			Logger.w("Trying to copy to clipboard block from NULL msg, pos: "+position);
			return;
		}

		// real message in block
		final byte type = msg.getType();
		final String author = msg.getName();
		final String login = msg.getLogin();

		final StringBuilder msgBuff = new StringBuilder();
		// A scratch buffer for one formatted line, cleared on each backward step.
		final StringBuilder singleMsg = new StringBuilder(0); 
		Message m;
		// Walks backward from the item just before position and stops at the first message from a
		// different author.
		for(int i = position - 1; i >= 0; i--){
			m = messageAdapter.getItem(i);			
			if(!isSameMsgAuthor(type, author, login, m))
				break;			
			singleMsg.setLength(0);
			addChatMessageToBuffer(singleMsg, m, context);
			// Each earlier line is inserted at the front, so the final text stays in chronological
			// order even though it is built backward.
			msgBuff.insert(0, singleMsg);
		}

		//now process this message and the ones after it
		for(int i = position; i < messageAdapter.getCount(); i++){
			m = messageAdapter.getItem(i);			
			if(!isSameMsgAuthor(type, author, login, m))
				break;
			addChatMessageToBuffer(msgBuff, m, context);
		}
		copyToClipboard(msgBuff.toString(), activity);
		return;
	}

	/**
	 * Copies every item except date-only separator rows, each formatted with sender and time.
	 * There is no position check, and an empty adapter puts an empty string on the clipboard.
	 */
	public static void copyAllChatToClipboard(ChatMessageAdapter messageAdapter, Activity activity)
	{
		Context context = null;
		if (IMplusApp.getInstance() != null)
			context = IMplusApp.getInstance().getApplicationContext();

		if(context == null || messageAdapter == null)
			return;

		final StringBuilder b = new StringBuilder();	
		Message m;
		for(int i = 0; i < messageAdapter.getCount(); i++){
			m = messageAdapter.getItem(i);
			if (m.isDateOnlyMessage())
			    continue;
			addChatMessageToBuffer(b, m, context);
		}

		copyToClipboard(b.toString(), activity);
	}

	private static String getYMDDate(final Date date){
		// Formats with the shared sdfcompare instance, which gives the same string for any two
		// times on the same local day.
		return sdfcompare.format(date);
	}

	/**
	 * Appends one line in the form "[sender date time says]: text" followed by CRLF. The date is
	 * added only when the message's day string differs from today's string from sdfcompare. This
	 * is a plain string match, so both sides must use the same pattern for the date to be hidden.
	 * Example: an outgoing message from today gives "[", the localized "you", a space, the time, a
	 * space, the localized you-say text, "]: " and the text.
	 */
	private static void addChatMessageToBuffer(StringBuilder buffer, Message msg, Context context){
		 // For a message that is neither incoming nor outgoing, getSender returns an empty string,
		 // so the line starts with "[ ".
		 buffer.append('[').append( getSender(msg , context));
		 if (!msg.getYMDDate().equals(getYMDDate(new Date())))
			 buffer.append(' ').append(msg.getYMDDate());
		 buffer.append(' ')	
		 	   .append(msg.getStringDate())
		 	   .append(' ')
		 	   .append( context.getString(msg.getType() == Message.OUTGOING ? R.string.you_say : R.string.he_says))	 	   
		 	   .append("]: ")
		 	   .append(msg.getText())
		 	   .append("\r\n");
	}

	/**
	 * Text-only variant without sender, date or marker, with CRLF line ends to match
	 * addChatMessageToBuffer.
	 */
	private static void addMessageTextToBuffer(StringBuilder buffer, Message msg){
		 buffer.append(msg.getText())
		 	   .append("\r\n");		
	}

	private static String getSender(Message m, final Context context){
		// Incoming messages show the contact's name, and outgoing messages show the localized
		// "you". Any other type gets an empty sender.
		return m.isIncoming() ? m.getName() : (m.isOutgoing() ? context.getString(R.string.you_l) : "");
	}

	/**
	 * @param type message type
	 * @param author message author name
	 * @param login message author login
	 * @param m message
	 * @return true if parameters are equals to messages parameters
	 */
	private static boolean isSameMsgAuthor(byte type, String author, String login, Message m){
		// StringUtils.equals treats two nulls as equal, so messages that both lack a name or a
		// login still count as the same author.
		return m.getType() == type && StringUtils.equals(m.getName(), author) && StringUtils.equals(m.getLogin(), login);		
	}

	/**
	 * Ignores a null dialog and swallows any Throwable from cancel, errors included, so callers
	 * never fail while closing a dialog.
	 */
	public static void safeDialogCancel(DialogInterface dialog){
		if(dialog != null)
			try{
				dialog.cancel();
			}
			catch(Throwable t){}
	}

	/**
	 * Bind dp's value into px using system density from res.
	 * @param v view
	 * @param height 
	 */
	public static void setViewHeight(final View v, int height){
		ViewGroup.LayoutParams p = v.getLayoutParams();
		// The value is multiplied by the app density and truncated toward zero. Example: 48 at
		// density 1.5 gives 72 px. Both v and its layout params must be non-null.
		p.height = (int)(height * IMplusApp.RESDENSITY);
		v.setLayoutParams(p);
	}

	/**
	 * Set top margin of the view
	 * @param v view
	 * @param top desired margin
	 */
	public static void setTopMarginToView(final View v, int top)
	{
		if (v != null) {
			// The cast requires the view's parent to supply MarginLayoutParams. The value is
			// applied as raw pixels, with no density scaling, unlike setViewHeight.
			final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			mlp.topMargin = top;
			v.setLayoutParams(mlp);	
		}
	}
	
	public static void showView(final Activity activity, int viewid)
	{
		// The activity must be non-null. A view that is not found is silently ignored.
		View v = activity.findViewById(viewid);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public static void hideView(final Activity activity, int viewid)
	{
		View v = activity.findViewById(viewid);
		// GONE also removes the view from layout, so neighbouring views take up its space.
		if (v != null)
			v.setVisibility(View.GONE);
	}
	
	/**
	 * Same null and Throwable handling as safeDialogCancel. Dismiss closes the dialog without
	 * firing its cancel listener.
	 */
	public static void safeDialogDismiss(DialogInterface dialog){
		if(dialog != null)
			try{
				dialog.dismiss();
			}
			catch(Throwable t){}
	}
	
	public static void showOutOfMemoryAdviceIfNeeded(String text)
	{
	    if(oomAdviceShowCount > 0) {
	        Logger.d("OutOfMemory advice was already shown, skipping");
	        return;
	    } else {
	        oomAdviceShowCount++;
	    }
	    Logger.d("Showing OOM advice, oomAdviceShowCount: " + oomAdviceShowCount + ", text: " + text);
	    // Uses the application instance as the toast context, so no activity is needed.
	    Toast toast = Toast.makeText(IMplusApp.getInstance(), text, Toast.LENGTH_LONG);
	    toast.show();
	}
	
	@TargetApi(11)
	public static LinearLayout getMenuItemActionViewAPI11(final MenuItem menuItem)
    {
        // A null menu item gives null. A null action view also gives null. Any action view that is
        // not a LinearLayout throws ClassCastException.
        return menuItem == null ? null : (LinearLayout) menuItem.getActionView();
    }
	
	/**
	 * Enlarges the touch area of delegate by sizeInDp on every side and installs the result on
	 * parent. A view holds only one TouchDelegate, so a later call on the same parent replaces the
	 * earlier one.
	 */
	public static void touchDelegate(final View delegate, final View parent, final int sizeInDp)
	{
        if (parent == null || delegate == null) {
            return;
        }
        parent.post(new Runnable() 
        {
            public void run() 
            {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                final Rect delegateArea = new Rect();
              
                // getHitRect returns coordinates in the delegate's direct parent, so parent should
                // be that direct parent for the enlarged area to line up.
                delegate.getHitRect(delegateArea);
                Resources res = delegate.getContext().getResources();
                // Converts dp to pixels with the display density and truncates. Example: 10 dp at
                // density 2.0 gives 20 px.
                int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, res.getDisplayMetrics());
                
                // A negative inset grows the rectangle outward. Example: a 40x40 px hit rectangle
                // with 20 px becomes 80x80 px.
                delegateArea.inset(-sizeInPixels, -sizeInPixels);
                final TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                // Give the delegate to an ancestor of the delegate view
                // so that touch events closer to as well as on the delegate view will be 
                // forwarded to the delegate view. 
                parent.setTouchDelegate(expandedArea);
            }
        });
	}
    
    /**
     * Creates AlertDialog that tells user about changes that occur after setting new UI style. By pressing exit button
     * the application is closed
     * @param activity - activity that launched dialog
     * @param source - source string passed to the exit reason
     * @return created dialog
     */
    public static AlertDialog createEnforcementUIConfirmationDialog(final Activity activity, final String source)
    {
        // The dialog cannot be cancelled, so the Exit button is its only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(activity.getResources().getString(R.string.enforcement_ui_apply_notification))
        .setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                // The current activity is finished first, then the app exits with the caller's
                // source appended to the exit reason.
                activity.finish();
                ExitApplicationProcessor.getInstance().exit("Preferences->createEnforcementUIConfirmationDialog->" + source);
            }
        });

        return builder.create();
    }
	
    /**
     * Creates AlertDialog for selecting enforced UI style(visual theme)
     * @param activity on UI thread to create dialog in
     */
    public static AlertDialog createEnforcementDialog(final Activity activity)
    {
        // get user's choice if exists
        int currentUIStyle = SettingsManager.getIntProperty("enforced_ui_style", 0);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getResources().getString(R.string.enforcement_ui_title));

        // Preselects the stored style index, which defaults to 0. The stored value must be a valid
        // index into the style array.
        builder.setSingleChoiceItems(activity.getResources().getStringArray(R.array.enforcement_ui_values), currentUIStyle,
        new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int item)
            {
                // get user's choice if exists
                int oldValue = SettingsManager.getIntProperty("enforced_ui_style", 0);
                // The setting is read again at click time. Only a different choice is stored and
                // triggers the activity's managed dialog 30. Picking the current choice just
                // closes this dialog.
                if(item != oldValue)
                {
                    SettingsManager.setIntProperty("enforced_ui_style", item);
                    activity.showDialog(30);
                }

                // Runs for every click, so a single tap both records the choice and closes the
                // picker.
                safeDialogCancel(dialog);
            }
        });

        return builder.create();
    }
    
    /**
     * Creates master password dialog for Preferences
     * @param activity Activity that called preference dialog
     * @param preference preference associated with dialog
     * @return dialog to be shown
     */
    public static AlertDialog createMasterPasswordDialog(final Activity activity, final Preference preference)
    {
        // Syncs the checkbox and the stored flag with whether a password was actually set when the
        // dialog closes.
        MasterPasswordPreferenceDialog masterPasswordPreferenceDialog = new MasterPasswordPreferenceDialog(activity);
        masterPasswordPreferenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialogInterface)
            {
                // The cast holds because this listener is only attached to the
                // MasterPasswordPreferenceDialog built above.
                MasterPasswordPreferenceDialog passwordDialog = (MasterPasswordPreferenceDialog) dialogInterface;
                // The click has already ticked and stored the preference, so a dialog closed
                // without a password change unticks it and stores false again.
                if(passwordDialog.getPasswordChanged())
                {
                    if(preference instanceof CheckBoxPreference)
                    {
                        ((CheckBoxPreference) preference).setChecked(true);
                    }
                    SettingsManager.setBooleanProperty("use_master_password", true);
                    // Records the current time as the last password check, so a check is not asked
                    // for again right after setting the password.
                    SettingsManager.setLongProperty("pass_check_last_time", System.currentTimeMillis());
                    FlurryManager.logAction("master-password-set", "createMasterPasswordPrefs");
                } else
                {
                    if(preference instanceof CheckBoxPreference)
                    {
                        ((CheckBoxPreference) preference).setChecked(false);
                    }
                    SettingsManager.setBooleanProperty("use_master_password", false);
                }
            }
        });

        return masterPasswordPreferenceDialog;
    }
    
    /**
     * Creates proxy dialog for Preferences
     * @param activity Activity that called preference dialog
     * @param preference preference associated with dialog
     * @return dialog to be shown
     */
    public static AlertDialog createProxyDialog(final Activity activity, final Preference preference)
    {
        // Unlike the master password dialog, closing without changes leaves the checkbox and the
        // proxy_enable setting untouched.
        ProxyPreferenceDialog proxyPreferenceDialog = new ProxyPreferenceDialog(activity);

        proxyPreferenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialogInterface)
            {
                ProxyPreferenceDialog proxyDlg = (ProxyPreferenceDialog)dialogInterface;

                // Here the preference must be a CheckBoxPreference, because the cast below has no
                // instanceof guard.
                if(proxyDlg.isHasChanges())
                {
                    ((CheckBoxPreference)preference).setChecked(true);
                    SettingsManager.setBooleanProperty("proxy_enable", true);
                    FlurryManager.logAction("proxy-set", "setProxyPrefs");
                }
            }
        });

        return proxyPreferenceDialog;
    }
    
    /**
     * Sets division line between list items
     * @param listView listView to apply delimiter
     */
    public static void tuneListViewDividers(ListView listView)
    {
        if(listView != null)
        {
            // When compact mode is not disabled, items get the themed contact delimiter at 2 px.
            // Otherwise the divider is removed and its height is set to 0.
            if(!SettingsManager.isCompactModeDisabled())
            {
                listView.setDivider(ThemeUtils.getDelimiterForContacts());
                listView.setDividerHeight(2);
            } else
            {
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        }
    }
    
    /**
     * Hides the promo button when it exists and stackSize is positive. Failures are logged and not
     * rethrown.
     */
    public static void processOTRPromoTipView(final Button tipsPromo, final int stackSize, final String postExitTipEvent)
    {
        if (tipsPromo != null && stackSize > 0)
        {
            try
            {
                tipsPromo.setVisibility(View.GONE);
            } catch (Exception ex)
            {
                Logger.e("Error while processing OTRPromoTipView", ex); 
            }
        }
    }
    
    /**
     * Creates alert dialog that contain information that GCM is not supported
     * on this device
     * @param activity context goes here
     * @return created dialog to be displayed 
     */
    public static Dialog createGCMNotSupportedAlert(Activity activity)
    {
        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A plain message dialog whose single OK button dismisses it.
        builder.setMessage(activity.getResources().getString(R.string.gcm_not_supported));
        // OK button
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int item)
            {
                safeDialogDismiss(dialog);
            }
        });
        // creating dialog
        return builder.create();
    }
    
    public static Dialog createOTROfferAlert(final Activity activity)
    {
        // create dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // bind text
        builder.setMessage(activity.getResources().getString(R.string.otr_offer_dialog_message));
        // Opens the purchase screen for the OTR product, passing two event labels. AlertDialog
        // buttons close the dialog by themselves, so no explicit dismiss is needed.
        builder.setPositiveButton(activity.getResources().getString(R.string.otr_learn_more_button_text),  new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                IAPShopActivity.showBuyItemScreen(activity, ProductsCode.OTR, "iap-shown-otr-screen", "preferences-on-disable-save-history");
            }
        });
        // "Cancel" button
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int item)
            {
                safeDialogDismiss(dialog);
            }
        });
        // creating dialog
        return builder.create();
    }
    
    public static Dialog createOTREnableDescAlert(final Activity activity)
    {
        // create dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // bind text
        builder.setMessage(activity.getResources().getString(R.string.enable_otr_within_contact_info));
        // "OK" button
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int which) {
                safeDialogDismiss(dialog);
            }
        });
        // negative button
        builder.setNegativeButton(activity.getResources().getString(R.string.show_contact_info_bnt_text), new DialogInterface.OnClickListener()
        {            
            public void onClick(final DialogInterface dialog, final int item) 
            {
                // The contact key comes from SettingsManager.showDialogExtras. Nothing happens if
                // the extras are missing, the key is empty, or no contact list entry matches it.
                String cleKey = "";
                if (SettingsManager.showDialogExtras != null)
                    cleKey = SettingsManager.showDialogExtras.getString("cleKeyToShowOTREnableInfo");
                if (!StringUtils.isEmpty(cleKey) && IMplusApp.getContactList().getElement(cleKey) != null)
                    IMplusActivity.showContactInfo(activity, IMplusApp.getContactList().getElement(cleKey));
            }
        });
        // creating dialog
        return builder.create();
    }
    
    public static void removeDefaultDialog(final Activity activity)
    {
        // DEFAULT_DIALOG_ID is removed only while the shared IMplusApp dialog is showing. Any
        // failure is logged so the caller carries on.
        if (IMplusApp.dialog != null && activity != null) {
            try {
                if (IMplusApp.dialog.isShowing()) {
                    Logger.i("Try removeDialog from Activity");
                    // removeDialog also drops the activity's managed instance, so the next
                    // showDialog for this id builds a new dialog.
                    activity.removeDialog(IMplusActivity.DEFAULT_DIALOG_ID);
                }
            } catch (Exception ex) {
                Logger.e(activity.getClass().getSimpleName() + ".onSaveInstanceState() try cancel dialog.", ex);
            }
        }
    }
    
    /**
     * Combine layout for dialog.
     * @param textresid resource id of text.
     * @param status status type.
     * @param services name of service.
     * @return layout object. 
     */
    public static LinearLayout getInformDialogForUserLayout(final Activity caller, int textresid, final String status, final String services, final String property, final SafeDialog dialog)
    {
        // The text resource is formatted with status and services as its first and second
        // arguments.
        String dialogText = caller.getString(textresid, status, services);
        // restore layout from XML resource
        LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(caller).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
        // set text
        TextView dialogTextView = (TextView)dialogLayout.findViewById(R.id.alerttext);
        dialogTextView.setText(dialogText);
        // set button
        Button button1 = (Button)dialogLayout.findViewById(R.id.button1);
        button1.setText(R.string.yes);
        // The first button, labelled yes, only cancels the passed dialog.
        button1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                safeDialogCancel(dialog);
            }
        });
        // remove 2nd button
        View button2 = dialogLayout.findViewById(R.id.button2);
        // The layout must contain alerttext, button1, button2 and button3, or the lookups here and
        // below return null.
        button2.setVisibility(View.GONE);
        // set third button
        Button button3 = (Button)dialogLayout.findViewById(R.id.button3);
        button3.setText(R.string.dont_show);
        // "Don't show" stores true under the given property key before cancelling, so callers can
        // check that key to suppress this dialog later.
        button3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SettingsManager.setBooleanProperty(property, true);
                safeDialogCancel(dialog);
            }
        });
        
        return dialogLayout;
    }
    
    public static String getFragmentTag(int position) {
        // Builds the tag FragmentPagerAdapter gives its pages. Example: position 2 gives
        // "android:switcher:", then the numeric pager id, then ":2".
        return "android:switcher:" + R.id.pager + ":" + position;
    }
    
    @SuppressLint("NewApi")
    public static int getScreenHeigth(Context context) {
        // On newer API levels the size comes from Display.getSize. Older levels fall back to the
        // deprecated getHeight. Both return pixels.
        if (Utils.isHoneyCombMR2()) {
            Point size = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            return size.y;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }
    
    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {
        // Same version split as getScreenHeigth, returning the x size instead.
        if (Utils.isHoneyCombMR2()) {
            Point size = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            return size.x;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }
    
    @SuppressLint("NewApi")
    public static void setBackground(View convertView, Drawable drawable) {
        // setBackground exists only from Jelly Bean on. Older versions use setBackgroundDrawable,
        // which has the same effect.
        if (Utils.isJellyBean()) {
            convertView.setBackground(drawable);
        } else {
            convertView.setBackgroundDrawable(drawable);
        }
    }
}
