package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.widget.TextView;

/**
 * Base activity for buying items; BuyItemsDialog is its dialog form.
 */
public abstract class BuyItemsActivity extends Activity
{
	/** The text view for log. */
	protected TextView mLogTextView;
}
