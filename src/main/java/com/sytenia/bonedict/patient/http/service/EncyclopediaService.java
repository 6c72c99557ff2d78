/*
 * Retrofit 1 contract for case folders and their progress records, orthopedic conference listings,
 * orthopedic guide articles, and feedback. Every method is a form-encoded POST that returns void
 * and hands the parsed reply to the Callback in its last parameter. Except addCaseFolder and the
 * keyword search, each case-folder and record call names its target only by a gid field.
 * Conference and guide listings page from a starting point (dateBegin or currId) plus a count. Int
 * fields such as count, isFav and category are sent as decimal text, so count 10 goes out as
 * count=10.
 */
package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.entity.CaseFolderDetailEntity;
import com.sytenia.bonedict.patient.entity.CaseFolderItemEntity;
import com.sytenia.bonedict.patient.entity.CollectConferenceResultModel;
import com.sytenia.bonedict.patient.entity.ConferenceDailyEntity;
import com.sytenia.bonedict.patient.entity.ConferenceDetailEntity;
import com.sytenia.bonedict.patient.entity.ConferenceEntity;
import com.sytenia.bonedict.patient.entity.NetworkEntity;
import com.sytenia.bonedict.patient.entity.OrthopedicsGuideArticleEntity;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * encyclopedia model service
 */


public interface EncyclopediaService {

    // 创建病例档
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdAdd")
    void addCaseFolder(@Field("name") String name,
                       @Field("sex") String sex,
                       @Field("age") String age,
                       @Field("sick") String sick,
                       @Field("visitDate") String visitDate,
                       Callback<NetworkEntity> callback);

    // 修改病例档
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdUpdate")
    void updateCaseFolder(@Field("gid") String gid,
                          @Field("name") String name,
                          @Field("sex") String sex,
                          @Field("age") String age,
                          @Field("sick") String sick,
                          @Field("visitDate") String visitDate,
                          Callback<NetworkEntity> callback);
    // 删除病例档
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdDelete")
    void deleteCaseFolder(@Field("gid") String folderId,
                         Callback<NetworkEntity> callback);

    // 搜索病例档
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdSelect")
    void fetchCaseFolderData(@Field("keyword") String keyword,
                             Callback<CaseFolderItemEntity> callback);

    // 查询具体病例档
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdSelectByPGid")
    void fetchCaseFolderDetailData(@Field("gid") String gid,
                                   Callback<CaseFolderDetailEntity> callback);

    // 新增病程记录
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdRecordAdd")
    void addSick(@Field("gid") String gid,
                 @Field("title") String title,
                 @Field("recDate") String recDate,
                 @Field("detail") String detail,
                 @Field("lstPic") String lstPic,
                 @Field("lstVid") String lstVid,
                 Callback<NetworkEntity> callback);

    // 修改病程记录
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdRecordUpdate")
    void updateSick(@Field("gid") String gid,
                    @Field("title") String title,
                    @Field("recDate") String recDate,
                    @Field("detail") String detail,
                    @Field("lstPic") String lstPic,
                    @Field("lstVid") String lstVid,
                    Callback<NetworkEntity> callback);

    // 删除病程记录
    @FormUrlEncoded
    @POST("/SDP/rdPatient/rdRecordDelete")
    void deleteSick(@Field("gid") String gid,
                    Callback<NetworkEntity> callback);


    /**
     * 获取首页骨科会议列表数据
     *
     * @param dateBegin 获取会议时间
     * @param direction 查询方式
     * @param count     获取数量
     * @param favorite  是否收藏
     * @param callback  加载回调
     */
    @FormUrlEncoded
    @POST("/SDP/cons/confSummary")
    void fetchConferenceListData(@Field("dateBegin") String dateBegin,
                                 @Field("selectType") String direction,
                                 @Field("count") int count,
                                 @Field("isFav") int favorite,
                                 Callback<ConferenceEntity> callback);

    /**
     * 获取骨科会议每日主题
     */
    @FormUrlEncoded
    @POST("/SDP/cons/confTopicSelect")
    void fetchConferenceDailyData(@Field("gid") String gid,
                                  Callback<ConferenceDailyEntity> callback);

    /**
     * 获取骨科会议话题详情
     */
    @FormUrlEncoded
    @POST("/SDP/cons/confDetail")
    void fetchConferenceDetailData(@Field("gid") String gid,
                                  Callback<ConferenceDetailEntity> callback);

    /**
     *  收藏骨科会议
     */
    @FormUrlEncoded
    @POST("/SDP/cons/confFav")
    void collectConference(@Field("gid") String gid,
                           Callback<CollectConferenceResultModel> collectResultCallback);

    /**
     * 获取骨科指南列表
     */
    @FormUrlEncoded
    @POST("/SDP/textbook/tbSummary")
    void fetchOrthopedicsGuideData(@Field("keyword") String keyword,
                                   @Field("currId") String currId, // 当前id
                                   @Field("count") int count,  // 获取数量
                                   @Field("category") int category, // 分类
                                   @Field("isFav") String isFav, // 是否收藏
                                   Callback<OrthorpedicsGuideEntity> loadCallBack); // 加载回调

    /**
     * 获取骨科指南文章详情
     */
    @FormUrlEncoded
    @POST("/SDP/textbook/tbDetail")
    void fetchOrthopedicsGuideArticleData(@Field("gid") String gid,
                                          Callback<OrthopedicsGuideArticleEntity> loadCallBack);
    /**
     * 收藏骨科指南
     */
    @FormUrlEncoded
    @POST("/SDP/textbook/tbFav")
    void collectOrthopedicsGuide(@Field("gid") String gid, @Field("type") int favorite,
                                 Callback<CollectConferenceResultModel> collectResultCallback);

    /**
     * lstPic is a single String field, so any set of pictures travels as one value. status is an
     * int sent as decimal text, so 1 becomes status=1. UserService.commitFeedback sends the same
     * three field names, but it types status as a String and gets a ServiceResult instead of a
     * NetworkEntity.
     */
    @FormUrlEncoded
    @POST("/SDP/feedback/feedbackAdd")
    void feedback(@Field("detail") String detail,
                  @Field("status") int status,
                  @Field("lstPic") String lstPic,
                  Callback<NetworkEntity> callback);
}
