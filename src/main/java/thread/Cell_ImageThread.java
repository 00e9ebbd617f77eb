/*
 * Downloads a list of images one after another on a background thread with BitMapTool.Tool, then
 * posts them all to a Handler as message 51.
 */
package thread;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import tools.BitMapTool;

/**
 * 多个ip再一个list集合 线程下载
 *
 */
public class Cell_ImageThread extends Thread {
	private List<String> list;
	private Handler handler;
	private List<Bitmap> bitmaps;

	public Cell_ImageThread(List<String> list, Handler handler) {
		this.list = list;
		this.handler = handler;
	}

	@Override
	public void run() {
		bitmaps = new ArrayList<Bitmap>();
		// Bitmaps keep the order of the URLs, so index i matches list.get(i), and an empty list
		// sends an empty result.
		for (int i = 0; i < list.size(); i++) {
			bitmaps.add(BitMapTool.Tool(list.get(i)));

		}
		Message msg = Message.obtain();
		msg.what = 51;
		msg.obj = bitmaps;
		handler.sendMessage(msg);

	}
}
