/*
 * Listener told by a WheelView each time its current item changes.
 */
package widget;

public interface OnWheelChangedListener {

	/**
	 * 当前条目改变时回调
	 * 
	 * @param wheel
	 *            改变的WheelView
	 * @param oldValue
	 *            旧的当前条目
	 * @param newValue
	 *            新的当前条目
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
