/*
 * Stands the standard SeekBar upright: it swaps width and height when measuring and sizing,
 * rotates the canvas to draw, and maps touch height to progress, with the top at maximum.
 */
package app.landenor.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 縦型のシークバーです。
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	protected final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected final void onDraw(Canvas c)
	{
		// After the -90 rotation the bar's length runs upward from the top edge, out of view;
		// shifting by -height starts it at the bottom edge instead.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	public final boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		    return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Example: max 100, height 200 and a touch at y 50 give 100 - (int)(100 * 50 / 200) =
			// 75; y 0 gives 100, and y 200 gives 0.
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
			if (listener != null)
				listener.onStartTrackingTouch(this);
			break;
		case MotionEvent.ACTION_MOVE:
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
			break;
		case MotionEvent.ACTION_UP:
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
        // UP falls through, so both a release and a cancel report the end of tracking.
        case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	public final void setProgress(int progress)
	{
		super.setProgress(progress);
		// Re-running onSizeChanged with the current size passes the swapped dimensions to the base
		// class again after every progress change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
