package de.evrizo.im.newvisual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list (its first AbsListView child). A touch along the right edge jumps the list to the
 * section at that height, as the list adapter's SectionIndexer tells, and shows the section's name
 * in the middle while the finger is down. With no indexer or no sections the touch goes to the list.
 */
public class FastScrollView extends FrameLayout {

	public interface SectionIndexer {

		public Object[] getSections();

		/** The list position where the section starts; negative if unknown. */
		public int getPositionForSection(int section);

		public int getSectionForPosition(int position);
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF back = new RectF();
	private final float density;
	private String currentSection;

	public FastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(32 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		backPaint.setColor(0xA0000000);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && onEdge(ev) && jumpTo(ev.getY());
	}

	/** Reached by a touch that began on the edge, or that no child took. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return onEdge(ev) && jumpTo(ev.getY());
		case MotionEvent.ACTION_MOVE:
			return jumpTo(ev.getY());
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			currentSection = null;
			invalidate();
		}
		return true;
	}

	private boolean onEdge(MotionEvent ev) {
		return ev.getX() > getWidth() - 32 * density;
	}

	private boolean jumpTo(float y) {
		AbsListView list = null;
		for (int i = 0; i < getChildCount() && list == null; i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView) {
				list = (AbsListView) child;
			}
		}
		ListAdapter adapter = list != null ? list.getAdapter() : null;
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return false;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		if (sections == null || sections.length == 0) {
			return false;
		}
		int section = Math.max(0, Math.min(sections.length - 1, (int) (y * sections.length / getHeight())));
		int position = indexer.getPositionForSection(section);
		if (position >= 0) {
			list.setSelection(position);
		}
		currentSection = String.valueOf(sections[section]);
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (currentSection != null) {
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			float half = Math.max(textPaint.measureText(currentSection) / 2, 24 * density) + 12 * density;
			back.set(cx - half, cy - 32 * density, cx + half, cy + 32 * density);
			canvas.drawRoundRect(back, 8 * density, 8 * density, backPaint);
			canvas.drawText(currentSection, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
