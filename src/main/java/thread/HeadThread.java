/*
 * Posts parameters to a URL on a background thread and sends the response string to a Handler as
 * message 48.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

/**
 * post传参线程
 *
 */
public class HeadThread extends Thread {
	private Handler handler;
	private String url;
	private String pars;

	public HeadThread(String url, String pars, Handler handler) {
		this.url = url;
		this.pars = pars;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			String result = PostTool.Tool(url, pars);
			Message msg = Message.obtain();
			msg.what = 48;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
