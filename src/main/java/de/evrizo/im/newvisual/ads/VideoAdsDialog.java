/*
 * Dialog form of the video-ads screen. It inflates the same layout as VideoAdsActivity and sends
 * both button clicks to VideoAdsActivity.processClick, passing the activity it was built with,
 * then dismisses itself. Click logging and side effects therefore live in one place shared with
 * the activity.
 */
package de.evrizo.im.newvisual.ads;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.evrizo.im.newvisual.iap.BuyItemsDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

public class VideoAdsDialog extends BuyItemsDialog {
	
	private Activity currentActivity;
		
	public VideoAdsDialog(Activity context) {
		super(context, "Video ads dialog");
		currentActivity = context;
		View holder = ThemeUtils.getInflater(context).inflate(R.layout.ver6_video_ads_activity, null);
		setContentView(holder);
		
		mLogTextView = (TextView) findViewById(R.id.log);

		findViewById(R.id.watch_video_ads).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickHandler(v);
				dismiss();
			}
		});
		
		findViewById(R.id.buy_no_ads_package).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				onClickHandler(v);
				dismiss();
			}
		});
	
	}
	
	private void onClickHandler(View v){
		VideoAdsActivity.processClick(v, currentActivity);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
	}
}
