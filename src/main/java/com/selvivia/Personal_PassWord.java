/*
 * Changes the user's password. The button reads the old password, the new one and its repeat,
 * trims them, runs each through PostTool.encode, and sends them with ckCode, key and type=H to the
 * updatepwd URL on a PassWordThread. The reply returns through the handler, which reads "msg" and
 * "status" from the JSON, shows msg in a toast and closes the activity only when status is 1.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import interfaces.Get;


import org.json.JSONException;
import org.json.JSONObject;

import thread.PassWordThread;

import tools.Md5;
import tools.PostTool;

/**
 * @function 密码修改
 */

public class Personal_PassWord extends Activity implements Get {
    /**
     * Old password, new password and the repeated new password, in that order.
     */
    private EditText password_et_1, password_et_2, password_et_3;
    private Button password_btn;
    /**
     * Result of the latest reply; the handler resets it to 0 before each parse.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_password);
        setTitle("密码修改");

        //将本活动添加入将要销毁的容器中
        ExitApp.getInstance().addActivity(this);

        //旧密码编辑框
        password_et_1 = (EditText) findViewById(R.id.password_et_1);
        //新密码编辑框
        password_et_2 = (EditText) findViewById(R.id.password_et_2);
        //再次输入新密码编辑框
        password_et_3 = (EditText) findViewById(R.id.password_et_3);
        //提交修改按钮
        password_btn = (Button) findViewById(R.id.password_btn);
        //设置监听
        password_btn.setOnClickListener(new View.OnClickListener() {
            // Empty fields are not blocked here; they are still encoded and sent as empty values.
            @Override
            public void onClick(View view) {
                //旧密码
                String password_1 = password_et_1.getText().toString().trim();
                //新密码
                String password_2 = password_et_2.getText().toString().trim();
                //再次输入的新密码
                String password_3 = password_et_3.getText().toString().trim();
                //向服务器发送请求
                String params = "ckCode=" + Md5.encryption("updatepwd") + "&key=" + getKey()
                        + "&type=H" + "&OldPwd=" + encodeParam(password_1)
                        + "&NewPwd=" + encodeParam(password_2) + "&Repwd=" + encodeParam(password_3);
                // Each click starts a new thread, so repeated clicks send repeated requests.
                new PassWordThread(getResources().getString(R.string.http)
                        + "/WorkerAction/updatepwd", params, handler).start();
            }
        });
    }

    /**
     * Every value the user typed goes through PostTool.encode before being joined into the
     * &-separated parameter string.
     */
    private static String encodeParam(String value) {
        return PostTool.encode(value);
    }

    @Override
    public String getKey() {
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    //使用Handler异步方式取数据
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The handler expects the thread to post a String or null in obj.
            String response = (String) msg.obj;
            // Stays null if the reply cannot be parsed, and is then passed to the toast as is.
            String msg1 = null;
            status = 0; // 只认本次的回复
            // A null or empty reply shows no toast and leaves the activity open.
            if (response != null && !response.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    msg1 = jsonObject.getString("msg");
                    // If "msg" is missing, getString throws first, so status keeps the reset value
                    // 0 and the activity stays open.
                    status = jsonObject.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The reply's message is shown in both branches; only status 1 also finishes the
                // activity.
                if (status == 1) {
                    toast(Personal_PassWord.this, msg1);
                    finish();
                } else {
                    toast(Personal_PassWord.this, msg1);
                }
            }
        }
    };
}
