/*
 * Submits an evaluation as a POST on a background thread and sends the response string to a
 * Handler as message 38.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

/**
 * 评价
 * 
 * 
 */
public class SubmitEvaluateThread extends Thread {
	private Handler handler;
	private String url;
	private String pars;

	public SubmitEvaluateThread(String url, String pars, Handler handler) {
		this.url = url;
		this.pars = pars;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			String result = PostTool.Tool(url, pars);
			Message msg = Message.obtain();
			msg.what = 38;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
