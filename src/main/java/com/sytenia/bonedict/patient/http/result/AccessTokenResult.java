/*
 * Server reply whose payload is a single AccessToken, next to the inherited code and message.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.AccessToken;

public class AccessTokenResult extends ServiceResult{
	public AccessToken result_data;
}
