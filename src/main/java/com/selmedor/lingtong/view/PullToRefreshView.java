/*
 * Vertical layout that wraps one AdapterView between an inflated header and footer and moves them
 * by touch. The header's top margin is the only scroll position: -headerHeight hides the header, 0
 * shows all of it, and values below -headerHeight lift the content to reveal the footer. The touch
 * handlers decide when a drag belongs to the layout, pull moves the margin and arms a state, and
 * release either starts a refresh or springs back. The caller must then call the matching
 * RefreshComplete method.
 */
package com.selmedor.lingtong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratix.lingtong.R;

/**
 * 下拉刷新、上拉加载的布局：头部在内容上方（负的上边距藏起），尾部在内容下方
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;
	/**
	 * Per-edge state. REFRESHING lasts until the matching complete call, and no new pull starts
	 * while either edge is refreshing.
	 */
	private static final int STATE_PULL = 0, STATE_RELEASE = 1, STATE_REFRESHING = 2;

	private View mHeaderView, mFooterView;
	private AdapterView<?> mAdapterView;
	private ImageView mHeaderImage, mFooterImage;
	private ProgressBar mHeaderProgress, mFooterProgress;
	private TextView mHeaderText, mFooterText, mUpdateText;
	private int mHeaderHeight, mFooterHeight, mMinHeight, mTouchSlop;
	private int mHeaderState = STATE_PULL, mFooterState = STATE_PULL;
	private int mPullState = PULL_NONE;
	private int mLastMotionY;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// 30dp in pixels, rounded (60 at density 2). It is the minimum for both the header and
		// footer heights.
		mMinHeight = (int) (30 * getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 头部
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mUpdateText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		// The header goes in at index 0 with a top margin of minus its height, so at rest it sits
		// just above the content, out of view.
		mHeaderHeight = measureHeight(mHeaderView);
		LayoutParams hp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		hp.topMargin = -mHeaderHeight;
		// Among the XML children, the last AdapterView found becomes the content. With none, every
		// pull is refused.
		addView(mHeaderView, 0, hp);
		// 内容列表
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof AdapterView<?>)
				mAdapterView = (AdapterView<?>) getChildAt(i);
		// 尾部
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterHeight = measureHeight(mFooterView);
		// Appended after the content, so the footer only shows once the header margin drops below
		// -headerHeight.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	/** 测量高度，为0时用最小值 */
	private int measureHeight(View v) {
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return Math.max(v.getMeasuredHeight(), mMinHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Takes over the gesture only after a move past touch slop toward a pullable edge. Smaller
		// moves leave mLastMotionY at the down point, so the distance adds up and is applied all
		// at once.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			if (Math.abs(deltaY) > mTouchSlop && isRefreshViewScroll(deltaY)) {
				pull(deltaY);
				mLastMotionY = y;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		// Returning true on down keeps later events coming here when no child takes the touch.
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// Once a pull has started, every move keeps driving it in either direction, so the
			// header can be pushed back. Otherwise a move may still start a pull.
			if (mPullState != PULL_NONE || (deltaY != 0 && isRefreshViewScroll(deltaY))) {
				pull(deltaY);
				mLastMotionY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The last stretch before lifting is applied so that release sees the final margin.
			if (mPullState != PULL_NONE && y != mLastMotionY)
				pull(y - mLastMotionY);
			release();
			return true;
		}
		return super.onTouchEvent(e);
	}

	/** 判断是否该拉出头部（列表在顶部）或尾部（列表已到底） */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mHeaderState == STATE_REFRESHING || mFooterState == STATE_REFRESHING)
			return false;
		if (mAdapterView == null)
			return false;
		// Pulling down is allowed when the list is empty or its first item sits fully at the top
		// padding.
		if (deltaY > 0) {
			View child = mAdapterView.getChildAt(0);
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN;
				return true;
			}
		} else if (deltaY < 0) {
			// Pulling up needs a visible last child that is the adapter's last item and ends
			// within the bottom padding, so an empty list cannot pull up.
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (last != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	/** 按手指移动改变头部上边距 */
	private void pull(int deltaY) {
		int top = getHeaderTopMargin() + deltaY;
		if (mPullState == PULL_DOWN) {
			// Kept at or above -headerHeight. With a 60px header, dragging 60px down moves the
			// margin from -60 to 0, which arms release.
			top = Math.max(top, -mHeaderHeight);
			setHeaderTopMargin(top);
			mHeaderState = top >= 0 ? STATE_RELEASE : STATE_PULL;
			mHeaderText.setText(mHeaderState == STATE_RELEASE ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
		} else if (mPullState == PULL_UP) {
			// Kept at or below -headerHeight. With a 60px header and a 50px footer, a margin of
			// -110 reveals 50px of footer: -(-110 + 60) = 50 >= 50, which arms release.
			top = Math.min(top, -mHeaderHeight);
			setHeaderTopMargin(top);
			mFooterState = -(top + mHeaderHeight) >= mFooterHeight ? STATE_RELEASE : STATE_PULL;
			mFooterText.setText(mFooterState == STATE_RELEASE ? R.string.pull_to_refresh_footer_release_label
					: R.string.pull_to_refresh_footer_pull_label);
		}
	}

	/** 松手：过了阈值就刷新，否则弹回 */
	private void release() {
		// An unarmed pull springs back to -headerHeight, and the pull state is cleared either way.
		if (mPullState == PULL_DOWN) {
			if (mHeaderState == STATE_RELEASE)
				headerRefreshing();
			else
				setHeaderTopMargin(-mHeaderHeight);
		} else if (mPullState == PULL_UP) {
			if (mFooterState == STATE_RELEASE)
				footerRefreshing();
			else
				setHeaderTopMargin(-mHeaderHeight);
		}
		mPullState = PULL_NONE;
	}

	private void headerRefreshing() {
		// A margin of 0 keeps the whole header in view during the refresh.
		mHeaderState = STATE_REFRESHING;
		setHeaderTopMargin(0);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null)
			mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		mFooterState = STATE_REFRESHING;
		// Lifts the content by exactly the footer height so the whole footer stays visible.
		setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
		mFooterImage.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null)
			mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * Returns to rest; clearing REFRESHING lets new pulls start again.
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderState = STATE_PULL;
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		mUpdateText.setText(lastUpdated);
		mUpdateText.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		onHeaderRefreshComplete();
	}

	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterState = STATE_PULL;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again makes layout run with the new margin.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
