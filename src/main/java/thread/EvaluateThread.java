/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 37.
 */
package thread;

import android.os.Handler;

/**
 * 评价get请求线程
 *
 */
public class EvaluateThread extends NotificationThread {

	public EvaluateThread(String url, Handler handler) {
		super(url, handler, 37);
	}
}
