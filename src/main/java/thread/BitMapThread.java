/*
 * Downloads one image off the UI thread through BitMapTool.Tool and gives the resulting Bitmap to
 * the supplied Handler.
 */
package thread;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import tools.BitMapTool;

/**
 * 自定义下载图片工具类
 * 
 * 
 */
public class BitMapThread extends Thread {
	private String url;
	private Handler handler;

	public BitMapThread(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		Bitmap b = BitMapTool.Tool(url);
		Message msg = Message.obtain();
		msg.obj = b;
		// Code 4 tells the receiving Handler that obj holds a Bitmap.
		msg.what = 4;
		handler.sendMessage(msg);

	}
}
