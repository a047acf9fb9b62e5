package com.zendano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that calls onRefresh when it is pulled down at its top by more than 60dp and let go.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int PULL_DP = 60;

	private OnRefreshListener refreshListener;
	private float startY = -1;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setonRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// a row may have taken the DOWN; the pull counts from where the list is at its top
			if (startY < 0 && atTop())
				startY = ev.getY();
			else if (startY >= 0 && !atTop())
				startY = -1;
			break;
		case MotionEvent.ACTION_UP:
			float pulled = startY < 0 ? 0 : ev.getY() - startY;
			startY = -1;
			if (pulled > PULL_DP * getResources().getDisplayMetrics().density
					&& refreshListener != null)
				refreshListener.onRefresh();
			break;
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
