package com.sytenia.bonedict.patient.http.result;

/**
 * Reply of /SDpic/common/picUpload: the gid of the stored picture.
 */
public class UploadPicResult {

	private String imgGid;

	public String getImgGid() {
		return imgGid;
	}
}
