/*
 * Pairs the text a face inserts with the drawable id it displays, both fixed at construction.
 */
package com.callalor.spacebuilder.core.utils.face;

/**
 * 表情：放入输入框的文字和它的图片
 */
public class FaceModel {

	private final String character;

	private final int imageId;

	public FaceModel(String character, int imageId) {
		this.character = character;
		this.imageId = imageId;
	}

	public String getCharacter() {
		return character;
	}

	public int getImageId() {
		return imageId;
	}
}
