/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler as message 49.
 */
package thread;

import android.os.Handler;

/**
 * 社区互动get请求线程
 *
 */
public class Pager_1_MineThread extends NotificationThread {

	public Pager_1_MineThread(String url, Handler handler) {
		super(url, handler, 49);
	}
}
