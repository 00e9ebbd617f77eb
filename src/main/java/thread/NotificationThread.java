/*
 * Performs a GET request through GetTool on a background thread and passes the response string to
 * a Handler.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.GetTool;

/**
 * get请求线程
 *
 */
public class NotificationThread extends Thread {

	private String url;
	private Handler handler;
	private int what = 7;

	public NotificationThread(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	// 其他get请求线程只换消息码
	protected NotificationThread(String url, Handler handler, int what) {
		this(url, handler);
		this.what = what;
	}

	@Override
	public void run() {
		String result = GetTool.Tool(url);
		Message msg = Message.obtain();
		msg.obj = result;
		// Code 7 (or the subclass's code) marks this as the result, with the string in obj.
		msg.what = what;
		handler.sendMessage(msg);
	}
}
