/*
 * Stand-in for the outside pull-to-refresh library (stubs/): written here from its callers. A drag
 * down at the top of the view, or up at its bottom, past THRESHOLD pixels starts a refresh, which
 * lasts until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	static final int SLOP = 16;

	static final int THRESHOLD = 100;

	/**
	 * Four modes only: the library's Mode also has MANUAL_REFRESH_ONLY, which this stub lacks.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final T mRefreshableView;

	private Mode mode = Mode.PULL_FROM_START;

	private OnRefreshListener2<T> listener;

	private float downY;

	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** shows whether a refresh runs */
	protected abstract void onRefreshing(boolean refreshing);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		onRefreshing(false);
	}

	private boolean canPull(float dy, int min) {
		if (refreshing) {
			return false;
		}
		if (dy > min) {
			return (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && isReadyForPullStart();
		}
		return dy < -min && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		return event.getAction() == MotionEvent.ACTION_MOVE && canPull(event.getY() - downY, SLOP);
	}

	/**
	 * Nothing moves while dragging. A refresh starts only on release after more than THRESHOLD
	 * pixels, whereas the library moves its loading header with the finger and refreshes on
	 * release once that header is pulled fully out.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dy = event.getY() - downY;
			if (canPull(dy, THRESHOLD)) {
				refreshing = true;
				onRefreshing(true);
				if (listener != null) {
					if (dy > 0) {
						listener.onPullDownToRefresh(this);
					} else {
						listener.onPullUpToRefresh(this);
					}
				}
			}
		}
		return true;
	}
}
