/*
 * Shows a dialog with two titled number pickers, each given its own range and start value by
 * setValues. setValues must run before the dialog is created, because it also supplies the context
 * used to inflate the layout. Pressing Set hands the right picker's value to its listener, then
 * the left one's, then calls setClickListener with the inflated view. Listeners left null are
 * skipped, and Cancel just closes the dialog.
 */
package com.cynerix.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class DoubleNumberDialogFragment extends DialogFragment{

	private View dialogView;
	/**
	 * Range and start value for the left picker, copied in by setValues and read only when the
	 * dialog is built.
	 */
	private int maxInLeft, minInLeft, valueInLeft;
	private int maxInRight, minInRight, valueInRight;
	private Context mcontext;
	private String leftTitle, rightTitle;
	
	private NumberPicker rightNumberPicker, leftNumberPicker;
	public View.OnClickListener setClickListener;
	/**
	 * Both are typed by NumberDialogFragment's listener interface rather than by the two
	 * interfaces declared below, and each receives its picker's value as an int.
	 */
	public NumberDialogFragment.NumberChangeListener leftNumberChangeListener, rightNumberChangeListener;
	
	
	public interface RightNumberChangeListener {
		public void onNumberChange(int number);
	}
	
	public interface LeftNumberChangeListener {
		public void onNumberChange(int number);
	}
	
	/**
	 * Arguments come in this order: the left range and value, then the right range and value, then
	 * the two titles. For example, (ctx, 1, 10, 5, 0, 9, 3, a, b) gives a left picker 1–10
	 * starting at 5 and a right picker 0–9 starting at 3.
	 */
	public void setValues(Context context, int minLeft, int maxLeft, int valueLeft, int minRight, int maxRight, int valueRight, String left, String right) {
		
		this.minInRight = minRight;
		this.maxInRight = maxRight;
		this.valueInRight = valueRight;
		
		this.minInLeft = minLeft;
		this.maxInLeft = maxLeft;
		this.valueInLeft = valueLeft;
		
		this.mcontext = context;
		
		this.leftTitle = left;
		this.rightTitle = right;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		dialogView = View.inflate(mcontext, R.layout.numberpickers, null);
		
		//set up title
		TextView leftTextView =(TextView) dialogView.findViewById(R.id.leftTextView);
		leftTextView.setText(leftTitle);
		TextView rightTextView =(TextView) dialogView.findViewById(R.id.rightTextView);
		rightTextView.setText(rightTitle);
		
		//numberpicker 1
		rightNumberPicker = (NumberPicker) dialogView.findViewById(R.id.kgNumberPicker);
		// The right picker is the one with id kgNumberPicker, and the left picker is the one with
		// id lbNumberPicker.
		rightNumberPicker.setMaxValue(maxInRight);
		rightNumberPicker.setMinValue(minInRight);
		rightNumberPicker.setValue(valueInRight);
		// With wrapping on, scrolling past the maximum comes back round to the minimum.
		rightNumberPicker.setWrapSelectorWheel(true);
		
		
		//numberpicker 2
		leftNumberPicker = (NumberPicker) dialogView.findViewById(R.id.lbNumberPicker);
		leftNumberPicker.setMaxValue(maxInLeft);
		leftNumberPicker.setMinValue(minInLeft);
		leftNumberPicker.setValue(valueInLeft);
		leftNumberPicker.setWrapSelectorWheel(true);
		
		builder.setView(dialogView)
				.setPositiveButton(R.string.set,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing focus makes each picker take in any number still being typed,
						// so getValue below reads it.
						rightNumberPicker.clearFocus();
						leftNumberPicker.clearFocus();
						
						if (rightNumberChangeListener != null) {
							rightNumberChangeListener.onNumberChange(rightNumberPicker.getValue());
						}
						
						if (leftNumberChangeListener != null) {
							leftNumberChangeListener.onNumberChange(leftNumberPicker.getValue());
						}
						
						if(setClickListener != null) {
							setClickListener.onClick(dialogView);
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
}
