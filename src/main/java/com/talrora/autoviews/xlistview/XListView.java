package com.talrora.autoviews.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradalia.R;

/**
 * A ListView with a header row (position 0) and a footer row around the adapter's rows.
 * Pulling the list down past the header's height and letting go refreshes (onRefresh), tapping
 * the footer, or scrolling to the end when auto load is on, loads more (onLoadMore). Both stay
 * in their loading state until onLoad(). Header and footer are not selectable, so item clicks
 * only come from data rows, whose positions start at 1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	// the pulled distance counts this much less than the finger's
	private static final float OFFSET_RADIO = 1.8f;

	private View mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderHeight;

	private View mFooterView;
	private View mFooterLayout;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mEnableAutoLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	/**
	 * A value of -1 means no touch is being tracked. It is reset on up and on cancel.
	 */
	private float mLastY = -1;

	private IXListViewListener mListener;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.vw_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.header_hint_text);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.header_hint_time);
		// The full header height is fixed by the layout; the row starts closed.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		// The header is added here, before any setAdapter call, as older Android versions require.
		// This makes it position 0.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.vw_footer, this, false);
		mFooterLayout = mFooterView.findViewById(R.id.footer_layout);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.footer_hint_text);
		// A tap loads more even with auto load off. startLoadMore still checks mEnablePullLoad.
		mFooterView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);

		// This goes through super. A caller's own setOnScrollListener would replace it and end
		// auto load.
		super.setOnScrollListener(this);
		// This applies the default, so the footer's visibility matches mEnablePullLoad from the
		// start.
		setPullLoadEnable(mEnablePullLoad);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Only the inner layout is hidden; the footer row stays in the list and keeps its
		// position.
		mFooterLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	/**
	 * Text under the header's hint (e.g. the last refresh time); null hides it.
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
		// setText(null) alone would leave an empty line, so the view is also hidden.
		mHeaderTime.setVisibility(time == null ? View.GONE : View.VISIBLE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the three switches (pull refresh, pull load, auto load) at once; with loading true the
	 * header shows its loading state until onLoad(), without calling the listener (the screen
	 * requests its data itself).
	 */
	public void onStart(boolean pullRefresh, boolean pullLoad, boolean autoLoad, boolean loading) {
		setPullRefreshEnable(pullRefresh);
		setPullLoadEnable(pullLoad);
		setAutoLoadEnable(autoLoad);
		if (loading) {
			showRefreshing();
		}
	}

	/**
	 * Ends the refreshing and loading states once the data came back.
	 */
	public void onLoad() {
		// This may be called when neither state is on; it just resets both.
		mRefreshing = false;
		setHeaderHeight(0);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.header_hint_refresh_normal);

		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
	}

	private void showRefreshing() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.header_hint_refresh_loading);
	}

	private void startLoadMore() {
		// Repeat taps and scroll-end events are ignored while a load is pending, until onLoad
		// clears mLoading.
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move may arrive with no down recorded; measuring then starts from this event.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used, so resizing the header does not shift the reference point.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = mHeaderContent.getLayoutParams().height;
			// Pulling applies only with the list at its top. Once the header is open, moving up
			// shrinks it again.
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (visible > 0 || deltaY > 0)) {
				// For example, a header at 0 and a finger moving 90 px down gives 90 / 1.8 = 50
				// px. The height never drops below 0.
				visible = Math.max(0, (int) (visible + deltaY / OFFSET_RADIO));
				setHeaderHeight(visible);
				// The hint shows "ready" only beyond the full height: for a 100 px header, from
				// 101 px on.
				mHeaderHint.setText(visible > mHeaderHeight ? R.string.header_hint_refresh_ready
						: R.string.header_hint_refresh_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// refresh when pulled past the header's height, otherwise close the header again
			mLastY = -1;
			if (mEnablePullRefresh && !mRefreshing) {
				// The comparison is strict, so releasing at exactly the full height closes the
				// header.
				if (mHeaderContent.getLayoutParams().height > mHeaderHeight) {
					// The header opens at its full height, and mRefreshing blocks further pulls
					// until onLoad.
					showRefreshing();
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The list still gets every event, so it scrolls along with the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto load only after the user scrolled to the end, so a short list that fits on the
		// screen does not load again after each reply.
		if (mEnableAutoLoad && scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * What the screen does on a pull refresh and on a load more.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
