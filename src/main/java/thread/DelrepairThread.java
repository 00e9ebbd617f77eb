/*
 * Posts parameters to a URL on a background thread and sends the response string to a Handler as
 * message 39.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

public class DelrepairThread extends Thread {

	private Handler handler;
	private String url;
	private String pars;

	public DelrepairThread(String url, String pars, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.pars = pars;
	}

	@Override
	public void run() {
		try {
			String result = PostTool.Tool(url, pars);
			Message msg = Message.obtain();
			msg.what = 39;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
