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
	private String query;
	private String rows;
	private Context context;
	private String comId;

	public LandThread(String query, Context context, Handler handler, String rows, String comId) {
		super();
		this.query = query;
		this.context = context;
		this.handler = handler;
		this.rows = rows;
		this.comId = comId;
	}

	@Override
	public void run() {
		// The path is the base, then /Login/Login?, then the caller's query string, then ckCode as
		// Md5.encryption("HLogin") and comId; query must already be an encoded
		// key=value list, as nothing here escapes it.
		String path = context.getResources().getString(R.string.http) + "/Login/Login?" + query + "&ckCode="
				+ Md5.encryption("HLogin") + "&comId=" + comId;
		String result = GetTool.Tool(path);
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("002", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
