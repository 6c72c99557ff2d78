/*
 * Pairs a firmware version string with a url string.
 */
package com.sytenia.bonedict.patient.entity;

public class FirmwareInfo {
	
	public String version;
	public String url;
}
