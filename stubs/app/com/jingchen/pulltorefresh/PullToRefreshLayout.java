/*
 * Stand-in of the pull-to-refresh layout library (com.jingchen.pulltorefresh): a layout around one
 * list. Pulling the list down while it is at its top calls onRefresh, pulling it up while it is at its
 * bottom calls onLoadMore; each shows its picture (setGifRefreshView / setGifLoadmoreView) above or
 * below the list until refreshFinish / loadmoreFinish.
 */
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PullToRefreshLayout extends LinearLayout {
	public static final int SUCCEED = 0;

	public interface OnPullListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private OnPullListener mListener;
	private ImageView refreshView, loadmoreView;
	private View pullableView;
	// 拉动多远才算刷新/加载
	private float pullDistance;
	private float downY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		refreshView = new ImageView(context);
		loadmoreView = new ImageView(context);
		refreshView.setVisibility(GONE);
		loadmoreView.setVisibility(GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pullableView = getChildAt(0);
		pullableView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(refreshView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(loadmoreView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnPullListener(OnPullListener listener) {
		mListener = listener;
	}

	public void setGifRefreshView(Drawable drawable) {
		refreshView.setImageDrawable(drawable);
	}

	public void setGifLoadmoreView(Drawable drawable) {
		loadmoreView.setImageDrawable(drawable);
	}

	/**
	 * In this stub, refreshResult is ignored and the picture is hidden at once, unlike the
	 * library, which first shows a success or failure state for the result before hiding the
	 * header.
	 */
	public void refreshFinish(int refreshResult) {
		refreshView.setVisibility(GONE);
	}

	/**
	 * Here too refreshResult is ignored and the picture is hidden at once.
	 */
	public void loadmoreFinish(int refreshResult) {
		loadmoreView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return false;
		}
		// 列表在顶部时下拉、在底部时上拉才由本布局接管
		float dy = ev.getY() - downY;
		return (dy > 0 && !pullableView.canScrollVertically(-1)) || (dy < 0 && !pullableView.canScrollVertically(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
			float dy = ev.getY() - downY;
			if (dy > pullDistance && refreshView.getVisibility() == GONE) {
				refreshView.setVisibility(VISIBLE);
				mListener.onRefresh(this);
			} else if (dy < -pullDistance && loadmoreView.getVisibility() == GONE) {
				loadmoreView.setVisibility(VISIBLE);
				mListener.onLoadMore(this);
			}
		}
		return true;
	}
}
