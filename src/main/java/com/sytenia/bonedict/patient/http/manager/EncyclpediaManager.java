/*
 * Thin asynchronous front for the encyclopedia service: conference lists, details, schedules and
 * favourites; orthopedic guide lists, articles and favourites; case folders and their histories;
 * and feedback. Every method hands its arguments unchanged to the EncyclopediaService method of
 * matching purpose. It relays the response to the caller's Retrofit Callback: on success with the
 * body and Response, on failure with the raw RetrofitError. No result codes are inspected and no
 * state is kept besides the one service proxy, so reading the entity, including any server error
 * code, is up to the caller.
 */
package com.sytenia.bonedict.patient.http.manager;

import com.sytenia.bonedict.patient.entity.CaseFolderDetailEntity;
import com.sytenia.bonedict.patient.entity.CaseFolderItemEntity;
import com.sytenia.bonedict.patient.entity.CollectConferenceResultModel;
import com.sytenia.bonedict.patient.entity.ConferenceDailyEntity;
import com.sytenia.bonedict.patient.entity.ConferenceDetailEntity;
import com.sytenia.bonedict.patient.entity.ConferenceEntity;
import com.sytenia.bonedict.patient.entity.NetworkEntity;
import com.sytenia.bonedict.patient.entity.OrthopedicsGuideArticleEntity;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.http.service.EncyclopediaService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Unlike the HttpCallBack-based managers, callers here receive typed entities and Retrofit errors
 * directly.
 */
public class EncyclpediaManager {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static EncyclpediaManager s_instance = null;

    /**
     * Retrofit proxy from RestManager; every method below goes through it.
     */
    private EncyclopediaService encyclopediaService = null;

    /**
     * Runs only from getInstance, so the proxy is built once and shared by all methods.
     */
    private EncyclpediaManager() {
        encyclopediaService = RestManager.getInstance().create(EncyclopediaService.class);
    }

    public static EncyclpediaManager getInstance() {
        if (s_instance == null) {
            s_instance = new EncyclpediaManager();
        }
        return s_instance;
    }

    /**
     * 获取会议列表数据
     *
     * @param dateBegin
     * @param selectType
     * @param count
     * @param isFav
     * @param callback
     */
    public void fetchConferenceListData(String dateBegin, String selectType,
                                        final int count, int isFav,
                                        final Callback<ConferenceEntity> callback) {
        // Parameters reach the service in the same order. The callback must be non-null because
        // both relays call it without checking.
        encyclopediaService.fetchConferenceListData(dateBegin, selectType, count, isFav, new Callback<ConferenceEntity>() {
            @Override
            public void success(ConferenceEntity conferenceEntity, Response retrofitResponse) {
                // Passes the untouched entity together with the HTTP Response, so status and
                // headers stay available to the caller.
                callback.success(conferenceEntity, retrofitResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failures arrive as the raw RetrofitError, not as a ServiceError, so callers
                // handle network and conversion errors themselves.
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * 获取指定ID的会议数据
     *
     * @param gid
     * @param callback
     */
    public void fetchConferenceDetailData(String gid,
                                          final Callback<ConferenceDetailEntity> callback) {
        // Looks up one conference by gid; an unknown gid is left to the server and surfaces
        // through the entity or a RetrofitError.
        encyclopediaService.fetchConferenceDetailData(gid, new Callback<ConferenceDetailEntity>() {
            @Override
            public void success(ConferenceDetailEntity conferenceDetailEntity, Response response) {
                callback.success(conferenceDetailEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Errors are passed on unchanged, with no retry or mapping.
                callback.failure(error);
            }
        });
    }

    /**
     * 会议日程
     *
     * @param cid
     * @param callback
     */
    public void fetchConferenceDailyData(String cid,
                                         final Callback<ConferenceDailyEntity> callback) {
        // Schedule lookup keyed by cid; the result is relayed exactly as received.
        encyclopediaService.fetchConferenceDailyData(cid, new Callback<ConferenceDailyEntity>() {
            @Override
            public void success(ConferenceDailyEntity conferenceDailyEntity, Response response) {
                callback.success(conferenceDailyEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 收藏会议
     *
     * @param gid
     * @param callback
     */
    public void collectConference(String gid,
                                  final Callback<CollectConferenceResultModel> callback) {
        // Favouriting shares CollectConferenceResultModel with collectOrthopedicsGuide, so callers
        // read both responses the same way.
        encyclopediaService.collectConference(gid, new Callback<CollectConferenceResultModel>() {
            @Override
            public void success(CollectConferenceResultModel collectConferenceResultModel, Response response) {
                callback.success(collectConferenceResultModel, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 骨科指南列表
     *
     * @param keyword
     * @param currId
     * @param count
     * @param cat_id
     * @param isFav
     * @param callback
     */
    public void fetchOrthopedicsGuideData(String keyword, String currId, int count, int cat_id, String isFav,
                                          final Callback<OrthorpedicsGuideEntity> callback) {
        // keyword, currId, count, cat_id and isFav are forwarded as given; isFav is a String here,
        // while the conference list takes it as an int.
        encyclopediaService.fetchOrthopedicsGuideData(keyword, currId, count, cat_id, isFav, new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity guideEntity, Response response) {
                callback.success(guideEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 骨科指南正文
     *
     * @param cid
     * @param callback
     */
    public void fetchOrthopedicsGuideArticleData(String cid,
                                                 final Callback<OrthopedicsGuideArticleEntity> callback) {
        // Fetches a single guide article by cid and relays it unchanged.
        encyclopediaService.fetchOrthopedicsGuideArticleData(cid, new Callback<OrthopedicsGuideArticleEntity>() {
            @Override
            public void success(OrthopedicsGuideArticleEntity articleEntity, Response response) {
                callback.success(articleEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 骨科指南收藏
     *
     * @param cid
     * @param type
     * @param callback
     */
    public void collectOrthopedicsGuide(String cid, int type,
                                        final Callback<CollectConferenceResultModel> callback) {
        // The int type is passed straight through; no value of it is checked here.
        encyclopediaService.collectOrthopedicsGuide(cid, type, new Callback<CollectConferenceResultModel>() {
            @Override
            public void success(CollectConferenceResultModel collectConferenceResultModel, Response response) {
                callback.success(collectConferenceResultModel, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 获取所有病例列表
     *
     * @param keyword
     * @param callback
     */
    public void fetchCaseFolderListData(String keyword,
                                        final Callback<CaseFolderItemEntity> callback) {
        // Forwards to the service's fetchCaseFolderData, with keyword as the only filter.
        encyclopediaService.fetchCaseFolderData(keyword, new Callback<CaseFolderItemEntity>() {
            @Override
            public void success(CaseFolderItemEntity caseFolderItemEntity, Response response) {
                callback.success(caseFolderItemEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 获取病例详情
     *
     * @param cid
     * @param callback
     */
    public void fetchCaseFolderDetailData(String cid,
                                          final Callback<CaseFolderDetailEntity> callback) {
        // Detail lookup by cid, relayed without inspection.
        encyclopediaService.fetchCaseFolderDetailData(cid, new Callback<CaseFolderDetailEntity>() {
            @Override
            public void success(CaseFolderDetailEntity caseFolderDetailEntity, Response response) {
                callback.success(caseFolderDetailEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 编辑病患信息
     *
     * @param cid
     * @param callback
     */
    public void updateCaseFolder(String cid, String name, String sex, String age, String sick, String visitDate,
                                 final Callback<NetworkEntity> callback) {
        // Edits the case folder identified by cid. name, sex, age, sick and visitDate are all
        // Strings, so any formatting of age or date happens in the caller.
        encyclopediaService.updateCaseFolder(cid, name, sex, age, sick, visitDate, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 添加新的病例
     *
     * @param name
     * @param callback
     */
    public void addCaseFolder(String name, String sex, String age, String sick, String visitDate,
                              final Callback<NetworkEntity> callback) {
        // Same fields as updateCaseFolder but without a cid.
        encyclopediaService.addCaseFolder(name, sex, age, sick, visitDate, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 编辑病史
     *
     * @param cid
     * @param callback
     */
    public void updateSick(String cid, String title, String date, String desc, String listPic, String listVid,
                           final Callback<NetworkEntity> callback) {
        // listPic and listVid travel as single Strings, so any list encoding is built by the
        // caller.
        encyclopediaService.updateSick(cid, title, date, desc, listPic, listVid, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 添加新的病史
     *
     * @param cid
     * @param callback
     */
    public void addSick(String cid, String title, String date, String desc, String listPic, String listVid,
                        final Callback<NetworkEntity> callback) {
        // Same argument shape as updateSick, forwarded to the service's addSick; like the other
        // case-folder, history and feedback calls it returns a NetworkEntity.
        encyclopediaService.addSick(cid, title, date, desc, listPic, listVid, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 删除病史
     *
     * @param cid
     * @param callback
     */
    public void deleteSick(String cid,
                           final Callback<NetworkEntity> callback) {
        // Only cid is sent; the outcome inside NetworkEntity is not checked here.
        encyclopediaService.deleteSick(cid, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 删除病例
     *
     * @param cid
     * @param callback
     */
    public void deleteCaseFolder(String cid,
                                 final Callback<NetworkEntity> callback) {
        // Deletes by cid alone; any result code inside NetworkEntity is left for the caller to
        // read.
        encyclopediaService.deleteCaseFolder(cid, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 意见反馈
     *
     * @param content
     * @param status
     * @param lstPic
     * @param callback
     */
    public void feedback(String content, int status, String lstPic,
                         final Callback<NetworkEntity> callback) {
        // content, status and lstPic are forwarded unchanged; lstPic is one String, like the
        // picture lists of the history calls.
        encyclopediaService.feedback(content, status, lstPic, new Callback<NetworkEntity>() {
            @Override
            public void success(NetworkEntity networkEntity, Response response) {
                callback.success(networkEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

}
