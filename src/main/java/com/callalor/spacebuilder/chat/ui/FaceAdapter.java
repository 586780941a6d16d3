/*
 * Fills one grid page of faces. Tapping a face inserts its text at the cursor of ChatActivity's
 * message field, and a null entry deletes instead. The click handler casts the activity, so this
 * adapter only works when it is given a ChatActivity.
 */
package com.callalor.spacebuilder.chat.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.callalor.spacebuilder.chat.R;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.utils.face.FaceModel;

import java.util.List;

/**
 * 一页表情：点表情放入输入框，最后一格（null）删除
 */
public class FaceAdapter extends BaseAdapter {

	private final BaseActivity activity;

	private final List<FaceModel> faces;

	public FaceAdapter(BaseActivity activity, List<FaceModel> faces) {
		this.activity = activity;
		this.faces = faces;
	}

	@Override
	public int getCount() {
		return faces.size();
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is made on each call; convertView is not reused.
		ImageView view = new ImageView(activity);
		final FaceModel face = faces.get(position);
		// A null slot shows the delete icon instead of a face image.
		view.setImageResource(face == null ? R.drawable.face_del : face.getImageId());
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = ((ChatActivity) activity).messageEditText;
				int start = editText.getSelectionStart();
				if (face != null) {
					editText.getText().insert(start, face.getCharacter());
				} else if (start > 0) {
					CharSequence text = editText.getText();
					// Removes one code point before the cursor, so a character stored as a
					// surrogate pair goes in one step: for a letter followed by a pair, cursor 3
					// steps back to 1. At cursor 0 nothing is deleted.
					editText.getText().delete(Character.offsetByCodePoints(text, start, -1), start);
				}
			}
		});
		return view;
	}
}
