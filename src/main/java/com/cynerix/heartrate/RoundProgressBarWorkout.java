/*
 * Draws a circular progress dial that fills as work advances: setMax and setProgress set the
 * fraction, and onDraw paints a dark grey full ring with a red arc on top. setRoundWidth sets the
 * stroke of both ring and arc. The Paint and RectF are kept in fields and reused on each draw
 * instead of being made anew. setProgress asks for a redraw through postInvalidate, so it can be
 * called from a thread other than the UI thread.
 */
package com.cynerix.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The workout dial: a grey ring with a red arc over progress/max of it, from the top clockwise.
 */
public class RoundProgressBarWorkout extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;
	private float roundWidth = 10;

	public RoundProgressBarWorkout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
		invalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	/** Kept within 0..max. */
	public synchronized void setProgress(int progress) {
		// Out-of-range input is clamped against the current max: with max 100, 150 becomes 100 and
		// -5 becomes 0.
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the stroke is taken off so the stroke stays inside the view: a 200x300 view with
		// width 10 gives 200/2 - 5 = 95.
		float radius = Math.min(getWidth(), getHeight()) / 2f - roundWidth / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setStrokeWidth(roundWidth);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setColor(Color.RED);
		// -90 degrees starts the arc at twelve o'clock; progress 25 of max 100 sweeps 360*25/100 =
		// 90 degrees clockwise.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
	}
}
