/*
 * Base reply: the managers treat code 1 as success, message holds the server's text, and error is
 * a ServiceError slot.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.http.service.ServiceError;

public class ServiceResult {

    public int code;
    
    public ServiceError error;
    
    public String message;
}
