/*
 * Keeps, in a static field, the application Context of whatever Context is passed to init.
 */
package tools;

import android.content.Context;

/**
 * 资源工具: 记下应用的Context
 */
public class Res {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }
}
