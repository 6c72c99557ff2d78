/*
 * Week variant of the calendar charts, requesting type TYPE_CALENDAR_WEEK and taking the week axis
 * in setData.
 */
package com.sytenia.bonedict.patient.fragment;

public class CalendarWeekFragment extends BaseCalendarFragment {

	@Override
	protected String getRequestType() {
		return BaseCalendarFragment.TYPE_CALENDAR_WEEK;
	}

	public static CalendarWeekFragment newInstance() {
		return new CalendarWeekFragment();
	}


}
