/*
 * Callback pair through which a listener hears when scrolling of a WheelView starts and finishes.
 */
package com.sytenia.bonedict.patient.custom.wheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
}
