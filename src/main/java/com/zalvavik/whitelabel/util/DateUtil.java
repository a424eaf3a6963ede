package com.zalvavik.whitelabel.util;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil
{
	/**
	 * The date format the server reads and writes for calendar fields.
	 */
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Receives a picked date together with the form field it belongs to, as the server's date
	 * string and as text for the user.
	 */
	public interface OnDateSetListener
	{
		void onDateSet(CalendarDatePickerDialog dialog, int fieldId, Calendar date, String fullDate, String displayDate);
	}

	/**
	 * Hands the date picker's answer on to an OnDateSetListener with the field id it was opened
	 * for.
	 */
	public static class LinkingOnDateSetListener implements CalendarDatePickerDialog.OnDateSetListener
	{
		private final OnDateSetListener listener;
		private final int fieldId;

		public LinkingOnDateSetListener(OnDateSetListener listener, int fieldId)
		{
			this.listener = listener;
			this.fieldId = fieldId;
		}

		@Override
		public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
		{
			Calendar date = Calendar.getInstance();
			date.clear();
			date.set(year, monthOfYear, dayOfMonth);
			listener.onDateSet(dialog, fieldId, date,
					new SimpleDateFormat(JSON_DATE_FORMAT, Locale.US).format(date.getTime()),
					DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime()));
		}
	}

	/**
	 * Null when the text is not a date in the server's format.
	 */
	public static Calendar getCalendarFromJSONDateString(String date)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(JSON_DATE_FORMAT, Locale.US).parse(date));
			return calendar;
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
