/*
 * Holds a photo id and its image path, set once by the constructor; FindBean.toBean returns it as
 * the fallback.
 */
package com.callalor.spacebuilder.bean;

/**
 * 推荐的照片
 */
public class PhotoBean {

	private long id;

	private String photoPath;

	public PhotoBean(long id, String photoPath) {
		this.id = id;
		this.photoPath = photoPath;
	}

	public long getId() {
		return id;
	}

	public String getPhotoPath() {
		return photoPath;
	}
}
