/*
 * Static state shared by the whole process: an activity list and an integer num, initially 9.
 */
package tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义公共变量类
 */
public class PublicWay {
    /**
     * 一个列表,装载所有的activity
     */
    public static List<Activity> activityList = new ArrayList<Activity>();
    public static int num = 9;
}
