package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.widget.TextView;

import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;

/**
 * Base dialog for buying items, styled with the current theme's dialog style.
 */
public abstract class BuyItemsDialog extends SafeDialog
{
	//============================================================================================
	// Fields.
	//============================================================================================

	/** The text view for log. */
	protected TextView mLogTextView;

	//============================================================================================
	// Constructors.
	//============================================================================================

	public BuyItemsDialog(Activity activity, String title)
	{
		// The dialog style is read from ThemeUtils once, at construction, so a theme change only
		// affects dialogs built after it.
		super(activity, ThemeUtils.getDialogStyle(), title);
	}
}
