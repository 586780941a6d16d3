/*
 * Lists feed categories by name and marks the one at the active index as selected, so a selector
 * in the row layout can highlight it.
 */
package com.callalor.spacebuilder.user.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.DynamicGroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态分组列表，选中的分组被标记
 */
public class DynamicGroupAdapter extends BaseAdapter {

	private final Context context;

	private List<DynamicGroupBean> beans = new ArrayList<DynamicGroupBean>();

	/**
	 * Index into beans, 0 by default, so the first group is marked before setData runs; an index
	 * outside the list marks none.
	 */
	private int active;

	public DynamicGroupAdapter(Context context) {
		this.context = context;
	}

	/**
	 * @param active 选中分组的序号
	 */
	public void setData(List<DynamicGroupBean> beans, int active) {
		this.beans = beans;
		this.active = active;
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
		// The row layout's root must be a TextView for this cast; reuse works because both text
		// and selection are set on every call.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_dynamic_group_list, parent, false));
		view.setText(beans.get(position).getCategoryName());
		view.setSelected(position == active);
		return view;
	}
}
