/*
 * Carries one recommendation's type, id and image URL, and toBean picks the matching list bean
 * from the type string.
 */
package com.callalor.spacebuilder.bean;

/**
 * 发现页的推荐：日志（Journal）、帖子（BarThread）或照片（Photo）
 */
public class FindBean {

	private String type;

	private long id;

	private String imageUrl;

	/**
	 * @return 对应类型的 BlogListBean、BarThreadListBean 或 PhotoBean
	 */
	public Object toBean() {
		if ("Journal".equals(type)) {
			return new BlogListBean(id, imageUrl);
		}
		if ("BarThread".equals(type)) {
			return new BarThreadListBean(id, imageUrl);
		}
		// Any type other than Journal or BarThread, null included, falls through to a photo.
		return new PhotoBean(id, imageUrl);
	}
}
