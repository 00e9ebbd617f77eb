/*
 * Wheel adapter over an array: one centred TextView per item (its toString text), an empty
 * TextView for empty slots, and a plain list of the registered DataSetObservers.
 */
package adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private Context context;
	private T[] items;// 条目数据
	/**
	 * Registered observers in registration order; unregistering removes only the first equal
	 * entry, so an observer added twice must be removed twice.
	 */
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView tv = newText(cachedView);
		// index must lie in 0..items.length-1 and items[index] must be non-null, since toString is
		// called on it; a reused view has only its text replaced.
		tv.setText(items[index].toString());
		return tv;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView tv = newText(cachedView);
		tv.setText("");
		return tv;
	}

	// 创建或复用条目TextView
	private TextView newText(View cachedView) {
		// A recycled TextView keeps whatever gravity, size and padding it already has; only null
		// or a view of another type leads to a new TextView.
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		// Converts 8dp of vertical padding to pixels, with the cast truncating: density 2.0 gives
		// 16 px, 1.5 gives 12 and 1.33 gives 10.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		return tv;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
