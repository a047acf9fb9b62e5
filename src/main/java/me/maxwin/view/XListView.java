/*
 * Runs pull-to-refresh and load-more on a ListView. During a pull, touch moves change the header
 * content's layout height, and a Scroller animates that height back through computeScroll. Every
 * height change goes through setHeaderVisibleHeight, which also drives the header's state between
 * NORMAL, READY and LOADING; that state sets the arrow, spinner and hint. The flags refreshing and
 * loadingMore are set when a callback fires and are cleared only by stopRefresh, stopLoadMore or
 * setPullLoadEnable. The list registers itself as its own scroll listener and passes each event on
 * to the caller's listener.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.zendano.R;

/**
 * ListView with pull-to-refresh and load-more.
 * 
 * The pull header is list position 0, so adapter row n is at position n + 1. Pulling down at the
 * top grows the header; releasing it past its full height calls onRefresh until stopRefresh.
 * With pull-load enabled, a click on the footer or a scroll that stops with the footer in view
 * calls onLoadMore until stopLoadMore. Neither header nor footer fires item clicks.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The caller must answer each callback with stopRefresh or stopLoadMore, or that action stays
	 * locked.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * LOADING is the header state only while refreshing is true.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	// the header grows by half the finger's travel
	private static final float PULL_RATIO = 2f;
	/**
	 * Duration of the slide-back animation of the header.
	 */
	private static final int SCROLL_BACK_MS = 400;

	private IXListViewListener listener;
	private OnScrollListener userScrollListener;
	private Scroller scroller;
	/**
	 * -1 means no drag is being tracked.
	 */
	private float lastY = -1;

	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private ImageView headerArrow;
	private View headerProgress;
	private Animation rotateUp, rotateDown;
	/**
	 * Full header height; releasing a pull taller than this starts a refresh.
	 */
	private int headerHeight;
	private int headerState = STATE_NORMAL;
	private boolean pullRefreshEnable = true;
	private boolean refreshing = false;

	private View footer;
	private View footerContent;
	private TextView footerHint;
	private View footerProgress;
	private boolean footerAdded = false;
	private boolean pullLoadEnable = false;
	private boolean loadingMore = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Calls super's setter so that this view itself is registered; the override below only
		// stores the caller's listener.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// the fixed-height part inside the content, whose height is what shows
		headerHeight = ((ViewGroup) headerContent).getChildAt(0).getLayoutParams().height;
		// The arrow turns up on entering READY and back down on leaving it; setFillAfter keeps it
		// turned.
		rotateUp = rotation(0, -180);
		rotateDown = rotation(-180, 0);
		// The null data and false isSelectable mean a tap on the header fires no item click.
		addHeaderView(header, null, false);
		setHeaderDividersEnabled(false);

		footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer content stays hidden until pull-load is enabled.
		setPullLoadEnable(false);
	}

	private Animation rotation(float from, float to) {
		Animation a = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(180);
		a.setFillAfter(true);
		return a;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// added once, here, so that it stays after the caller's own header views
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** Keeps the caller's listener; XListView itself stays the list's scroll listener. */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Enabling or disabling also clears a pending load and puts the footer back to its hint.
		loadingMore = false;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(View.INVISIBLE);
		footerHint.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		// Calls made while not refreshing are ignored, so an extra stopRefresh does nothing.
		if (refreshing) {
			refreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			footerProgress.setVisibility(View.INVISIBLE);
			footerHint.setVisibility(View.VISIBLE);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
		headerTime.setVisibility(View.VISIBLE);
	}

	private void startLoadMore() {
		// Refused while a refresh is running or a load is already in progress.
		if (!pullLoadEnable || loadingMore || refreshing)
			return;
		loadingMore = true;
		footerHint.setVisibility(View.INVISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Negative heights from pushing up are clamped to 0.
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);
		// While refreshing, the header stays in LOADING whatever its height.
		if (!refreshing) {
			setHeaderState(lp.height > headerHeight ? STATE_READY : STATE_NORMAL);
		}
	}

	private void setHeaderState(int state) {
		// A repeated state returns early, so the arrow animation does not restart on every move.
		if (state == headerState)
			return;
		if (state == STATE_LOADING) {
			headerArrow.clearAnimation();
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				headerArrow.startAnimation(rotateUp);
			} else if (headerState == STATE_READY) {
				headerArrow.startAnimation(rotateDown);
			}
			headerHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		headerState = state;
	}

	/** Slides the header back: to its full height while refreshing, else away. */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		int target = refreshing ? headerHeight : 0;
		// There is nothing to animate when the header is already hidden, or when a refresh is
		// running and the header is at or below full height. Example: refreshing, height 150 and
		// headerHeight 60 slides from 150 to 60 (a delta of -90) over 400 ms.
		if (height == 0 || (refreshing && height <= headerHeight))
			return;
		scroller.startScroll(0, height, 0, target - height, SCROLL_BACK_MS);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each frame sets the height through setHeaderVisibleHeight, so the state follows the
			// animation.
			setHeaderVisibleHeight(scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// a row may have taken the DOWN
			if (lastY == -1)
				lastY = ev.getRawY();
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows when the finger moves down at the top, and it shrinks when the
			// header is already open and the finger moves up. Example: dy = 30 adds 15 px.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || dy > 0)) {
				// Stops a running slide-back so the finger takes over from the animation.
				scroller.forceFinished(true);
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (dy / PULL_RATIO));
				// Keeps the list at its top while the header changes size.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// Only an UP past full height starts a refresh; a CANCEL just slides the header back.
			// resetHeaderHeight then settles at full height or hides the header.
			if (pullRefreshEnable && !refreshing && getHeaderVisibleHeight() > headerHeight
					&& (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				refreshing = true;
				setHeaderState(STATE_LOADING);
				if (listener != null) {
					listener.onRefresh();
				}
			}
			resetHeaderHeight();
			break;
		}
		// Passing the event to super keeps normal scrolling and row clicks working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// only after a real scroll, so a list that fits on screen loads by footer click
		if (scrollState == SCROLL_STATE_IDLE && footerAdded && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		if (userScrollListener != null) {
			// The caller's listener is called after this view's own handling.
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
