/*
 * Advances the ViewFlipper's pages on taps and leftward flings, and moves back on rightward
 * flings. Past the last page it writes a marker to MainActivity.flipperFile, opens MainActivity
 * and finishes.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import java.io.FileOutputStream;

/**
 * 引导页: 首次启动时显示, 点击或向左滑动翻到下一页, 最后一页进入登录
 */
public class Flipper extends Activity {

    private ViewFlipper flipper_vf;
    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flipper);
        setTitle("欢迎");
        ExitApp.getInstance().addActivity(this);
        flipper_vf = (ViewFlipper) findViewById(R.id.flipper_vf);
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture; otherwise the detector delivers
                // no later tap or fling callbacks.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                next();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float x = e2.getX() - e1.getX();
                // A fling counts only if it moves more than 100 px horizontally and further
                // horizontally than vertically: dx -150 with dy 40 goes forward, while dx -80, or
                // dx -150 with dy 200, is ignored.
                if (Math.abs(x) > 100 && Math.abs(x) > Math.abs(e2.getY() - e1.getY())) {
                    if (x < 0) {
                        // 向左滑: 下一页
                        next();
                    } else if (flipper_vf.getDisplayedChild() > 0) {
                        // 向右滑: 上一页
                        flipper_vf.showPrevious();
                    }
                }
                // Flings are reported as handled even when they change nothing.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes through the detector, whose result decides whether the
        // event counts as handled.
        return detector.onTouchEvent(event);
    }

    /**
     * 翻到下一页; 已是最后一页时记下引导已看过, 进入登录
     */
    private void next() {
        // Advances only while a later child exists: with 3 pages, children 0 and 1 move forward
        // and child 2 leaves the guide.
        if (flipper_vf.getDisplayedChild() < flipper_vf.getChildCount() - 1) {
            flipper_vf.showNext();
        } else {
            try {
                // Overwrites the file with the text true and a newline; a failure is only logged,
                // and MainActivity still opens.
                FileOutputStream fileOutputStream = new FileOutputStream(MainActivity.flipperFile.getAbsoluteFile());
                fileOutputStream.write("true\n".getBytes());
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
