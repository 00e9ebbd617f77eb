/*
 * Performs a GET request through GetTool on a background thread and returns the text in a Bundle
 * under key "003" with message code 3.
 */
package thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import tools.GetTool;

/**
 * 网络请求线程 get传参
 * 
 * 
 */
public class InfoThread extends Thread {

	private Handler handler;
	private String url;

	public InfoThread(String url, Handler handler) {
		super();
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		String result = GetTool.Tool(url);
		Message msg = new Message();
		msg.what = 3;
		Bundle bundle = new Bundle();
		// Receivers read the response with getData().getString("003").
		bundle.putString("003", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
