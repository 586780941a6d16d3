/*
 * Stand-in for the outside pull-to-refresh widget (stubs/): its listener type. The list itself is
 * the one of com.handmark.pulltorefresh.library, shared.
 */
package com.threew.widget;

public abstract class PullToRefreshBase {

	public interface OnRefreshListener {

		void onRefresh();
	}
}
