/*
 * Posts the parameters to the URL on a background thread and sends the response to a
 * Handler as message 6.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

public class PassWordThread extends Thread {

	private Handler handler;
	private String url;
	private String pars;

	public PassWordThread(String url, String pars, Handler handler) {
		this.url = url;
		this.pars = pars;
		this.handler = handler;
	}

	@Override
	public void run() {

		// Stays null on failure, so message 6 is always sent, even with no response.
		String result = null;
		try {
			result = PostTool.Tool(url, pars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = result;
		msg.what = 6;
		handler.sendMessage(msg);
	}

}
