/*
 * Plain wheel view: a vertical LinearLayout showing the adapter's items around the current one
 * (up to the visible count, the current one highlighted). A vertical drag moves the current item
 * one step per item height; each change of the current item is told to the changing listeners.
 */
package widget;

import adapter.WheelViewAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

	private WheelViewAdapter viewAdapter;// 数据适配器
	private int visibleItems = 5;// 可见条目数
	private int currentItem = 0;// 当前条目
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private float lastY;// 上次触摸位置

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** 设置适配器,当前条目回到0 **/
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		rebuild();
	}

	/** 设置可见条目数量 **/
	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 设置当前条目,改变时通知监听 **/
	public void setCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	// 重建可见条目,当前条目居中并高亮
	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			View v;
			if (i >= 0 && i < viewAdapter.getItemsCount()) {
				v = viewAdapter.getItem(i, null, this);
			} else {
				v = viewAdapter.getEmptyItem(null, this);
			}
			if (i == currentItem) {
				v.setBackgroundColor(0x332196F3);
			}
			addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	// 上下拖动,每移动一个条目高度切换一个条目
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = getChildCount() == 0 ? 0 : getHeight() / getChildCount();
			if (itemHeight > 0 && viewAdapter != null) {
				int steps = (int) ((lastY - event.getY()) / itemHeight);
				if (steps != 0) {
					lastY -= steps * itemHeight;
					int index = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1,
							currentItem + steps));
					setCurrentItem(index);
				}
			}
			break;
		}
		return true;
	}
}
