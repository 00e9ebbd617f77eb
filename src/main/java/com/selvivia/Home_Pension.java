package com.selvivia;

import android.app.Activity;
import android.os.Bundle;

/**
 * 养老服务: 功能尚未开发
 */
public class Home_Pension extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_service);
        setTitle("养老服务");
        ExitApp.getInstance().addActivity(this);
    }
}
