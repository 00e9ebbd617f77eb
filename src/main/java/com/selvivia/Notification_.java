/*
 * Fills two TextViews from the launching intent, putting the strings2 extra in the first and the
 * strings extra in the second, and registers with ExitApp so exit() can finish this screen.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 通知详情
 */
public class Notification_ extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_);
        setTitle("通知详情");
        ExitApp.getInstance().addActivity(this);
        Intent intent = getIntent();
        TextView notification_tv_1 = (TextView) findViewById(R.id.notification_tv_1);
        TextView notification_tv_2 = (TextView) findViewById(R.id.notification_tv_2);
        notification_tv_1.setText(intent.getStringExtra("strings2"));
        notification_tv_2.setText(intent.getStringExtra("strings"));
    }
}
