/*
 * Declares a callback contract pairing a toast display with a key lookup.
 */
package interfaces;

import android.content.Context;

/**
 * 自定义接口
 * 
 */
public interface Get {

	public abstract void toast(Context context, String s);

	public abstract String getKey();
}
