/*
 * Shows a single wrapping number picker in an alert dialog. The caller sets the range, the start
 * value and the listener before showing it. Pressing set passes the picked value to the listener,
 * and cancel only closes the dialog.
 */
package com.cynerix.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

public class NumberDialogFragment extends DialogFragment {

	/**
	 * These values live only in fields, not in the fragment's arguments, so each instance needs
	 * setValues before onCreateDialog runs.
	 */
	private int min, max, value;
	private NumberPicker numberPicker;
	public NumberChangeListener numberChangeListener;

	public interface NumberChangeListener {
		public void onNumberChange(int number);
	}

	/**
	 * Must be called before the dialog is shown; value must lie within min..max.
	 */
	public void setValues(int min, int max, int value) {
		this.min = min;
		this.max = max;
		this.value = value;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		numberPicker = new NumberPicker(getActivity());
		numberPicker.setMaxValue(max);
		numberPicker.setMinValue(min);
		numberPicker.setValue(value);
		numberPicker.setWrapSelectorWheel(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(numberPicker)
				.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing focus commits a value still being typed into the picker.
						numberPicker.clearFocus();
						if (numberChangeListener != null) {
							// The value is read after the focus change, so a number typed into the
							// picker is included. With no listener set, pressing set does the same
							// as cancel.
							numberChangeListener.onNumberChange(numberPicker.getValue());
						}
					}
				})
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
