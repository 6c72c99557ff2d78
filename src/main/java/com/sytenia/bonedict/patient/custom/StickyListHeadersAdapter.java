/*
 * Extends ListAdapter so that each position also supplies a header view and a long header ID.
 */
package com.sytenia.bonedict.patient.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	public View getHeaderView(int position, View convertView, ViewGroup parent);

	public long getHeaderId(int position);

}
