/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 32.
 */
package thread;

import android.os.Handler;

/**
 * 小区活动get请求线程
 *
 */
public class Pager_1Thread extends NotificationThread {

	public Pager_1Thread(String url, Handler handler) {
		super(url, handler, 32);
	}
}
