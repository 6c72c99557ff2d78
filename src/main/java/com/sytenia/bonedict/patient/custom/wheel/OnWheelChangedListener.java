/*
 * Callback that receives the wheel with its old and new values when a WheelView changes.
 */
package com.sytenia.bonedict.patient.custom.wheel;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
