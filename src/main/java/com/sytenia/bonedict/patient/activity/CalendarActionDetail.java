/*
 * A screen with no behaviour of its own beyond what BaseActivity gives it.
 */
package com.sytenia.bonedict.patient.activity;

public class CalendarActionDetail extends BaseActivity {

}
