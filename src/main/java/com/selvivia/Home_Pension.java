/*
 * Reuses Home_Service's layout and setup unchanged, and replaces only the title that
 * super.onCreate set.
 */
package com.selvivia;

import android.os.Bundle;

/**
 * 养老服务: 功能尚未开发, 与需求服务同一界面
 */
public class Home_Pension extends Home_Service {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("养老服务");
    }
}
