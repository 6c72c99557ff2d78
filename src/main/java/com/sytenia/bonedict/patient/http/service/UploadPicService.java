/*
 * Retrofit 1 contract for uploading one picture as a multipart request, with its angle, size and
 * type sent alongside it.
 */
package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.UploadPicResult;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 *
 * 接口：/SDpic/common/picUpload
 * POST，参数：
 * imgData = 图片流（TypedFile）
 * imgAngle = 图片角度（int）
 * width = 宽度（int）
 * height = 高度（int）
 * picType = 图片类型(String,String)
 * 返回数据：通过UploadPicResult来传输到app端
 */

public interface UploadPicService {

    /**
     * The TypedFile part carries the image bytes under its own MIME type. imgAngle, width and
     * height describe that image, and the reply arrives as an UploadPicResult.
     */
    @Multipart
    @POST("/SDpic/common/picUpload")
    public void uploadPic(@Part("imgData") TypedFile typedFile,
                      @Part("imgAngle") int imgAngle,
                      @Part("width") int width,
                      @Part("height") int height,
                      @Part("picType") String picType,
                      Callback<UploadPicResult> callback);
}
