/*
 * One picked picture, identified only by its file path; Serializable, so it can be put into an
 * Intent extra or a Bundle.
 */
package com.sytenia.bonedict.patient.photo.util;

import java.io.Serializable;

/**
 * 相册中选中的一张图片。
 */
public class ImageItem implements Serializable {

    public String imagePath;

    public String getImagePath() {
        return imagePath;
    }
}
