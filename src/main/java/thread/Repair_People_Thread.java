/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 17.
 */
package thread;

import android.os.Handler;

/**
 * 维修人员get请求线程
 *
 */
public class Repair_People_Thread extends NotificationThread {

	public Repair_People_Thread(String url, Handler handler) {
		super(url, handler, 17);
	}
}
