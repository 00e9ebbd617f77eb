/*
 * Downloads a list of images sequentially with BitMapTool.Tool on a background thread, then sends
 * the list to a Handler as message 16.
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
public class Repair_Thread extends Thread {
	private List<String> paths;
	private Handler handler;
	private List<Bitmap> bitmaps;

	public Repair_Thread(List<String> paths, Handler handler) {
		this.paths = paths;
		this.handler = handler;
	}

	@Override
	public void run() {
		bitmaps = new ArrayList<Bitmap>();
		// Results follow the path order one to one, and an empty path list sends an empty list.
		for (int i = 0; i < paths.size(); i++) {
			bitmaps.add(BitMapTool.Tool(paths.get(i)));

		}
		Message msg = Message.obtain();
		msg.what = 16;
		msg.obj = bitmaps;
		handler.sendMessage(msg);

	}
}
