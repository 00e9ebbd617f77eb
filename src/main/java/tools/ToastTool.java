/*
 * Shows a Toast from any thread. On the main thread it shows at once; on any other thread the same
 * call is posted to a Handler on the main Looper.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示小工具: 界面线程里直接显示, 工作线程里的提示交给界面线程显示
 */
public class ToastTool {
    public static void show(final Context context, final String text, final int duration) {
        // Compares Looper objects; a worker thread without a Looper gets null here and so also
        // takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
