/*
 * Defines what a wheel-style view needs from its data source: an item count, a view per index that
 * may reuse a cached view, a filler view for empty slots, and observer registration so the view
 * hears of data changes.
 */
package adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	

	/**
	 * Count of items that getItem can be asked for.
	 */
	int getItemsCount();
	
	/**
	 * 通过索引获得条目的View
	 * 
	 * @param index
	 *            定位
	 * @param cachedView
	 *            条目缓存View，用于复用，可能为null
	 * @param parent
	 *            父视图
	 * @return 条目View
	 */

	View getItem(int index, View cachedView, ViewGroup parent);
	
	/**
	 * 需要视图变空
	 * 
	 * @param cachedView
	 *            视图缓存变空，可以为空
	 * @param parent
	 *            父视图
	 * @return 变空的视图
	 */

	View getEmptyItem(View cachedView, ViewGroup parent);

	/**
	 * 注册Observer对象
	 * 
	 * @param observer
	 *            数据集Observer
	 */

	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 注销Observer对象
	 * 
	 * @param observer
	 *            数据集Observer
	 */

	void unregisterDataSetObserver(DataSetObserver observer);
}
