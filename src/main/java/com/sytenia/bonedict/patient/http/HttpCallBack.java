/*
 * Abstract callback through which the HTTP managers report a call's outcome: success receives a
 * ServiceResult, failure receives a ServiceError.
 */
package com.sytenia.bonedict.patient.http;

import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;

public abstract class HttpCallBack {

    public abstract void success(ServiceResult result);

    public abstract void failure(ServiceError error);

}
