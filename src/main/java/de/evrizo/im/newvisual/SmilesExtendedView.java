/*
 * Draws a floating preview over a smiley grid for the item the user last touched or moved to with
 * a key. It shows the enlarged icon plus a block above it holding the smiley's name and code.
 * Touches and key events on the child GridView pick the item from each cell's tag and place two
 * drawables around that cell. Each draw then finds that cell again among the grid's touchable
 * children and moves the overlay with it. The selection is dropped once the cell leaves the grid
 * vertically.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class SmilesExtendedView extends RelativeLayout implements ViewGroup.OnHierarchyChangeListener, View.OnTouchListener
{
	
	private Drawable mOverlayDrawable, mOverlayDrawable2; // 1)smile back drawable 2)smiley name drawable
	
	/**
	 * Item whose preview is shown; null means nothing is drawn beyond the normal layout.
	 */
	private SmileExtendedItem mSmilesItem;
	
	private RectF mOverlayPos, mOverlayPos2; // 1)smile pos 2)smiley name pos
	
	private GridView mGrid;
	
	private int parentPadding; // parent smilelayout padding to check boundaries
	
	@SuppressWarnings("unused")
	private int mThumbW, mThumbH; // Width and height of the smiley name block
	@SuppressWarnings("unused")
	private int mGridWidth; // width of the grid
	
	private Paint mPaint;
	
	private static final int SMILE_TEXT_SIZE = 14; // dp
	
	public SmilesExtendedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public SmilesExtendedView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public SmilesExtendedView(Context context)
	{
		super(context);
		init(context);
	}
	
	/**
	 * Initialisation
	 * @param context
	 */
	private void init(Context context)
	{
		final Resources rs = IMplusApp.getInstance().getResources();
		
		mOverlayDrawable = rs.getDrawable(R.drawable.smiles_blue_round_back_bottom);
		mOverlayDrawable2 = rs.getDrawable(R.drawable.smiles_blue_round_back_top);
		
		setWillNotDraw(false);
		setOnHierarchyChangeListener(this); // Set the on hierarch change listener
		
		mOverlayPos = new RectF();
		mOverlayPos2 = new RectF();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		final int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SMILE_TEXT_SIZE, rs.getDisplayMetrics());
		mPaint.setTextSize(textSize);
		// Room for two text lines plus a margin, e.g. 14dp at density 2 gives 28px text and a
		// 61px-high name block.
		mThumbH = textSize * 2 + 5;
		mThumbW = 0;
	}
	
	/**
	 * Draw additional smiley name layer we don't know before
	 */
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		// if valid smiley item
		if (mSmilesItem != null)
		{
			// Queues another frame, so while an item is selected the view redraws continuously and
			// the overlay follows the grid as it scrolls.
			super.invalidate();
			// Update XY for dialog and if result if success draw
			if (UpdateSmilesViewXY())
			{
				mOverlayDrawable.draw(canvas);
				mOverlayDrawable2.draw(canvas);
				
				// The descent is subtracted from each baseline so the lower edge of each text line
				// sits about one text size, and then two, below the name block's top.
				final float top = mPaint.descent();
				final RectF pos = mOverlayPos2;
				
				mPaint.setTypeface(Typeface.DEFAULT_BOLD);
				final String groupName = mSmilesItem.getSmileItem().getName();
				final String nametxt = mSmilesItem.getCodeString();
				// First draw smiley name
				canvas.drawText(groupName, (int)(pos.left + pos.right) / 2, (int)(pos.top + mPaint.getTextSize()) - top + 2, mPaint);
				mPaint.setTypeface(Typeface.DEFAULT);
				// Second draw smiley code
				canvas.drawText(nametxt, (int)(pos.left + pos.right) / 2, (int)(pos.top + mPaint.getTextSize() * 2) - top + 2, mPaint);
				// Third draw a smiley icon
				final Bitmap res = SmileysManager.loadAndScaleSmileyBitmapByResId(mSmilesItem.getSmileItem().getResid());
				// Check to avoid null pointer exception
				if (res != null)
				{
					// Centers the bitmap horizontally in the cell rect, and vertically in the part
					// below the 5px it was raised by in onOverlaySizeChanged.
					final int h = res.getHeight();
					final int w = res.getWidth();
					canvas.drawBitmap(res, mOverlayPos.left + (mOverlayPos.width() - w) / 2, mOverlayPos.top + 5 + (mOverlayPos.height() - 5 - h) / 2, mPaint);
				}
				final int w1 = (int)mPaint.measureText(groupName);
				final int w2 = (int)mPaint.measureText(nametxt);
				int w;
				if (w1 > w2)
					w = w1;
				else
					w = w2;
				// Half the wider text line; the next onOverlaySizeChanged widens the name block by
				// this much on each side, so the first frame after start uses 0 and only spans the
				// cell.
				mThumbW = w >> 1;
			}
		}
	}
	
	/**
	 * Set correct x and y positions of the smilename and smile icon
	 * @param top - smiley top position
	 * @param bottom - smiley bottom position
	 * @param left - smiley left position
	 * @param right - smiley right position
	 */
	protected void onOverlaySizeChanged(int top, int bottom, int left, int right)
	{
		// Arguments come in top, bottom, left, right order, all in this layout's coordinates.
		final RectF pos2 = mOverlayPos2;
		// Clamps to the left edge, e.g. left 20 with mThumbW 40 gives 5 instead of -20.
		pos2.left = (left - mThumbW < 0 ? 5 : left - mThumbW);
		// Keeps the right side 5px inside the grid's right edge plus the parent's right padding.
		pos2.right = (mThumbW + right > mGridWidth + parentPadding ? mGridWidth + parentPadding - 5 : mThumbW + right);
		pos2.top = top - mThumbH;
		pos2.bottom = top;
		
		final RectF pos = mOverlayPos;
		pos.left = left;
		pos.right = right;
		// The icon background starts 5px above the cell so it joins the name block, which ends at
		// the cell top.
		pos.top = top - 5;
		pos.bottom = bottom;
		
		mOverlayDrawable2.setBounds((int)pos2.left, (int)pos2.top, (int)pos2.right, (int)pos2.bottom);
		mOverlayDrawable.setBounds((int)pos.left, (int)pos.top, (int)pos.right, (int)pos.bottom);
	}
	
	@Override
	public void onChildViewAdded(View parent, View child)
	{
		// Only a GridView child is wired; other children leave mGrid and parentPadding unchanged.
		if (child instanceof GridView)
		{
			parentPadding = parent.getPaddingRight();
			mGrid = (GridView)child;
			mGrid.setOnTouchListener(this);
			// Show the overlay for the selected smile on key events
			mGrid.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					View t = mGrid.getSelectedView();
					if (t != null)
					{
						mSmilesItem = (SmileExtendedItem)t.getTag();
						// Cell bounds are relative to the grid, so the grid's own offset is added
						// to get this layout's coordinates.
						onOverlaySizeChanged(t.getTop() + v.getTop(), t.getBottom() + v.getTop(), t.getLeft() + v.getLeft(), t.getRight() + v.getLeft());
						invalidate();
					}
					// Returning false leaves key handling, such as moving the selection, to the
					// grid.
					return false;
				}
			});
		}
	}
	
	@Override
	public void onChildViewRemoved(View parent, View child)
	{
		// Clears the grid for any child removal, not only the GridView.
		mGrid = null;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		drawSmileView(v, event);
		// Not consuming the event lets the grid still scroll and report item clicks.
		return false;
	}
	
	private boolean UpdateSmilesViewXY()
	{
		// Finds the selected item by identity of its tag, which is the SmileExtendedItem each cell
		// carries.
		ArrayList<View> items = mGrid.getTouchables();
		for (int i = 0; i < items.size(); i++)
		{
			View item = items.get(i);
			if (item.getTag() == mSmilesItem)
				if (item.getTop() < 0 || item.getBottom() > mGrid.getHeight())
				{
					// A cell even partly above or below the grid ends the preview and stops this
					// frame's overlay drawing.
					mSmilesItem = null;
					return false;
				}
				else
				{
					mGridWidth = mGrid.getRight();
					onOverlaySizeChanged(item.getTop() + mGrid.getTop(), item.getBottom() + mGrid.getTop(), item.getLeft() + mGrid.getLeft(), item.getRight() + mGrid.getLeft());
				}
		}
		// Also returns true when no touchable cell carries the selected item, so the last bounds
		// are drawn again.
		return true;
	}
	
	private void drawSmileView(View v, MotionEvent event)
	{
		ArrayList<View> items = v.getTouchables();
		for (int i = 0; i < items.size(); i++)
		{
			View item = items.get(i);
			// The event coordinates are relative to the grid, the same space as the cell bounds;
			// if cells overlapped, the last match would win.
			if (item.getTop() < event.getY() && item.getBottom() > event.getY() && item.getLeft() < event.getX() && item.getRight() > event.getX())
			{
				mSmilesItem = (SmileExtendedItem)item.getTag();
				onOverlaySizeChanged(item.getTop() + v.getTop(), item.getBottom() + v.getTop(), item.getLeft() + v.getLeft(), item.getRight() + v.getLeft());
				invalidate();
			}
		}
	}
	
}
