package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.AreaResult;
import com.sytenia.bonedict.patient.http.result.HospitalResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.UserResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

/**
 *
 * 接口：/SDP/user/changePwd
 *  POST，参数： oldPwd=原始密码（String，String） newPwd=要修改的密码（String，String）
 *  返回数据：是否修改成功，ServiceResult
 *
 * 接口：/SDP/user/resetPwd
 *  POST，参数： mobile=手机号（String，String）identityCode=验证码（String，String）newPwd=修改的密码（String，String）
 *  返回数据：是否修改成功
 *
 * 接口：/SDP/user/select
 *  POST，参数： chGid（String，String） userSelectGid = 要查询的用户编号（String，String）
 *  返回数据：UserResult， 对应用户基本信息
 *
 * 接口：/SDP/user/update
 *  POST，参数： avatars、name、age、sex、height、weight（String，String）
 *  返回数据：用户更新个人信息是否成功，ServiceResult
 */

public interface UserService {

    // 修改用户用户信息
    @FormUrlEncoded
    @POST("/SDP/user/update")
    void updateUserInfo(
            @Field("avatars") String avatars,
            @Field("name") String name,
            @Field("age") String age,
            @Field("sex") String sex,
            @Field("height") String height,
            @Field("weight") String weight,
            Callback<ServiceResult> callback);

    // 用户修改密码
    @FormUrlEncoded
    @POST("/SDP/user/changePwd")
    void modiftyPass(
            @Field("oldPwd") String oldPwd,
            @Field("newPwd") String newPwd,
            Callback<ServiceResult> callback);

    // 用户重置密码
    @FormUrlEncoded
    @POST("/SDP/user/resetPwd")
    void resetPass(
            @Field("mobile") String mobile,
            @Field("identityCode") String verifyCode,
            @Field("newPwd") String newPwd,
            Callback<ServiceResult> callback);

    // 用户信息
    @Multipart
    @POST("/SDP/user/select")
    void fetchUserInfo(@Part("chGid") String hubId,
                       @Part("userSelectGid") String userId,
                       Callback<UserResult> callback);

    // 意见反馈
    @FormUrlEncoded
    @POST("/SDP//feedback/feedbackAdd")
    void commitFeedback(@Field("detail") String feedbackDetail,
                        @Field("status") String status,
                        @Field("lstPic") String lstPic,
                        Callback<ServiceResult> callback);

    // 地区信息
    @FormUrlEncoded
    @POST("/SDP/common/areaSelect")
    void fetchAreaInfo(@Field("code") String areaCode,
                       @Field("level") int areaLevel,
                       Callback<AreaResult> callback);

    // 查询医院
    @FormUrlEncoded
    @POST("/SDP/common/hosSelect")
    void fetchHospitalInfo(@Field("areCode") String areaCode,
                           Callback<HospitalResult> callback);
}
