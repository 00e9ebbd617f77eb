/*
 * Posts parameters to a URL on a background thread and sends the response string to a Handler as
 * message 24.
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
public class SetRepairThread extends Thread {
	private Handler handler;
	private String url;
	private String parameter;

	public SetRepairThread(String url, String parameter, Handler handler) {
		this.url = url;
		this.parameter = parameter;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			String result = PostTool.Tool(url, parameter);
			Message msg = Message.obtain();
			msg.what = 24;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

}
