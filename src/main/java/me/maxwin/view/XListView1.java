package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XListView for lists under a map header: load-more only, since the callers' onRefresh does
 * nothing and would leave the refresh header spinning. Its listener has its own name.
 */
public class XListView1 extends XListView {

	public interface IXListViewListener1 {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView1(Context context) {
		super(context);
		setPullRefreshEnable(false);
	}

	public XListView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPullRefreshEnable(false);
	}

	public void setXListViewListener1(final IXListViewListener1 l) {
		setXListViewListener(l == null ? null : new IXListViewListener() {
			@Override
			public void onRefresh() {
				l.onRefresh();
			}

			@Override
			public void onLoadMore() {
				l.onLoadMore();
			}
		});
	}
}
