/*
 * Row holding a device's stored id, display name and default flag, where getDeviceId recovers the
 * device part of the id using the signed-in user's id.
 */
package com.sytenia.bonedict.patient.db;

import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.http.manager.AuthManager;

public class DeviceTable {

	public String id;
	public String name;
	public boolean isDefault;
	
	// The stored id is the user id followed by the device id
	public String getDeviceId() {
		AccessToken accessToken = AuthManager.getInstance().getAccessToken();
		// With user id "u1" and stored id "u1abc", substring(2) gives "abc"; null is returned
		// while no access token is held.
		return accessToken != null ? id.substring(accessToken.getUserId().length()) : null;
	}
	public DeviceTable() {
			
	}

	public DeviceTable(String id, String name, boolean isDefault) {
		this.id = id;
		this.name = name;
		this.isDefault = isDefault;
	}
}
