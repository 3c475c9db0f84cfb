package com.cynerix.heartrate;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The turned label on the right of the workout dial.
 */
public class RotateTextImageView1 extends RotateTextImageView {

	public RotateTextImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
