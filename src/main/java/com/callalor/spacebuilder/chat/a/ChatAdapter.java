/*
 * Renders a conversation as a list in which each row is inflated fresh. A row is aligned left with
 * the partner's avatar when its sender is toUserId, and right with no avatar otherwise. The
 * message type picks the body view: a picture loaded from the body, a voice row that plays the
 * body on tap, or plain text. getView reads the avatar, partner id and width cap on every call, so
 * values set later only affect rows drawn after that.
 */
package com.callalor.spacebuilder.chat.a;

import android.content.Context;
import android.graphics.Bitmap.CompressFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalor.library.AudioHelper;
import com.callalor.library.ImageHelper;
import com.callalor.spacebuilder.chat.R;
import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表：对方的消息带头像在左，自己的在右；文字、图片或语音
 */
public class ChatAdapter extends BaseAdapter {

	private final Context context;

	private List<ChatSessionMessageBean> beans = new ArrayList<ChatSessionMessageBean>();

	private String avatar;

	/**
	 * Id of the conversation partner; a message whose sender equals it counts as incoming, and
	 * until setToUserId runs it is 0, so only sender 0 matches.
	 */
	private long toUserId;

	/**
	 * Pixel cap applied to both the text and the picture view; it stays 0 until setMaxWidth is
	 * called.
	 */
	private int maxWidth;

	public ChatAdapter(Context context) {
		this.context = context;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setToUserId(long toUserId) {
		this.toUserId = toUserId;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list appear
	 * on the next redraw.
	 */
	public void setData(List<ChatSessionMessageBean> beans) {
		this.beans = beans;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call instead of reusing convertView; the branches below
		// only ever set views to GONE, so each row starts from the layout's default visibility.
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false);
		final ChatSessionMessageBean bean = beans.get(position);
		boolean other = bean.getSenderUserId() == toUserId;
		view.setGravity(other ? Gravity.LEFT : Gravity.RIGHT);
		ImageView avatarView = (ImageView) view.findViewById(R.id.item_chat_avatar);
		TextView textView = (TextView) view.findViewById(R.id.item_chat_text);
		ImageView pictureView = (ImageView) view.findViewById(R.id.item_chat_picture);
		if (other) {
			ImageHelper.getInstance(context).loadBitmap(true, avatar, avatarView, CompressFormat.PNG);
		} else {
			avatarView.setVisibility(View.GONE);
		}
		textView.setMaxWidth(maxWidth);
		pictureView.setMaxWidth(maxWidth);
		// Type 17 is a picture: the body is the image location handed to the loader, and the text
		// view is hidden.
		if (bean.getMessageType() == 17) {
			textView.setVisibility(View.GONE);
			ImageHelper.getInstance(context).loadBitmap(true, bean.getBody(), pictureView, CompressFormat.PNG);
		} else if (bean.getMessageType() == 18) {
			pictureView.setVisibility(View.GONE);
			textView.setText(R.string.chat_voice_row);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AudioHelper.getInstance().playAudio(bean.getBody());
				}
			});
		} else {
			// Every other type, 16 included, shows the body as text and hides the picture view.
			pictureView.setVisibility(View.GONE);
			textView.setText(bean.getBody());
		}
		return view;
	}
}
