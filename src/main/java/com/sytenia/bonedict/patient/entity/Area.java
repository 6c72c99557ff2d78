package com.sytenia.bonedict.patient.entity;

/**
 * 地区（/SDP/common/areaSelect 的列表元素），字段没有被读取。
 */
public class Area {
}
