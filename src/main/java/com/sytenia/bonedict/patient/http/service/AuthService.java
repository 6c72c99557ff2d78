/*
 * Retrofit 1 contract for account calls: request a verification code, register with that code, and
 * log in. Each method posts a form-encoded body and returns void. The parsed reply arrives later
 * through the method's Callback.
 */
package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.AccessTokenResult;
import com.sytenia.bonedict.patient.http.result.CommonResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 *
 * 接口：/SDP/user/identityCodeValidate
 * POST，参数： mobile = 注册的手机号（String，String）
 * type = 验证码类型（String,String）
 *
 * 接口：/SDP/user/regist
 * POST，参数： mobile = 注册的手机号（String，String）
 * identityCode = 手机接受的验证码（String，String）
 * pwd = 密码（String，String）
 *
 * 接口：/SDP/user/login
 * POST，参数： mobile = 手机号（String，String）
 * pwd =  密码（String，String）
 *
 * 返回数据：AccessTokenResult
 */

public interface AuthService {
    /**
     * The type field picks the kind of code to send. The reply is a plain CommonResult, which
     * carries no token.
     */
    @FormUrlEncoded
    @POST("/SDP/user/identityCodeValidate")
    void fetchVerifyCode(@Field("mobile") String mobile,
                         @Field("type") String type,
                         Callback<CommonResult> callback);

    /**
     * identityCode carries the code the phone received, so registration comes after
     * fetchVerifyCode for the same mobile.
     */
    @FormUrlEncoded
    @POST("/SDP/user/regist")
    void registUser(@Field("mobile") String mobile,
                    @Field("identityCode") String identityCode,
                    @Field("pwd") String pwd,
                    Callback<CommonResult> callback);

    /**
     * Of the three calls, only login is answered with an AccessTokenResult; the other two get a
     * CommonResult.
     */
    @FormUrlEncoded
    @POST("/SDP/user/login")
    void login(@Field("mobile") String mobile,
               @Field("pwd") String pwd,
               Callback<AccessTokenResult> callback);

}
