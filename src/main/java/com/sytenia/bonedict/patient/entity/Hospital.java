package com.sytenia.bonedict.patient.entity;

/**
 * 医院（/SDP/common/hosSelect 的列表元素），字段没有被读取。
 */
public class Hospital {
}
