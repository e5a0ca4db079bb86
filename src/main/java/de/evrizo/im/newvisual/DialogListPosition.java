/*
 * A row of small dots showing which of several dialogs is active. Dot i, counting from 1, is drawn
 * with the active paint when it equals the active position, and every other dot with the inactive
 * paint, each dot 5 dp wide with 5 dp between dots. setNumberOfDialogs takes a count and position
 * only when 1 ≤ position ≤ count, then remeasures and redraws; setActivePosition only redraws. In
 * the layout editor no paints are made, drawing is skipped and measuring falls back to the base
 * view.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.sicher.R;

public class DialogListPosition extends View {
	
	private final Paint active;
	private final Paint unactive;
	/**
	 * Sizes are scaled by screen density once, when the class loads.
	 */
	private final static int paddingLeft = (int) (5 * IMplusApp.RESDENSITY);
	private final static int circleHeight = (int) (5 * IMplusApp.RESDENSITY);
	private final static int circleWidth = (int) (5 * IMplusApp.RESDENSITY);
	
	public DialogListPosition(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		if (!isInEditMode()) {
			Resources res = IMplusApp.getInstance().getResources();
			active = new Paint(Paint.ANTI_ALIAS_FLAG);
			unactive = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			active.setColor(res.getColor(R.color.list_circle_active));
			unactive.setColor(res.getColor(R.color.list_circle_unactive));
		} else {
			active = null;
			unactive = null;
		}
	}
	
	/**
	 * Unlike View.getDefaultSize, AT_MOST keeps the wanted size when it fits, so for a size of 35
	 * an AT_MOST limit of 20 gives 20 and a limit of 50 gives 35; EXACTLY always gives the limit.
	 */
	public static int getDefaultSize(int size, int measureSpec) {
    	int result = size;
    	int specMode = MeasureSpec.getMode(measureSpec);
    	int specSize = MeasureSpec.getSize(measureSpec);
    	
    	switch (specMode) {
    		case MeasureSpec.AT_MOST:
    			result = size > specSize ? specSize : size;
    			break;
    		case MeasureSpec.UNSPECIFIED:
    			result = size;
    			break;
    		case MeasureSpec.EXACTLY:
    			result = specSize;
    			break;
    	}
    	
    	return result;
    }
	
	private int countDialogs = 0;
	private int activePosition = 0;
	
	public void setNumberOfDialogs(int count, int position) {
		
		// Pairs out of range are ignored without notice, so a count of 0 can never be set and the
		// dots cannot be cleared this way.
		if (position > 0 && position <= count && count > 0) {
		
			countDialogs = count;
			activePosition = position;
			requestLayout();
			invalidate();
		}
	}
	
	public void setActivePosition(int position) {
		// The position is checked against the count already set, so calling this before
		// setNumberOfDialogs has no effect.
		if (position > 0 && position <= countDialogs) {
			activePosition = position;
			invalidate();
		}
	}
	
	public int getNumberOfDialogs() {
		return countDialogs;
	}

	private final RectF rectF = new RectF();
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (!isInEditMode()) {
			super.onDraw(canvas);
			
			int left = 0;
			int top = 0;
			
			for(int i=1; i<=countDialogs; i++) {
			
				rectF.set(left, top, left+circleWidth, top+circleHeight);
				
				if (activePosition == i) {
					canvas.drawOval(rectF, active);
				} else {
					canvas.drawOval(rectF, unactive);
				}
				
				left+=paddingLeft+circleWidth;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (!isInEditMode()) {
			
			int width = 0;
			int height = 0;
			
			if (countDialogs > 0) {
				// With a density of 2 each dot and gap is 10 px, so 3 dialogs give a width of 3·10
				// + 2·10 = 50.
				width = countDialogs*circleWidth+(countDialogs-1)*paddingLeft;
				height = circleHeight;
			}
			
			setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
