/*
 * Builds the face list once and caches it statically for the life of the process, pairing each
 * string of the faces array with the drawable of the same index.
 */
package com.callalor.spacebuilder.core.utils.face;

import android.content.Context;

import com.callalor.spacebuilder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情列表，由资源 faces 读取一次（图片为 drawable/face_序号）
 */
public class EmotionUtil {

	private static List<FaceModel> faces;

	public static synchronized List<FaceModel> getEmotionUtils(Context context) {
		if (faces == null) {
			faces = new ArrayList<FaceModel>();
			String[] characters = context.getResources().getStringArray(R.array.faces);
			for (int i = 0; i < characters.length; i++) {
				// Index i maps to face_i, so the third string uses face_2; a missing drawable
				// gives id 0.
				faces.add(new FaceModel(characters[i], context.getResources()
						.getIdentifier("face_" + i, "drawable", context.getPackageName())));
			}
		}
		return faces;
	}
}
