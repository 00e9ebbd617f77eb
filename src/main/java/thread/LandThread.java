/*
 * Builds a login GET URL from the app's http base string resource, fetches it on a background
 * thread and sends the response in a Bundle under "002" with message code 2.
 */
package thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selvivia.R;

import tools.GetTool;
import tools.Md5;

/**
 * 网络请求线程 get传参
 *
 */
public class LandThread extends Thread {

	private Handler handler;
	private String string;
	private String s;
	private Context context;
	private String spinner;

	public LandThread(String string, Context context, Handler handler, String s, String spinner) {
		super();
		this.string = string;
		this.context = context;
		this.handler = handler;
		this.s = s;
		this.spinner = spinner;
	}

	@Override
	public void run() {
		// The path is the base, then /Login/Login?, then the caller's query string, then ckCode as
		// Md5.encryption("HLogin") and comId from spinner; string must already be an encoded
		// key=value list, as nothing here escapes it.
		String path = context.getResources().getString(R.string.http) + "/Login/Login?" + string + "&ckCode="
				+ Md5.encryption("HLogin") + "&comId=" + spinner;
		String Tool = GetTool.Tool(path);
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("002", Tool);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
