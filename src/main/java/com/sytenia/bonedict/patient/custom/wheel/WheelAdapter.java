/*
 * Supplies a wheel's items as strings by index, together with an item count and a maximum length.
 */
package com.sytenia.bonedict.patient.custom.wheel;

public interface WheelAdapter {
	
	public int getMaximumLength();
	
	public int getItemsCount();
	
	public String getItem(int index);

}
