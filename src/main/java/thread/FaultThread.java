/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 8.
 */
package thread;

import android.os.Handler;

/**
 * 报修列表get请求线程
 *
 */
public class FaultThread extends NotificationThread {

	public FaultThread(String url, Handler handler) {
		super(url, handler, 8);
	}
}
