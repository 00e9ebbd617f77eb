/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 9.
 */
package thread;

import android.os.Handler;

/**
 * 报修图片get请求线程
 *
 */
public class RepairThread extends NotificationThread {

	public RepairThread(String url, Handler handler) {
		super(url, handler, 9);
	}
}
