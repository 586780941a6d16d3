/*
 * Shows feed entries as rows of author nickname, body and creation time. setData swaps in a new
 * list and redraws, and getView recycles row views passed in as convertView.
 */
package com.callalor.spacebuilder.user.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.DynamicBean;
import com.callalor.spacebuilder.core.e.DynamicType;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表：作者、内容、时间
 */
public class DynamicAdapter extends BaseAdapter {

	private final Context context;

	private List<DynamicBean> beans = new ArrayList<DynamicBean>();

	public DynamicAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the list reference and redraws; the list is not copied.
	 */
	public void setData(List<DynamicBean> beans, DynamicType type, long groupId) {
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
		// Reusing convertView works here because every text view is overwritten on each call.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_dynamic, parent, false);
		// position has to be below getCount; beans comes from setData and starts as an empty list.
		DynamicBean bean = beans.get(position);
		((TextView) view.findViewById(R.id.item_dynamic_author)).setText(bean.getNickName());
		((TextView) view.findViewById(R.id.item_dynamic_body)).setText(bean.getBody());
		((TextView) view.findViewById(R.id.item_dynamic_time)).setText(bean.getDateCreated());
		return view;
	}
}
