/*
 * Opens the platform date picker preset to the calendar's fields. Calendar.MONTH is zero-based,
 * which matches what the picker expects.
 */
package com.calbedor.game.util;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/** 以calendar的日期打开的日期选择框 */
public class FixedDatePickerDialog extends DatePickerDialog {
	public FixedDatePickerDialog(Calendar calendar, Context context, OnDateSetListener listener) {
		super(context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}
}
