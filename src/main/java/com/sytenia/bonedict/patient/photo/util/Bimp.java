/*
 * Holds the album selection in one static list that several screens read and write.
 */
package com.sytenia.bonedict.patient.photo.util;

import java.util.ArrayList;

/**
 * 相册选图的共享状态：相册界面把选中的图片放进 tempSelectImages，反馈界面读取后在关闭时清空。
 */
public class Bimp {

    public static ArrayList<ImageItem> tempSelectImages = new ArrayList<ImageItem>();
}
