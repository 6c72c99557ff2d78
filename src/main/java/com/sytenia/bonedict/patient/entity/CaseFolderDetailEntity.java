package com.sytenia.bonedict.patient.entity;

/**
 * EncyclopediaService 的返回类型，字段没有被读取。
 */
public class CaseFolderDetailEntity {
}
