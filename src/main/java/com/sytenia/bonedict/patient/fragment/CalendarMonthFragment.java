/*
 * Month variant of the calendar charts: requests type TYPE_CALENDAR_MONTH and gets the month axis
 * from setData.
 */
package com.sytenia.bonedict.patient.fragment;

public class CalendarMonthFragment extends BaseCalendarFragment {

	@Override
	protected String getRequestType() {
		return TYPE_CALENDAR_MONTH;
	}

	public static CalendarMonthFragment newInstance() {
		return new CalendarMonthFragment();
	}
}
