/*
 * Opens the platform date picker at a chosen date and passes the picked date to a listener the
 * caller sets.
 */
package com.cynerix.heartrate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {

	/** The date the picker opens at; today when null. */
	public Date date;
	public DatePickerDialog.OnDateSetListener onDateSetListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		// Calendar.MONTH is zero-based. The picker takes its month and reports it back in the same
		// zero-based form.
		return new DatePickerDialog(getActivity(), onDateSetListener,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
