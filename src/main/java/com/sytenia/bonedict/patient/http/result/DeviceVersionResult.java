/*
 * Reply carrying the FirmwareInfo found by the getDeviceVersion lookup.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.FirmwareInfo;

public class DeviceVersionResult extends ServiceResult{


	public FirmwareInfo result_data;
}
