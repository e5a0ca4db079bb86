package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.evrizo.im.util.ThemeUtils;

/**
 * One product's details on phones: shows IAPShopItemFragment for the PurchaseItem passed under
 * IAPShopActivity.KEY_PRODUCT.
 */
public class IAPShopItemActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);

		// after a rotation the fragment manager restores the fragment
		if (savedInstanceState == null)
		{
			IAPShopItemFragment fragment = new IAPShopItemFragment();
			Bundle args = new Bundle();
			args.putParcelable(IAPShopItemFragment.KEY_PRODUCT, getIntent().getParcelableExtra(IAPShopActivity.KEY_PRODUCT));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
