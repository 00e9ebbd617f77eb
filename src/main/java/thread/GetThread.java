/*
 * Performs a GET request through GetTool on a background thread and returns the text in a Bundle
 * under key "001" with message code 1.
 */
package thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import tools.GetTool;

/**
 * handler get线程
 * 
 * 
 */
public class GetThread extends Thread {
	private Handler handler;
	private String url;

	public GetThread(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {

		String result = GetTool.Tool(url);
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		// Receivers read the result with getData().getString("001") rather than from obj.
		bundle.putString("001", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
