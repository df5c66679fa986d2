/*
 * Wraps the platform date dialog. The caller sets the arguments and the listener before the
 * fragment is shown, and onCreateDialog reads both when it builds the dialog.
 */
package com.tornezo.tornezo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a date picker starting at the "year", "month" and "day" arguments and reports the picked
 * date to the listener given with setCallBack.
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener callBack;

	public void setCallBack(DatePickerDialog.OnDateSetListener callBack) {
		this.callBack = callBack;
	}

	/**
	 * month is passed on as stored, in the zero-based form DatePickerDialog takes; any absent key
	 * reads as 0.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new DatePickerDialog(getActivity(), callBack, args.getInt("year"), args.getInt("month"), args.getInt("day"));
	}
}
