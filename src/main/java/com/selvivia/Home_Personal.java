/*
 * Shows and edits the signed-in resident's profile screen. onCreate binds the views, then starts
 * an InfoThread for the profile and a plain thread for the plate numbers; both report to the
 * main-thread handler, which tells replies apart by message code: 3 for the profile, 102 for
 * plates, 4 for the avatar bitmap and 5 for the save result. The profile reply fills the fields,
 * builds the usage spinner, wires the tenant link and starts a BitMapThread for the avatar. The
 * save button posts the edited fields through a PostThread, and the reply is shown with
 * DialogTool. Each request carries an Md5 ckCode of its action name plus the key from getKey.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import interfaces.Get;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thread.BitMapThread;
import thread.InfoThread;
import thread.PostThread;

import tools.DialogTool;
import tools.GetTool;
import tools.Md5;
import tools.PostTool;
import tools.Res;

/**
 * 个人信息
 */

public class Home_Personal extends Activity implements Get {
    
    /**
     * Parse state shared by handler cases 3 and 5; case 5 overwrites jsonObject, result and status
     * with the save reply.
     */
    private JSONObject jsonObject;
    private String result;
    private int status;
    private String statusMsg;
    private String rows;
    private String rowJson;
    private String postData;
    
    private Button personal_btn;
    /**
     * Opens the vehicle screen, passing comId along.
     */
    private Button personal_btn_2;                         //修改车位按钮
    
    /**
     * Static, so the last avatar outlives this activity and stays readable through getBitmap.
     */
    private static String texts = null;
    private static String del = null;
    private static Bitmap bitmap;

    private String nickName;             //昵称
    private String realName;             //真实姓名
    private String sex;                  //性别
    private String idCard;               //身份证
    private String tel;                  //电话
    private String mobi;                 //手机号
    private String communityId;          //小区
    private String floor;                //楼
    private String building;             //栋
    private String door;                 //门
    private String email;                //邮箱
    
    /**
     * comId and communityId are both read from the CommunityId key; comId is the one passed on to
     * the tenant and vehicle screens.
     */
    private String parking;              //车位
    private String photo;                //图片
    private String useType;              //住房类型
    private String comId;                //小区Id;
    private String loginName;            //用户手机号

    private EditText personal_et_1;
    private TextView personal_et_2;
    private TextView personal_et_3;
    private EditText personal_et_4;
    private EditText personal_et_5;
    private EditText personal_et_6;
    private TextView personal_et_7;
    private TextView personal_et_8;
    private TextView personal_et_9;
    private TextView personal_et_10;
    private EditText personal_et_11;
    private TextView personal_tv_12;
    private ImageView personal_iv;

    /**
     * Reused form-body buffer for the save request; it is emptied at the start of each save click.
     */
    StringBuffer sb = new StringBuffer("");
    private Spinner personal_sp;
    /**
     * Filled by message 102 and shown in listView8.
     */
    private List<String> cardNos = new ArrayList<String>();                   //存储车牌号
    private ListView listView8;
    /**
     * Spinner entries; their order sets the position matched against useType.
     */
    private List<String> useTypes = new ArrayList<String>();

    /**
     * Created on the thread running onCreate, so messages from the worker threads are handled on
     * the UI thread, where the views may be touched.
     */
    private Handler handler = new Handler() {                             //处理子线程返回结果
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Profile reply: the JSON string sits in the message bundle under the key 003.
                    case 3:
                        result = msg.getData().getString("003");
                        if (result != null) {
                            Log.d("数据mm", result);
                            try {
                                // If parsing fails, status keeps its earlier value, which is 0 on
                                // the first reply, so the toast branch runs.
                                jsonObject = new JSONObject(result);
                                status = jsonObject.getInt("status");
                                statusMsg = jsonObject.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (status == 1) {
                                try {
                                    rows = jsonObject.getString("rows");
                                    // rows holds a one-element array as text; cutting off its
                                    // first and last characters leaves the lone object, for
                                    // example [{"Sex":"M"}] becomes {"Sex":"M"}.
                                    rowJson = rows.substring(1, rows.length() - 1);
                                    jsonObject = new JSONObject(rowJson);
                                    building = jsonObject.getString("Building");
                                    floor = jsonObject.getString("Floor");
                                    communityId = jsonObject.getString("CommunityId");
                                    email = jsonObject.getString("Email");
                                    mobi = jsonObject.getString("Mobi");
                                    door = jsonObject.getString("Door");
                                    comId = jsonObject.getString("CommunityId");
                                    idCard = jsonObject.getString("IdCard");
                                    loginName = jsonObject.getString("LoginName");
                                    nickName = jsonObject.getString("NickName");
                                    parking = jsonObject.getString("Parking");
                                    realName = jsonObject.getString("RealName");
                                    sex = jsonObject.getString("Sex");
                                    tel = jsonObject.getString("Tel");
                                    photo = jsonObject.getString("Photo");                    //头像
                                    useType = jsonObject.getString("UseType");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // org.json returns the text null for a JSON null, so nickname, ID
                                // card and phone show a single space instead of that word.
                                if (nickName.equals("null")) {
                                    personal_et_1.setText(" ");
                                } else {
                                    personal_et_1.setText(nickName);
                                }
                                personal_et_2.setText(realName);
                                personal_et_3.setText(sex);
                                if (idCard.equals("null")) {
                                    personal_et_4.setText(" ");
                                } else {
                                    personal_et_4.setText(idCard);
                                }
                                if (tel.equals("null")) {
                                    personal_et_5.setText(" ");
                                } else {
                                    personal_et_5.setText(tel);
                                }
                                personal_et_6.setText(mobi);
                                personal_et_7.setText(communityId);
                                personal_et_8.setText(floor);
                                personal_et_9.setText(building);
                                personal_et_10.setText(door);
                                personal_et_11.setText(email);
                            } else {
                                Toast.makeText(Home_Personal.this, statusMsg, Toast.LENGTH_SHORT).show();
                            }

                            // Runs on success and on failure, so the spinner gets entries, and
                            // save can run, once any profile reply has arrived.
                            useTypes.add("空置");
                            useTypes.add("自住");
                            useTypes.add("出租");
                            ArrayAdapter arrayAdapter = new ArrayAdapter(Home_Personal.this, R.layout.spinner_textview, useTypes);
                            personal_sp.setAdapter(arrayAdapter);

                            // Selects the entry equal to the stored type; for example 自住 matches
                            // index 1, so setSelection(1, true) fires the spinner listener and
                            // hides the tenant link.
                            if (useType != null) {

                                for (int i = 0; i < useTypes.size(); i++) {
                                    if (useType.equals(useTypes.get(i))) {
                                        personal_sp.setSelection(i, true);                      //设置当前列表项为住房类型;
                                    }
                                }
                            }


                            // Set only after the profile arrives, so comId is already known when
                            // the tenant screen opens.
                            personal_tv_12.setOnClickListener(new View.OnClickListener() {              //出租时点击文本 跳转租客页面
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Home_Personal.this, Personal_Tenant.class);        //跳转到租客界面
                                    intent.putExtra("comId", comId);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            if (photo != null) {
                                // photo is a path relative to the base address in R.string.http.
                                String imgUrl = getResources().getString(R.string.http) + photo;

                                new BitMapThread(imgUrl, handler).start();
                            }
                        }
                        break;
                    case 102:
                        // Plate reply: the worker thread below puts the raw JSON in obj; when
                        // status is 1, each CardNo in the rows array is appended to cardNos.
                        String json = (String) msg.obj;
                        if (json != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String rows = jsonObject.getString("rows");
                                    JSONArray jsonArray = new JSONArray(rows);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject obj = jsonArray.optJSONObject(i);
                                        cardNos.add(obj.getString("CardNo"));
                                    }
                                    ArrayAdapter arrayAdapter = new ArrayAdapter(Home_Personal.this, R.layout.spinner_textview, cardNos);
                                    listView8.setAdapter(arrayAdapter);
                                    // A list inside a scrolling page would otherwise show only
                                    // part of its items, so its height is set to fit every row.
                                    setListViewHeightBasedOnChildren(listView8);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 4:
                        if (msg != null) {
                            // Message 4 carries the decoded avatar in obj; it is kept in the
                            // static field as well as shown.
                            bitmap = (Bitmap) msg.obj;
                            personal_iv.setImageBitmap(bitmap);                               //获取头像图片给ImageView设置
                        }
                        break;
                    case 5:                         //保存修改结果;
                        if (!msg.equals("")) {
                            // Save reply: result and status are reset first, so a reply missing
                            // msg or status leaves status 0 and leads to the failure dialog.
                            json = (String) msg.obj;
                            try {
                                jsonObject = new JSONObject(json);
                                result = null;
                                status = 0;
                                result = jsonObject.getString("msg");
                                status = jsonObject.getInt("status");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (status == 1) {                               //保存成功
                                // On success DialogTool gets Home.class as its target; on failure
                                // it gets null.
                                new DialogTool(Home_Personal.this, result, Home.class).display();
                                personal_et_1.setText(personal_et_1.getText());
                                personal_et_4.setText(personal_et_4.getText());
                                personal_et_5.setText(personal_et_5.getText());
                                personal_et_6.setText(personal_et_6.getText());
                                personal_et_11.setText(personal_et_11.getText());
                            } else {
                                new DialogTool(Home_Personal.this, result, null).display();
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Res.init runs before setContentView.
        Res.init(this);
        setTitle("个人信息");
        setContentView(R.layout.home_personal);
        // Registers this activity with ExitApp's shared instance.
        ExitApp.getInstance().addActivity(this);
        // Views must be bound before the listeners below and before any handler message touches
        // them.
        find();

        String key = getKey();  //获取key值
        //获取个人信息;
        String infoUrl = getResources().getString(R.string.http) + "/info/GetInfo?ckCode=" + Md5.encryption("GetInfo") + "&key=" + key;
        new InfoThread(infoUrl, handler).start();
        //手动开启一个线程获取车牌号;
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a Looper before the blocking GetTool call; the reply is
                // passed back as message 102.
                Looper.prepare();
                String url = getResources().getString(R.string.http) + "/info/Getholdcard?ckCode=" + Md5.encryption("Getholdcard") + "&key=" + getKey();
                String json = GetTool.Tool(url);
                Message message = Message.obtain();
                message.obj = json;
                message.what = 102;
                handler.sendMessage(message);
            }
        }.start();
        //头像设置点击事件;
        personal_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens Head_Image and finishes this screen.
                startActivity(new Intent(Home_Personal.this, Head_Image.class));
                finish();
            }
        });

        //保存按钮设置点击事件;拼接用户提交信息;
        personal_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner has no entries until the profile reply fills it, so getSelectedItem
                // is null and the save is skipped.
                if (personal_sp.getSelectedItem() == null) return;            //资料取回前不保存
                String sUrl = getResources().getString(R.string.http) + "/info/SetInfo";
                if (sb != null) {
                    sb.delete(0, sb.length());
                }
                // Nickname, ID card and phone are sent only when non-blank; mobile, email and
                // usage type are always sent.
                if (!personal_et_1.getText().toString().trim().isEmpty()) {                    //若文本为空则不保存
                    sb.append("NickName=").append(PostTool.encode(personal_et_1.getText().toString().trim())).append("&");
                }
                if (!personal_et_4.getText().toString().trim().isEmpty()) {
                    sb.append("idCard=").append(PostTool.encode(personal_et_4.getText().toString().trim())).append("&");
                }
                if (!personal_et_5.getText().toString().trim().isEmpty()) {
                    sb.append("Tel=").append(PostTool.encode(personal_et_5.getText().toString().trim())).append("&");
                }
                sb.append("Mobi=").append(PostTool.encode(personal_et_6.getText().toString().trim())).append("&");
                sb.append("Email=").append(PostTool.encode(personal_et_11.getText().toString().trim())).append("&");
                // The last pair has no trailing ampersand; a nickname and mobile with other
                // optional fields blank give NickName=…&Mobi=…&Email=…&UseType=….
                sb.append("UseType=").append(PostTool.encode(personal_sp.getSelectedItem().toString()));
                String key = getKey();                                //获取key;
                // Auth pairs come first, then the form pairs, posted to /info/SetInfo; the reply
                // comes back as message 5.
                postData = "ckCode=" + Md5.encryption("SetInfo") + "&key=" + key + "&" + sb.toString();            //请求数据
                new PostThread(sUrl, postData, handler).start();                        //开启线程保存信息;
            }
        });
        //修改车位按钮;
        personal_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(Home_Personal.this, Personal_Vehicle.class);
                intent1.putExtra("comId", comId);
                startActivity(intent1);
                finish();
            }
        });
    }

    /*
     * 查找控件
     * */
    private void find() {
        // Casts must match the widget types in the home_personal layout, otherwise a
        // ClassCastException is thrown here.
        personal_et_1 = (EditText) findViewById(R.id.personal_et_1);
        personal_et_2 = (TextView) findViewById(R.id.personal_et_2);
        personal_et_3 = (TextView) findViewById(R.id.personal_et_3);
        personal_et_4 = (EditText) findViewById(R.id.personal_et_4);
        personal_et_5 = (EditText) findViewById(R.id.personal_et_5);
        personal_et_6 = (EditText) findViewById(R.id.personal_et_6);
        personal_et_7 = (TextView) findViewById(R.id.personal_et_7);
        personal_et_8 = (TextView) findViewById(R.id.personal_et_8);
        personal_et_9 = (TextView) findViewById(R.id.personal_et_9);
        personal_et_10 = (TextView) findViewById(R.id.personal_et_10);
        personal_et_11 = (EditText) findViewById(R.id.personal_et_11);

        personal_iv = (ImageView) findViewById(R.id.personal_iv);
        personal_btn = (Button) findViewById(R.id.personal_btn);
        personal_btn_2 = (Button) findViewById(R.id.personal_btn_2);
        listView8 = (ListView) findViewById(R.id.listview_8);
        personal_sp = (Spinner) findViewById(R.id.personal_sp);
        personal_tv_12 = (TextView) findViewById(R.id.personal_tv_12);                //点击跳转租客页面
        personal_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {   //选中时;
                // Shows the tenant link only while 出租 is selected; it is hidden for the other two
                // types.
                if (personal_sp.getSelectedItem().toString().equals("出租")) {                        //若选中项为出租时
                    personal_tv_12.setVisibility(View.VISIBLE);
                } else {
                    personal_tv_12.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /*
   *创建对话框
   * */
    private Button dialog(Bitmap bp, final Activity activity) {
        // Inflates the headimage layout into a dialog, shows it with the given bitmap, and returns
        // the layout's personal_btn button for the caller to wire.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.headimage, null);

        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.headimage_iv);
        builder.setView(linearLayout);
        builder.show();
        imageView.setImageBitmap(bp);
        Button btn = (Button) linearLayout.findViewById(R.id.personal_btn);
        builder.show();
        return btn;
    }

    /*
    * 获取key值;
    * */
    @Override
    public String getKey() {
        // Delegates to the getKey of a new MainActivity instance.
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String str) {

    }

    //以下为菜单

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the personal menu resource before the default items.
        getMenuInflater().inflate(R.menu.personal, menu);      //拿到资源文件
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Every menu item, whatever its id, opens the password screen; this activity is not
        // finished.
        Intent intent = new Intent(Home_Personal.this, Personal_PassWord.class);         //跳转页面修改密码;
        startActivity(intent);
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * 动态设置ListView的高度
     *
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Does nothing when there is no list or no adapter yet.
        if (listView == null)
            return;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {

            // Each row is built fresh with no recycled view and measured with unspecified size
            // limits.
            View listItem = listAdapter.getView(i, null, listView);

            listItem.measure(0, 0); // 计算子项View 的宽高

            // Adds 15 pixels per row; with 3 rows of 40 px and a 2 px divider the height is 3 × 55
            // + 2 × 2 = 169.
            totalHeight += listItem.getMeasuredHeight() + 15; // 统计所有子项的总高度;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With an empty adapter the count is 0 and the divider term is −1 × divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        // listView.getDividerHeight()获取子项间分隔符的高度

        // params.height设置ListView完全显示需要的高度
        listView.setLayoutParams(params);
    }

    /*
    * 回退监听;
    * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens Home and finishes this screen; the event is still passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Home_Personal.this, Home.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
   * 获取图片;
   * */
    public static Bitmap getBitmap() {
        // Null until an avatar message has arrived in some instance of this screen.
        return bitmap;
    }

}
