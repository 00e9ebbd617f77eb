/*
 * Posts str2 as parameters to the URL in str1 on a background thread and sends the response to a
 * Handler as message 6.
 */
package thread;

import android.os.Handler;
import android.os.Message;

import tools.PostTool;

public class PassWordThread extends Thread {

	private Handler handler;
	private String str1;
	private String str2;

	public PassWordThread(String str1, String str2, Handler handler) {
		this.str1 = str1;
		this.str2 = str2;
		this.handler = handler;
	}

	@Override
	public void run() {

		// Stays null on failure, so message 6 is always sent, even with no response.
		String tool = null;
		try {
			tool = PostTool.Tool(str1, str2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = tool;
		msg.what = 6;
		handler.sendMessage(msg);
	}

}
