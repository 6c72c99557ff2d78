/*
 * Retrofit 1 contract for looking up doctors and for posting a message to a chosen doctor. Each
 * call is asynchronous and reports through its Callback.
 */
package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.DoctorDetailsResult;
import com.sytenia.bonedict.patient.http.result.DoctorListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 *
 * 接口：/SDP/user/doctorList
 * POST，参数：无
 * 返回数据： 医生列表信息
 *
 * 接口：/SDP/chat/checkIn
 * POST，参数：
 * doctorId=医生编号（String，String）
 * type=用户要传输的数据类型（String，String）
 * msg=用户要传输的内容(String,String)
 * 返回数据：发送动作是否成功
 *
 * 接口：/SDP/chat/doctorSearch
 * POST，参数：
 * doctorId=要查找的医生编号（String，String）
 *
 */

public interface DoctorService {

    /**
     * Posts under the chat path rather than the user path, and parses the reply as
     * DoctorDetailsResult.
     */
    @FormUrlEncoded
    @POST("/SDP/chat/doctorSearch")
    void searchDoctor(
            @Field("doctorId") String doctorId,
            Callback<DoctorDetailsResult> callback);

    @POST("/SDP/user/doctorList")
    void requestDoctorList(
            Callback<DoctorListResult> callback);

    /**
     * type says how msg is to be read. Whether the send worked comes back in a ServiceResult.
     */
    @FormUrlEncoded
    @POST("/SDP/chat/checkIn")
    void requestCheckIn(
            @Field("doctorId") String doctorId,
            @Field("type") String type,
            @Field("msg") String msg,
            Callback<ServiceResult> callback);

}
