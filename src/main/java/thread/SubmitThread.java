/*
 * Submits a titled entry with image data as a form POST on a background thread and reports the
 * response to a Handler as message 19.
 */
package thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.net.SocketTimeoutException;

import tools.PostTool;
import tools.ToastTool;

public class SubmitThread extends Thread {

	private String url;
	private String title;
	private String detail;
	private StringBuffer sb;
	private Handler handler;
	private Context context;
	private String ckCode;
	private String id;

	public SubmitThread(String url, String ckCode, String id, String title, String detail, StringBuffer sb,
			Handler handler, Context context) {
		this.url = url;
		this.ckCode = ckCode;
		this.title = title;
		this.detail = detail;
		this.sb = sb;
		this.id = id;
		this.handler = handler;
		this.context = context;
	}

	@Override
	public void run() {
		// Prepares a Looper for this worker thread; the timeout Toast below is posted to the UI
		// thread, where it shows.
		Looper.prepare();
		// Values are joined without encoding, with Id left empty and Img taken from the
		// StringBuffer, so callers must pass already encoded title and detail.
		String parameter = "ckCode=" + ckCode + "&key=" + id + "&Id=&Title=" + title + "&Detail=" + detail + "&Img="
				+ sb.toString();
		String result = null;
		try {
			result = PostTool.Tool(url, parameter);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			ToastTool.show(context, "网络连接超时!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = result;
		msg.what = 19;
		handler.sendMessage(msg);
	}
}
