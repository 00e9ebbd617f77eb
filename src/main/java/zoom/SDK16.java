/*
 * Wraps View.postOnAnimation in a class marked for API 16.
 */
package zoom;

import android.annotation.TargetApi;
import android.view.View;

/**
 * 在SDK_INT>=16时调用View.postOnAnimation()
 */
@TargetApi(16)
public class SDK16 {
    /**
     * Queues the runnable for the view's next animation frame; callers must run on API 16 or
     * higher.
     */
    public static void postOnAnimation(View view, Runnable runnable){
        view.postOnAnimation(runnable);
    }
}
