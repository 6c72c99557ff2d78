/*
 * Read-only holder for one list entry. Every field is a String, including the time, the paging
 * cursor and the poster flag. Callers therefore compare selected with "1" and parse publish
 * themselves. No method in the class sets these values.
 */
package com.sytenia.bonedict.patient.entity;

/**
 * 骨科指南列表的一篇文章（/SDP/textbook/tbSummary 的列表元素）。
 */
public class OrthorpedicsGuideModel {

	/** 分页游标：下一页从最后一条的 tbId 之后取 */
	private String tbId;

	/** 文章 gid，打开详情用 */
	private String textbookGid;

	/** 图片 gid */
	private String pic;

	private String title;

	private String author;

	/** 发布时间，格式 yyyy-MM-dd HH:mm:ss */
	private String publish;

	/** "1" 表示放在顶部的海报中 */
	private String selected;

	public String getTbId() {
		return tbId;
	}

	public String getTextbookGid() {
		return textbookGid;
	}

	public String getPic() {
		return pic;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublish() {
		return publish;
	}

	public String getSelected() {
		return selected;
	}
}
