/*
 * A LinearLayout that, on each measure pass outside the editor preview, compares the screen height
 * minus the visible frame's top with the height it is offered, and tells an optional listener
 * whether the soft keyboard seems shown. The context must be an Activity; a failed cast or lookup
 * is logged and measuring goes on.
 */
package de.evrizo.im.newvisual.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

public class LinearLayoutFixed extends LinearLayout {
	/**
	 * Reused by every measure pass and emptied before each fill.
	 */
	private final Rect rect = new Rect();
	private ISoftKeyboardListener listener;

	public LinearLayoutFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; null stops the reports.
	 */
	public void setListener(ISoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		if (!isInEditMode()) {
			try {
				int currentHeight = MeasureSpec.getSize(hMeasureSpec);
				Activity activity = (Activity) getContext();
				if (activity != null) {
					rect.setEmpty();
					activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					int statusBarHeight = rect.top;
					int screenHeight = getScreenHeight(activity);

					// For example, screen 1920, status bar 72 and offered 1000 give 848, so shown
					// is reported.
					int heightDiff = screenHeight - statusBarHeight - currentHeight;
					if (listener != null) {
						// a height loss of more than 128 px is taken as the soft keyboard being shown
						listener.onSoftKeyboardShown(heightDiff > 128);
					}
				}
			} catch (Exception e) {
				Logger.w("Error in LinearLayoutFixed.onMeasure()", e);
			}
			// Outside the try, so a failed keyboard check still measures the layout.
			super.onMeasure(wMeasureSpec, hMeasureSpec);
		} else {
			super.onMeasure(wMeasureSpec, hMeasureSpec);
		}
	}

	@SuppressLint("NewApi")
	private int getScreenHeight(Activity activity) {
		int screenHeight;
		// Newer platforms use Display.getSize; older ones fall back to getHeight.
		if (Utils.isHoneyCombMR2()) {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			screenHeight = size.y;
		} else {
			screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		}

		return screenHeight;
	}

	public interface ISoftKeyboardListener {
		void onSoftKeyboardShown(boolean isShowing);
	}
}
