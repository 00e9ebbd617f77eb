/*
 * Reconfigures Repair_Submit's form by setting action and target, which its submit, success dialog
 * and Back handling read, then replaces the title set in super.onCreate.
 */
package com.selvivia;

import android.os.Bundle;

/**
 * 发布互动: 与报修相同的表单, 提交到AddInteract, 成功后回到互动界面
 */
public class My_Upload extends Repair_Submit {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        action = "AddInteract";
        target = Home_Interaction.class;
        super.onCreate(savedInstanceState);
        setTitle("发布互动");
    }
}
