/*
 * Shows the home_service layout under its own title and registers with ExitApp, so a later exit()
 * finishes it; Home_Pension extends it.
 */
package com.selvivia;

import android.app.Activity;
import android.os.Bundle;

/**
 * 需求服务: 功能尚未开发
 */
public class Home_Service extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_service);
        setTitle("需求服务");
        ExitApp.getInstance().addActivity(this);
    }
}
