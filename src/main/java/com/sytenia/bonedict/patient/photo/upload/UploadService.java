/*
 * Declares a Retrofit multipart POST that sends one image file together with its rotation, pixel
 * size and type, and hands the parsed UploadResult to a callback instead of returning it.
 */
package com.sytenia.bonedict.patient.photo.upload;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * 反馈图片上传，与头像上传同一个接口：/SDpic/common/picUpload
 * POST（multipart），参数：
 * imgData = 图片流（TypedFile）
 * imgAngle = 图片旋转角度（int）
 * width = 宽度（int）
 * height = 高度（int）
 * picType = 图片类型（String）
 * 返回数据：UploadResult（imgGid）
 */
public interface UploadService {

    @Multipart
    @POST("/SDpic/common/picUpload")
    void uploadImage(@Part("imgData") TypedFile file,
                     @Part("imgAngle") int degree,
                     @Part("width") int width,
                     @Part("height") int height,
                     @Part("picType") String picType,
                     Callback<UploadResult> callback);
}
