/*
 * Retrofit 1 contract for rehabilitation training. It covers loading plans and tasks, reading one
 * training's details, recording a training's outcome, binding a template or doctor team, and
 * fetching calendar data, activity data and the device version. Calls without parameters are plain
 * POSTs without form encoding, and every call with fields is form-encoded. Each one is
 * asynchronous, returns void and delivers the parsed result to its Callback. The doctor-team
 * identifier goes out under two names: teamGid in requestOptRecord and teamId in
 * requestCalendarData.
 */
package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.CalendarDataResult;
import com.sytenia.bonedict.patient.http.result.DefaultPlanResult;
import com.sytenia.bonedict.patient.http.result.DeviceVersionResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResult;
import com.sytenia.bonedict.patient.http.result.OptDetailResult;
import com.sytenia.bonedict.patient.http.result.PlanListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.SportsAmountResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 *
 * 接口：/SDP/recovered/selectDefaultPlan
 * POST，参数：无
 * 返回数据：DefaultPlanResult
 *
 * 接口：/SDP/recovered/taskList
 * POST，参数：无
 * 返回数据：DefaultPlanResult
 *
 * 接口：/SDP/user/planList
 * POST，参数：无
 * 返回数据：PlanListResult，训练计划中的所有组别信息
 *
 * 接口：/SDP/recovered/planOperDetail
 * POST，参数：
 * gid=训练编号（String，String）
 * 返回数据：训练信息OptDetailResult
 *
 * 接口：/SDP/recovered/operRecord
 * POST，参数：
 * gid=训练编号（String，String）
 * time=训练耗时（String，String）
 * quantity=训练数量（String，int）
 * score=训练得分（String，int）
 * type=训练类型（String，int）
 * leg=腿（String，String）
 * teamGid=医生团队编号（String，String）
 * 返回数据：提交训练结果是否成功，ServiceResult
 *
 * 接口：/SDP/recovered/isBinding
 * POST，参数：无
 * 返回数据：是否已经绑定，ServiceResult
 *
 * 接口：/SDP/user/userTemplateBinding
 * POST，参数：gid=编号（String，String）
 * 返回数据：是否绑定成功，ServiceResult
 *
 * 接口：/SDP/calendar/completeData
 * POST，参数：
 * type=查询类型（String，String）
 * leg=腿 (String,String)
 * teamId=要查询的医生团队编号(String,String)
 * 返回数据：训练信息CalendarDataResult
 *
 * 接口：/SDP/recovered/getDeviceVersion
 * POST，参数：
 * version=硬件版本号（String，String）
 * type=类型（String，String）
 * 返回数据：DeviceVersionResult
 *
 * 接口：/SDP/recovered/teamAssign
 * POST，参数：
 * planGid=训练编号（String，String）
 * type=类型（String，String）
 */

public interface RecoveryService {

    /**
     * requestTaskList is also parsed as DefaultPlanResult, so this one result class serves both
     * paths.
     */
    @POST("/SDP/recovered/selectDefaultPlan")
    public void requestDefaultPlan(Callback<DefaultPlanResult> callback);

    @POST("/SDP/recovered/taskList")
    public void requestTaskList(Callback<DefaultPlanResult> callback);

    /**
     * Posted under /SDP/user rather than /SDP/recovered, with no parameters.
     */
    @POST("/SDP/user/planList")
    public void requestPlanList(
            Callback<PlanListResult> callback);

    /**
     * gid is the training number. requestOptRecord reports its result against the same kind of
     * gid.
     */
    @FormUrlEncoded
    @POST("/SDP/recovered/planOperDetail")
    void requestOptDetail(
            @Field("gid") String gid,
            Callback<OptDetailResult> callback);

    /**
     * quantity, score and type are ints sent as decimal text, so a score of 85 becomes score=85.
     * time and leg are already strings and are sent as given.
     */
    @FormUrlEncoded
    @POST("/SDP/recovered/operRecord")
    void requestOptRecord(
            @Field("gid") String gid,
            @Field("time") String time,
            @Field("quantity") int quantity,
            @Field("score") int score,
            @Field("type") int type,
            @Field("leg") String leg,
            @Field("teamGid") String teamGid,
            Callback<ServiceResult> callback);

    /**
     * Sends no parameters, and the binding state comes back inside a ServiceResult.
     */
    @POST("/SDP/recovered/isBinding")
    void requestIsBinding(
            Callback<ServiceResult> callback);

    /**
     * Performs the binding for this gid, while requestIsBinding only reads the state.
     */
    @FormUrlEncoded
    @POST("/SDP/user/userTemplateBinding")
    void requestTemplateBinding(
            @Field("gid") String gid,
            Callback<ServiceResult> callback);

    /**
     * type selects the kind of calendar query. teamId carries the doctor-team number that
     * requestOptRecord sends as teamGid.
     */
    @FormUrlEncoded
    @POST("/SDP/calendar/completeData")
    void requestCalendarData(
            @Field("type") String type,
            @Field("leg") String leg,
            @Field("teamId") String teamId,
            Callback<CalendarDataResult> callback);

    /**
     * Sends the hardware version and a type as text, and receives a DeviceVersionResult.
     */
    @FormUrlEncoded
    @POST("/SDP/recovered/getDeviceVersion")
    void getDeviceVersion(
            @Field("version") String version,
            @Field("type") String type,
            Callback<DeviceVersionResult> callback
    );


    /**
     * 上传运动结果
     *
     * @param json 运动结果的json
     */
    @FormUrlEncoded
    @POST("/SDP/activity/saveData")
    void saveSportsData(
            @Field("json") String json,
            Callback<ServiceResult> callback
    );
    /**
     * 获取运动量
     *
     */
    @POST("/SDP/activity/getData")
    void getSportsAmountData(
            Callback<SportsAmountResult> callback
    );

    /**
     * 获取医生团队信息
     */
    @POST("/SDP/recovered/team")
    void queryDoctorTeam(
            Callback<DoctorTeamResult> callback
    );

    /**
     * 选择医生团队
     *
     * @param planGid 训练计划编号
     * @param type    类型
     */
    @FormUrlEncoded
    @POST("/SDP/recovered/teamAssign")
    void bindingDoctorTeam(
            @Field("planGid") String planGid,
            @Field("type") String type,
            Callback<ServiceResult> callback
    );
}
