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
	private String string;
	private String url;

	public PostThread(String url, String s, Handler handler) {
		this.url = url;
		this.string = s;
		this.handler = handler;
	}

	@Override
	public void run() {

		// Stays null if PostTool throws, so the receiver must accept a null obj for message 5.
		String tool = null;
		try {
			tool = PostTool.Tool(url, string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = tool;
		msg.what = 5;
		handler.sendMessage(msg);
	}

}
