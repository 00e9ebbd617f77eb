/*
 * Keeps one process-wide list of the activities that registered themselves, in registration order.
 * exit() finishes each of them and then empties the list. getInstance creates the single instance
 * lazily on its first call.
 */
package com.selvivia;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 退出程序: 记下打开过的Activity,退出时全部关闭
 */
public class ExitApp {
    private List<Activity> activityList = new LinkedList<Activity>();
    private static ExitApp instance;

    private ExitApp() {
    }

    public static ExitApp getInstance() {
        if (instance == null) {
            instance = new ExitApp();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
