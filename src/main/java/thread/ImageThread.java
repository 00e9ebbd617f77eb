/*
 * Downloads a single image with BitMapTool.Tool on a background thread, logs its path and delivers
 * the Bitmap to a Handler.
 */
package thread;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import tools.BitMapTool;

/**
 * 图片下载线程
 * 
 * 
 */
public class ImageThread extends Thread {
	// 图片的地址
	private String path;
	private Handler h;

	public ImageThread(String path, Handler h) {
		this.path = path;
		this.h = h;
	}

	@Override
	public void run() {
		Bitmap b = BitMapTool.Tool(path);
		Log.d("头图", path);
		Message msg = Message.obtain();
		msg.obj = b;
		// Shares code 51 with Cell_ImageThread, whose obj is a List, so one Handler cannot tell
		// them apart by code.
		msg.what = 51;
		h.sendMessage(msg);

	}
}
