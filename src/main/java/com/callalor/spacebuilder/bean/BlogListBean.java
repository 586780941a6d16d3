/*
 * Holds a blog entry id and its featured image, set once by the constructor; FindBean.toBean
 * creates it for Journal entries.
 */
package com.callalor.spacebuilder.bean;

/**
 * 推荐的日志
 */
public class BlogListBean {

	private long id;

	private String featuredImage;

	public BlogListBean(long id, String featuredImage) {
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
