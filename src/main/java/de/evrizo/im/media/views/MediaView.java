/*
 * Builds a message preview for one piece of media. createView inflates a layout chosen by locale
 * and passes it to setMediaViewFields, which sizes the thumbnail, adds a click that opens the
 * media URL, and shows either a loading spinner or a title depending on the data's state. The
 * size, the rotate animation and the inflater are static, so every view shares one Animation
 * instance.
 */
package de.evrizo.im.media.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class MediaView {
	/**
	 * Sizes are scaled by density once, when the class loads; at RESDENSITY 2.0 the thumbnail is
	 * 240 by 180 pixels.
	 */
	private static final int WIDTH = (int) (120 * IMplusApp.RESDENSITY);
	private static final int HEIGHT = (int) (90 * IMplusApp.RESDENSITY);
	private static final Animation mAnimation = AnimationUtils.loadAnimation(
			IMplusApp.getInstance(), R.anim.ver4_rotate_icon);
	private static final LayoutInflater inflater = ThemeUtils
			.getInflater(IMplusApp.getInstance());
	private MediaData mData;

	public MediaView(MediaData data) {
		mData = data;
	}

	public View createView() {
		View mediaview;
		// The language code is compared without regard to case; only "ar" selects the Arabic
		// layout.
		if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(),
				"ar")) {
			// message_media_preview_arabic
			mediaview = inflater.inflate(
					R.layout.ver6_message_media_preview_arabic, null);
		} else {
			// message_media_preview
			mediaview = inflater.inflate(R.layout.ver6_message_media_preview,
					null);
		}
		mediaview.setTag(mData.getUrl());
		setMediaViewFields(mediaview, mData);
		return mediaview;
	}

	/**
	 * Static and given the view, so it can refill a view built earlier. Nothing is set when the
	 * layout has no message_media_preview image.
	 */
	public static void setMediaViewFields(View mediaview, final MediaData data) {
		Bitmap bitmap = data.getBitmap();
		ImageView preview = (ImageView) mediaview
				.findViewById(R.id.message_media_preview);
		if (preview != null) {
			preview.getLayoutParams().width = WIDTH;
			preview.getLayoutParams().height = HEIGHT;
			preview.setImageBitmap(bitmap);
			preview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// A null or empty URL makes the click do nothing.
					if (StringUtils.isNotEmpty(data.getUrl())) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(data.getUrl()));
						IMplusApp.getActiveActivity().startActivity(intent);
					}
				}
			});
			ImageView animview = (ImageView) mediaview
					.findViewById(R.id.media_anim_icon);
			// While loading, the spinner shows and the title goes to media_text_view. On failure
			// the spinner is hidden and the same text view is used. Otherwise media_text_view is
			// hidden and the title goes to message_media_title_view.
			if (data.isLoading()) {
				setLoadingAnimation(animview);
				TextView title = (TextView) mediaview
						.findViewById(R.id.media_text_view);
				title.setText(data.getTitle());
			} else {
				stopLoadingAnimation(animview);
				if (data.isFailed()) {
					TextView title = (TextView) mediaview
							.findViewById(R.id.media_text_view);
					title.setText(data.getTitle());
				} else {
					mediaview.findViewById(R.id.media_text_view).setVisibility(
							View.GONE);
					TextView title = (TextView) mediaview
							.findViewById(R.id.message_media_title_view);
					title.setText(data.getTitle());
				}
			}
		}
	}

	private static void stopLoadingAnimation(ImageView im) {
		if (im != null) {
			im.clearAnimation();
			im.setVisibility(View.GONE);
		}
	}

	private static void setLoadingAnimation(ImageView im) {
		if (im != null) {
			im.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.connecting);
			// The animation is attached here but started later through IMplusApp.mHandler. If
			// stopLoadingAnimation clears it before the posted task runs, getAnimation returns
			// null and nothing starts.
			im.setAnimation(mAnimation);
			class StartAnimation implements Runnable {
				public void run() {
					Animation anim = im.getAnimation();
					if (anim != null) {
						anim.start();
					}
				}
			}
			StartAnimation t = new StartAnimation();
			IMplusApp.mHandler.post(t);
		}
	}
}
