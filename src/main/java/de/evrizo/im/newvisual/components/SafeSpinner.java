package de.evrizo.im.newvisual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import de.evrizo.im.util.Logger;

/**
 * A Spinner whose onDetachedFromWindow() is public, so that fragments can call it in onPause to
 * close an open drop-down before their window goes away. Exceptions there are logged and swallowed.
 */
public class SafeSpinner extends Spinner {

	public SafeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			Logger.e("SafeSpinner onDetachedFromWindow exception", e);
		}
	}
}
