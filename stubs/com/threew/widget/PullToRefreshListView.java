/*
 * Stand-in for the outside pull-to-refresh widget (stubs/): the pull list of
 * com.handmark.pulltorefresh.library with this widget's calls. Model and refresh type: 1 for a pull
 * from the top, 2 from the bottom, 3 both.
 */
package com.threew.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;

public class PullToRefreshListView extends com.handmark.pulltorefresh.library.PullToRefreshListView {

	private int refreshType;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setModel(int model) {
		setMode(Mode.values()[model]);
	}

	public int getRefreshType() {
		return refreshType;
	}

	public void setOnRefreshListener(final PullToRefreshBase.OnRefreshListener listener) {
		setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> view) {
				refreshType = 1;
				listener.onRefresh();
			}

			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> view) {
				refreshType = 2;
				listener.onRefresh();
			}
		});
	}
}
