/*
 * The text is drawn after the image in onDraw. Both setters invalidate the view, so a change is
 * redrawn on the next frame.
 */
package com.cynerix.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws a text over its centre, turned by an angle in degrees.
 */
public class RotateTextImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float angle;
	private String text = "";

	public RotateTextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// 14 scaled pixels converted to pixels, so the text size follows the user's font-size
		// setting.
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		// Saving and restoring around the rotation keeps the turn from affecting later drawing on
		// the canvas.
		canvas.save();
		canvas.rotate(angle, x, y);
		// Ascent is negative and descent positive, so subtracting half their sum lowers the
		// baseline enough to centre the glyphs. For example, ascent -13 and descent 3 put the
		// baseline 5 px below the centre.
		canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
		canvas.restore();
	}
}
