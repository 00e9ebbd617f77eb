/*
 * Posts a parameter string to a URL on a background thread and reports the response string to a
 * Handler as message 5.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

/**
 * post传参线程
 * 
 * 
 */
public class PostThread extends Thread {

	private Handler handler;
	private String pars;
	private String url;

	public PostThread(String url, String pars, Handler handler) {
		this.url = url;
		this.pars = pars;
		this.handler = handler;
	}

	@Override
	public void run() {

		// Stays null if PostTool throws, so the receiver must accept a null obj for message 5.
		String result = null;
		try {
			result = PostTool.Tool(url, pars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = result;
		msg.what = 5;
		handler.sendMessage(msg);
	}

}
