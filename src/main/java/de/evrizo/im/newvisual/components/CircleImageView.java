package de.evrizo.im.newvisual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its image to a rounded rectangle. A radius of half the view's size draws
 * the avatar as a circle; 0 (rounded avatars off) draws it square.
 */
public class CircleImageView extends ImageView {

	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private float cornerRadius;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cornerRadius <= 0) {
			super.onDraw(canvas);
			return;
		}
		int saved = canvas.save();
		clip.reset();
		bounds.set(0, 0, getWidth(), getHeight());
		clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
