/*
 * Holds a thread id and its featured image, set once by the constructor; FindBean.toBean creates
 * it for BarThread entries.
 */
package com.callalor.spacebuilder.bean;

/**
 * 推荐的帖子
 */
public class BarThreadListBean {

	private long id;

	private String featuredImage;

	public BarThreadListBean(long id, String featuredImage) {
		this.id = id;
		this.featuredImage = featuredImage;
	}

	public long getId() {
		return id;
	}

	public String getFeaturedImageForRecommend() {
		return featuredImage;
	}
}
