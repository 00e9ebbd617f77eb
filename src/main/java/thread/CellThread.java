/*
 * Runs a POST request on a background thread and reports the response string to a Handler as
 * message 36.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

/**
 * post传参线程 handler:用于接收消息
 */
public class CellThread extends Thread {

	private Handler handler;
	private String url;
	private String pars;

	public CellThread(String url, String pars, Handler handler) {
		this.handler = handler;
		this.url = url;
		this.pars = pars;
	}

	@Override
	public void run() {
		// Starts as null, so a failed request still sends message 36, with a null obj the receiver
		// must handle.
		String result = null;
		try {
			result = PostTool.Tool(url, pars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.what = 36;
		msg.obj = result;
		handler.sendMessage(msg);
	}
}
