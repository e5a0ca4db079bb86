/*
 * Detail view for one PurchaseItem: icon, title, two text lines, a buy button and a get-free
 * button. onCreateView binds the views and, if the arguments carry a PurchaseItem under
 * KEY_PRODUCT, fills them at once. A host can also call displayItemDetails later, as
 * IAPShopActivity does in dual-pane mode. That call writes to the bound fields, so onCreateView
 * must have run first.
 */
package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.sicher.R;

public class IAPShopItemFragment extends Fragment
{

	/**
	 * Same string as IAPShopActivity.KEY_PRODUCT.
	 */
	public static final String KEY_PRODUCT = "product";

	private ImageView mItemIcon;
	private TextView mItemTitle;
	private TextView mItemText1;
	private TextView mItemText2;
	private Button mBuyButton;

	private Button mGetFreeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.ver6_iap_shop_item_layout, container, false);

		mItemIcon = (ImageView)view.findViewById(R.id.iapicon);
		mItemTitle = (TextView)view.findViewById(R.id.iaptitle);
		mItemText1 = (TextView)view.findViewById(R.id.iap_item_text1);
		mItemText2 = (TextView)view.findViewById(R.id.iap_item_text2);
		mBuyButton = (Button)view.findViewById(R.id.iap_buy_item);
		mGetFreeButton = (Button)view.findViewById(R.id.iap_get_free);

		Bundle extras = getArguments();
		if (extras != null)
		{
			PurchaseItem item = extras.getParcelable(KEY_PRODUCT);

			if (item != null)
			{
				displayItemDetails(item);
			}
		}

		return view;
	}

	public void displayItemDetails(final PurchaseItem item)
	{
		// make both buttons visible first
		mBuyButton.setVisibility(View.VISIBLE);
		mGetFreeButton.setVisibility(View.VISIBLE);

		// the item holds the default and the black theme's resources; THEME_BEEP takes the default's
		int theme = ThemeUtils.getTheme() == ThemeUtils.THEME_BLACK ? ThemeUtils.THEME_BLACK : ThemeUtils.THEME_DEFAULT;
		// Icon and buy-button background come from the item for the chosen theme, so they follow
		// the current theme.
		mItemIcon.setImageResource(item.getImageResource(theme));
		mItemTitle.setText(item.getTitleResource());
		mItemText1.setText(item.getTextResource1());
		mItemText2.setText(item.getTextResource2());
		mBuyButton.setBackgroundResource(item.getButtonResource(theme));
		mBuyButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});

		// The get-free button always ends up hidden. The buy button stays visible only while the
		// item is not purchased.
		mGetFreeButton.setVisibility(View.GONE);
		if (item.isPurchased())
		{
			// hide both buttons
			mBuyButton.setVisibility(View.GONE);
			mGetFreeButton.setVisibility(View.GONE);
		}

	}
}
