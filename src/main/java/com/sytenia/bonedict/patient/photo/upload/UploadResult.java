/*
 * Holds the reply of an image upload: the gid under which the server stored the picture.
 */
package com.sytenia.bonedict.patient.photo.upload;

/**
 * 图片上传的返回：保存后的图片 gid。
 */
public class UploadResult {

    private String imgGid;

    public String getImgGid() {
        return imgGid;
    }
}
