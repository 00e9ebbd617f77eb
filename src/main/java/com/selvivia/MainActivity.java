/*
 * Login screen that first checks onboarding and saved login state, then lets the user pick a
 * property and a community and sign in. A background thread fetches the property list into
 * spinner_ through handler case 17; choosing a property starts GetThread for its communities,
 * which case 1 loads into spinner and the static name-to-id map. The login button sends the name,
 * the MD5 password and the chosen community id through LandThread, and case 2 writes the reply
 * into the login-state file as flag#key before opening Home. getKey serves that key to other
 * screens from memory or from the file.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import interfaces.Get;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thread.GetThread;
import thread.LandThread;

import tools.GetTool;
import tools.Md5;

/*登录主界面*/
public class MainActivity extends Activity implements Get {

    private EditText main_et_1, main_et_2;
    private Button main_btn_1, main_btn_2;
    private Spinner spinner, spinner_;
    private TextView main_tv;
    private JSONObject jsonObject;
    private JSONArray array;
    /**
     * Written by both case 1 and case 2, which is why case 2 zeroes it before parsing a login
     * reply.
     */
    private int status;
    private String rows, resultMsg, selectedCommunity;
    private String response, flipper, passWord, userName, keyLine, loginParams;
    private int what;
    /**
     * Static community name to id map, filled from each community reply and never cleared; a
     * repeated name keeps the last id seen.
     */
    public static Map<String, String> map = new HashMap<>();
    /**
     * Static so it outlives this instance; set from the login reply's key field.
     */
    private static String key = null, spi;
    /**
     * While true, getKey reads the file; only a successful login on this instance sets it false so
     * getKey returns key from memory.
     */
    private boolean readKeyFromFile = true;


    /**
     * Holds one line flag#key: true# is written as soon as a login reply arrives and false#key
     * after a successful one, and onCreate treats a false flag as already logged in.
     */
    public static File loginStateFile = new File("data/data/com.selvivia/cache/foo.txt");//用于存储key和登录状态
    /**
     * Only its first line matters: if that line is null the user is sent to Flipper.
     */
    public static File flipperFile = new File("data/data/com.selvivia/cache/flipper.txt");
    public static File comIdFile = new File("data/data/com.selvivia/cache/comId.txt");//用于存储小区id


    /**
     * Parallel to propertyId: spinner_ position i selects propertyId i. Neither list is cleared,
     * so a second case 17 reply would append.
     */
    private List<String> propertys = new ArrayList<>();
    private List<String> propertyId = new ArrayList<>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            what = msg.what;
            switch (what) {
                case 1:
                    // The community reply is read from the message bundle under 001.
                    response = msg.getData().getString("001");
                    List<String> list = new ArrayList<>();
                    if (response != null) {
                        try {
                            jsonObject = new JSONObject(response);
                            status = jsonObject.getInt("status");
                            rows = jsonObject.getString("rows");
                            resultMsg = jsonObject.getString("msg");
                            // On a JSON error the loop stops, only earlier rows are kept in list
                            // and map, and status keeps its previous value.
                            JSONArray jsonArray = new JSONArray(rows);
                            for (int x = 0; x < jsonArray.length(); x++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(x);
                                String communityName = jsonObject.getString("Name");
                                String id = jsonObject.getString("Id");
                                list.add(communityName);
                                map.put(communityName, id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Status 1 with at least one community replaces the spinner's adapter;
                        // otherwise the server msg is shown.
                        if (status == 1) {
                            if (list.size() != 0) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, list);
                                spinner.setAdapter(adapter);
                            } else {
                                toast(resultMsg);
                            }
                        } else {
                            toast(resultMsg);
                        }
                    }
                    break;

                case 2:
                    String loginMsg = null;
                    status = 0; // 只认本次登录的回复
                    response = msg.getData().getString("002");
                    // Reset so getKey reads the file until this login succeeds.
                    readKeyFromFile = true;
                    // Written before the reply is parsed, so an unsuccessful login leaves the flag
                    // true and the next start stays on this screen.
                    String loginState = "true" + "#";
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(loginStateFile.getAbsoluteFile());
                        byte[] buffer = loginState.getBytes();
                        fileOutputStream.write(buffer);
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        jsonObject = new JSONObject(response);
                        loginMsg = jsonObject.getString("msg");
                        key = jsonObject.getString("key");
                        status = jsonObject.getInt("status"); // 各项都取到才算登录成功
                    } catch (Exception e) { // 回复为空或缺项
                        e.printStackTrace();
                    }
                    // The success branch needs status 1 and a msg other than 返回成功; status 1 with
                    // that exact msg shows the error toast.
                    if (status == 1) {
                        if (!loginMsg.equals("返回成功")) {
                            readKeyFromFile = false;
                            // e.g. key abc gives false#abc; onCreate takes the text before the
                            // last # as the flag and getKey the text after the first # as the key.
                            loginState = "false" + "#" + key;
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(loginStateFile.getAbsoluteFile());
                                byte[] buffer = loginState.getBytes();
                                fileOutputStream.write(buffer);
                                fileOutputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(MainActivity.this, Home.class);
                            // The key travels to Home under the extra name comId.
                            intent.putExtra("comId", key);
                            startActivity(intent);

                            finish();
                        } else {
                            toast("登陆错误！请退出后重新登陆");
                        }
                    } else {
                        toast(loginMsg);
                    }
                    break;
                case 17:
                    // Raw property reply posted in obj by the thread started in onCreate.
                    String str = (String) msg.obj;
                    if (str != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            int status = jsonObject.getInt("status");
                            String statusMsg = jsonObject.getString("msg");
                            if (status == 1) {
                                String rows = jsonObject.getString("rows");
                                JSONArray jsonArray = new JSONArray(rows);
                                for (int x = 0; x < jsonArray.length(); x++) {
                                    JSONObject o = jsonArray.optJSONObject(x);
                                    String property = o.getString("Name");
                                    String proId = o.getString("Id");
                                    propertys.add(property);
                                    propertyId.add(proId);
                                }
                                ArrayAdapter arrayAdapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, propertys);
                                spinner_.setAdapter(arrayAdapter);
                                // Each selection requests that property's communities with its
                                // ProId; case 1 is the branch that reads community rows.
                                spinner_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        String url = getResources().getString(R.string.http) + "/Login/GetComlist?ckCode=" + Md5.encryption("GetComlist") + "&ProId=" + propertyId.get(position);
                                        GetThread getThread = new GetThread(handler, url);
                                        getThread.start();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            } else {
                                Toast.makeText(MainActivity.this, statusMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    String name = null, password = null;
    private Properties properties;
    String savedComId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");

        setContentView(R.layout.activity_main);
        setTitle("登陆");
        ExitApp.getInstance().addActivity(this);
        try {
            // A missing or unreadable file is only logged, leaving flipper null.
            FileInputStream fileInputStream = new FileInputStream(flipperFile.getAbsoluteFile());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            flipper = bufferedReader.readLine();
            bufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // First run goes to Flipper and returns early, so no views are bound and no request
        // starts.
        if (flipper == null) {
            Intent intent = new Intent(MainActivity.this, Flipper.class);
            startActivity(intent);
            finish();
            return;
        }

        // Any value under extra xx stops the jump to Home below.
        String logoutExtra = getIntent().getStringExtra("xx");
        // Values stored by saveProUserInfo at the last login attempt; null when info.properties
        // can't be read.
        properties = getProprties();
        if (properties != null) {
            name = properties.getProperty("userName");
            password = properties.getProperty("passWord");
            savedComId = properties.getProperty("comId");
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(loginStateFile.getAbsoluteFile());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String stateLine = bufferedReader.readLine();
            bufferedReader.close();

            // A line without # makes substring throw, which the catch only logs. finish() does not
            // end onCreate, so after the jump to Home the views are still bound and the property
            // request still starts.
            String loginFlag = stateLine.substring(0, stateLine.lastIndexOf("#"));
            Log.d("截取", loginFlag + "aaa");
            if (logoutExtra == null) {
                if ("false".equals(loginFlag)) {
                    Intent intent = new Intent(MainActivity.this, Home.class);
                    intent.putExtra("comId", key);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        findId(); //初始化ID
        ClickListener();
        // The network call runs off the main thread and posts its result as what 17, so spinner_
        // is updated on the main thread.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                String url = getResources().getString(R.string.http) + "/Login/GetProperty?ckCode=" + Md5.encryption("GetProperty");
                String str = GetTool.Tool(url);
                Message msg = Message.obtain();
                msg.what = 17;
                msg.obj = str;
                handler.sendMessage(msg);
            }
        }.start();

        main_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.main_btn_1:
                        if (spinner.getSelectedItem() == null) break; // 小区列表未取回
                        userName = main_et_1.getText().toString().trim();
                        passWord = main_et_2.getText().toString().trim();
                        // The password goes out only as an MD5 hash.
                        loginParams = "Name=" + userName + "&Password=" + Md5.encryption(passWord);
                        selectedCommunity = spinner.getSelectedItem().toString();
                        // Id recorded from the community reply for the chosen name; it is also
                        // written alone to comIdFile before the request.
                        String comId = map.get(selectedCommunity);
                        try {
                            FileOutputStream fos = new FileOutputStream(comIdFile.getAbsoluteFile());
                            byte[] buffer = comId.getBytes();
                            fos.write(buffer);
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Login request; case 2 is the branch that handles a login reply.
                        LandThread mLandThread = new LandThread(loginParams, MainActivity.this, handler, rows, comId);
                        mLandThread.start();
                        // Saved right away, before any reply, whatever the login outcome.
                        saveProUserInfo(userName, passWord, comId);
                        break;
                }
            }
        });
    }

    private void ClickListener() {
    }

    /**
     * Must run before onCreate sets main_btn_1's listener and before any handler case touches the
     * spinners, since all of them use these fields.
     */
    private void findId() {
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner_ = (Spinner) findViewById(R.id.spinner_);
        main_et_1 = (EditText) findViewById(R.id.main_et_1);
        main_et_2 = (EditText) findViewById(R.id.main_et_2);
        main_btn_1 = (Button) findViewById(R.id.main_btn_1);
        main_btn_2 = (Button) findViewById(R.id.main_btn_2);
        main_tv = (TextView) findViewById(R.id.main_tv);
        main_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "本功能正在开发中!", Toast.LENGTH_SHORT).show();
            }
        });
        //注册功能
        main_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Main_Register.class);
                startActivity(intent);
            }
        });
    }

    private void toast(String str) {
        Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getKey() {
        // e.g. a line false#abc gives abc; a stored false flag alone does not switch this branch,
        // only a login on this instance does.
        if (readKeyFromFile == false) {
            return key;
        } else {
            try {
                FileInputStream fileInputStream = new FileInputStream(loginStateFile.getAbsoluteFile());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                keyLine = bufferedReader.readLine();
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return keyLine.substring(keyLine.indexOf("#") + 1, keyLine.length());
        }

    }

    @Override
    public void toast(Context context, String s) {

    }

    /**
     * 存储账号密码小区的方法
     */
    private boolean saveProUserInfo(String userName, String passWord, String comId) {
        // Overwrites info.properties in the app files directory with three keys; exceptions are
        // only logged and true is returned either way.
        File file = new File(this.getFilesDir(), "info.properties");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            Properties pro = new Properties();
            pro.setProperty("userName", userName);
            pro.setProperty("passWord", passWord);
            pro.setProperty("comId", comId);
            pro.store(fos, "info.properties");
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取账号密码小区id的方法
     */
    private Properties getProprties() {
        // Reads the same file saveProUserInfo writes; returns null if it is missing or can't be
        // loaded.
        File file = new File(this.getFilesDir(), "info.properties");
        try {
            FileInputStream fis = new FileInputStream(file);
            Properties pro = new Properties();
            pro.load(fis);
            fis.close();
            return pro;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
