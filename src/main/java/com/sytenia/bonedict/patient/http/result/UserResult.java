/*
 * Reply for fetchUserInfo; UserManager keeps its User list as userInfoList.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.User;

import java.util.ArrayList;

public class UserResult extends ServiceResult{
    
    public ArrayList<User> result_data;

}
