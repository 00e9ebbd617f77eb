/*
 * Copies the ca extra into Cause on its own intent before super.onCreate, so the value is already
 * under Cause when Other_Upload's onCreate runs.
 */
package com.selvivia;

import android.os.Bundle;

/**
 * 我的互动详情: 与他人互动详情相同, 失败原因在"ca"中传来
 */
public class MyInteraction extends Other_Upload {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Cause", getIntent().getStringExtra("ca"));
        super.onCreate(savedInstanceState);
    }
}
