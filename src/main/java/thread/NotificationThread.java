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

	private String str;
	private Handler handler;

	public NotificationThread(String str, Handler handler) {
		this.str = str;
		this.handler = handler;
	}

	@Override
	public void run() {
		String tool = GetTool.Tool(str);
		Message msg = Message.obtain();
		msg.obj = tool;
		// Code 7 marks this as the result, with the string in obj.
		msg.what = 7;
		handler.sendMessage(msg);
	}
}
