/*
 * Declares an empty class with no fields or methods.
 */
package com.sytenia.bonedict.patient.custom;

public class JKViewPager {
}
