/*
 * Shows the details of one repair request. Its text and timestamps come from the launching Intent,
 * while its photos, repairer contact and any saved rating come from the server. Background threads
 * all report to one main-thread Handler that dispatches on msg.what, so the screen fills in over
 * several replies rather than in onCreate. onCreate starts only the photo-list request; its reply
 * (case 9) starts the photo download and the repairer lookup, and fills the progress timeline from
 * state. The options menu uses state, sb1 and savedStars to open the edit screen or a 1–4 star
 * rating dialog, whose submit reply updates those same fields.
 */
package com.selvivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thread.EvaluateThread;
import thread.RepairThread;
import thread.Repair_People_Thread;
import thread.Repair_Thread;
import thread.SubmitEvaluateThread;

import tools.DialogTool;
import tools.Md5;
import tools.PostTool;

/**
 * Suppresses the lint warning for the anonymous Handler below, which holds an implicit reference
 * to this activity while its messages are pending.
 */
@SuppressLint("HandlerLeak")
public class Fault_Repair extends Activity {
    /**
     * repair_tv_3_ to repair_tv_7_ receive the step timestamps, while repair_tv_8, 9, 11 and 12
     * receive the state text for the step reached; repair_tv_10 shows the repairer contact and
     * repair_tv_2 the request text.
     */
    private TextView repair_tv_2, repair_tv_10, repair_tv_3_, repair_tv_4_, repair_tv_5_, repair_tv_6_, repair_tv_7_,
            repair_tv_8, repair_tv_9, repair_tv_11, repair_tv_12, tv;
    /**
     * repair_iv_1 to repair_iv_5 are the timeline step icons, switched to image_18 as steps are
     * reached; iv_1 to iv_4 are the stars in the rating dialog, and evaluate_iv_1 to evaluate_iv_4
     * are the stars that show a saved rating, lit with image_23.
     */
    private ImageView repair_iv_1, repair_iv_2, repair_iv_3, repair_iv_4, repair_iv_5, iv_1, iv_2, iv_3, iv_4, evaluate_iv_1,
            evaluate_iv_2, evaluate_iv_3, evaluate_iv_4;
    /**
     * view and repair_ll are hidden according to state; repair_ll is shown again once a submitted
     * rating is accepted.
     */
    private View view;
    private LinearLayout ll, repair_ll, layout;
    /**
     * et, btn_1 and btn_2 are reassigned every time the rating dialog opens, so the submit
     * listener and the case-38 branch always read the latest dialog's views.
     */
    private EditText et;
    private Button btn_1, btn_2;
    /**
     * Grid of the request's photos, filled once the decoded bitmaps arrive in case 16.
     */
    private GridView repair_gv;
    // 报修电话号码
    private String mobi = null;
    // 报修负责人
    private String name = null;
    // 报修详情
    private String text = null;
    // 报修添加时间
    private String addTime = null;
    // 报修状态
    private String state = null;
    // 传递的报修Id
    private String id = null;
    // 传递的表头
    private String header = null;
    // 安排维修人员时间
    private String setTime = null;
    // 维修人员前往时间
    private String goingTime = null;
    // 维修完成时间
    private String overTime = null;
    // 处理时间
    private String auditTime = null;
    // 接收上段传递的标题
    private String title = null;
    // 存放所有的Path图片路径
    private StringBuffer sb1 = new StringBuffer();
    private StringBuffer sb2;
    /**
     * Relative photo paths split from sb1, in row order; paths holds the same entries, each
     * prefixed with the server address from R.string.http.
     */
    private List<String> sb1Path;
    private int co = 2;
    // 已有评价的星星个数
    private int savedStars = 0;
    private boolean booleans = true;
    // 存放最终的图片地址
    private List<String> paths;
    //存放所有图片
    public static List<Bitmap> bitmaps;
    //存放所有Bitmap
    private List<Map<String, Object>> list = new ArrayList<>();
    private List<String> times;
    private Bitmap bitmap;
    /**
     * Runs on the main thread, so each case may touch views directly; every thread started here
     * receives this handler and reports back with a what code and its payload in obj. Messages
     * with any other what code are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Expects a JSON object whose rows array holds objects with a Path field; a
                    // null reply or a missing rows value skips everything below, including both
                    // follow-up requests and the timeline fill.
                    case 9:
                        String strs = (String) msg.obj;
                        // Fresh buffers for each reply, so paths from an earlier reply are not
                        // carried over into sb1, which the edit screen later receives.
                        sb1 = new StringBuffer();
                        sb2 = new StringBuffer();
                        if (strs != null) {
                            String s = null;
                            try {
                                s = new JSONObject(strs).getString("rows");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            if (s != null) {
                                Log.d("rowsssssss", s);
                                try {
                                    JSONArray jsonArray = new JSONArray(s);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        // replaceAll takes a regex and here strips every run of
                                        // four slashes; for example, rows holding Path /a.jpg and
                                        // /b.jpg build "/a.jpg,/b.jpg," before the trailing comma
                                        // is removed.
                                        sb1.append(jsonObject.getString("Path").replaceAll("////", "")).append(",");
                                    }
                                    if (sb1.length() > 0) {
                                        sb1.deleteCharAt(sb1.length() - 1);
                                    }
                                    if (sb2.length() > 0) {
                                        sb2.deleteCharAt(sb2.length() - 1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // An empty sb1 splits into a single empty string, so sb1Path and
                                // paths always hold at least one entry; with no rows, paths holds
                                // just the server address.
                                sb1Path = Arrays.asList(sb1.toString().split(","));
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < sb1Path.size(); i++) {
                                    sb.append(getResources().getString(R.string.http) + sb1Path.get(i)).append(",");
                                }
                                // sb always ends with a comma because sb1Path is never empty, so
                                // this removal always has a character to drop.
                                sb.deleteCharAt(sb.length() - 1);
                                paths = Arrays.asList(sb.toString().split(","));
                                // The photo download and the repairer lookup run on separate
                                // threads, and their replies reach this handler in whatever order
                                // they finish.
                                Repair_Thread repair_Thread = new Repair_Thread(paths, handler);
                                repair_Thread.start();
                                // The key is the header extra from the Intent, and ckCode is
                                // Md5.encryption applied to the action name, the same pattern used
                                // for GetPinjia and comadd.
                                String url = getResources().getString(R.string.http) + "/HoldAction/GetHeader?key=" + header + "&ckCode="
                                        + Md5.encryption("GetHeader");
                                Repair_People_Thread r = new Repair_People_Thread(url, handler);
                                r.start();
                                // Each state lights the step icons up to the step it has reached
                                // and copies the matching Intent timestamps into the timeline; a
                                // state not listed here leaves the timeline as laid out. For
                                // example, 正在处理 lights four icons and fills four timestamps.
                                if (state != null) {
                                    switch (state) {
                                        // A repairer has been assigned, so three icons and three
                                        // timestamps are filled.
                                        case "已安排维修人员":
                                            repair_ll.setVisibility(View.GONE);
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_3.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_tv_5_.setText(setTime);
                                            break;
                                        case "正在处理":
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_iv_3.setImageResource(R.mipmap.image_18);
                                            repair_iv_4.setImageResource(R.mipmap.image_18);
                                            repair_tv_11.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_tv_5_.setText(setTime);
                                            repair_tv_6_.setText(goingTime);
                                            repair_ll.setVisibility(View.GONE);
                                            break;
                                        // Only this state hides view instead of repair_ll, and it
                                        // fetches any saved rating for this request id through
                                        // EvaluateThread.
                                        case "报修完成":
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_iv_3.setImageResource(R.mipmap.image_18);
                                            repair_iv_4.setImageResource(R.mipmap.image_18);
                                            repair_iv_5.setImageResource(R.mipmap.image_18);
                                            repair_tv_12.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_tv_5_.setText(setTime);
                                            repair_tv_6_.setText(goingTime);
                                            repair_tv_7_.setText(overTime);
                                            view.setVisibility(View.GONE);
                                            String url4 = getResources().getString(R.string.http) + "/HoldAction/GetPinjia?ckCode=" + Md5.encryption("GetPinjia")
                                                    + "&key=" + id;
                                            new EvaluateThread(url4, handler).start();
                                            break;
                                        // Uses the same five-step timeline as the finished state,
                                        // but it hides repair_ll and fetches no saved rating.
                                        case "待评价":
                                            repair_ll.setVisibility(View.GONE);
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_iv_3.setImageResource(R.mipmap.image_18);
                                            repair_iv_4.setImageResource(R.mipmap.image_18);
                                            repair_iv_5.setImageResource(R.mipmap.image_18);
                                            repair_tv_12.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_tv_5_.setText(setTime);
                                            repair_tv_6_.setText(goingTime);
                                            repair_tv_7_.setText(overTime);
                                            break;
                                        // Both confirmation outcomes light two icons, fill the
                                        // submission and audit times, and show the state on
                                        // repair_tv_9.
                                        case "确认通过":
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_tv_9.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_ll.setVisibility(View.GONE);
                                            break;
                                        case "确认失败":
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_iv_2.setImageResource(R.mipmap.image_18);
                                            repair_tv_9.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_tv_4_.setText(auditTime);
                                            repair_ll.setVisibility(View.GONE);
                                            break;
                                        // Only the first step has been reached, so only
                                        // repair_iv_1 and the submission time are set.
                                        case "待确认":
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_tv_8.setText(state);
                                            repair_tv_3_.setText(addTime);
                                            repair_iv_1.setImageResource(R.mipmap.image_18);
                                            repair_ll.setVisibility(View.GONE);
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    // Receives the decoded photos as a list of Bitmap and keeps it in the static
                    // bitmaps field, which the grid's click listener indexes by position.
                    case 16:
                        bitmaps = (List<Bitmap>) msg.obj;
                        for (int i = 0; i < bitmaps.size(); i++) {
                            // Each bitmap becomes a one-key row, so SimpleAdapter can map the key
                            // "bitmap" to imageview_iv in item_imageview.
                            Map<String, Object> listem = new HashMap<String, Object>();
                            listem.put("bitmap", bitmaps.get(i));
                            list.add(listem);
                        }
                        SimpleAdapter simpleAdapter = new SimpleAdapter(Fault_Repair.this, list,
                                R.layout.item_imageview, new String[]{"bitmap"},
                                new int[]{R.id.imageview_iv});
                        // SimpleAdapter's default ImageView binding handles only resource ids and
                        // URI strings, so this binder sets Bitmap data itself; returning true
                        // marks the view as bound, and false lets the default binding run.
                        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                            @Override
                            public boolean setViewValue(View view, Object data, String textRepresentation) {
                                Boolean result = false;
                                if (view instanceof ImageView && data instanceof Bitmap) {
                                    ImageView iv = (ImageView) view;
                                    Bitmap bit = (Bitmap) data;
                                    iv.setImageBitmap(bit);
                                    result = true;
                                }

                                return result;
                            }
                        });

                        repair_gv.setAdapter(simpleAdapter);
                        repair_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Grid position i matches the index in bitmaps because the rows
                                // were added in the same order.
                                if (bitmaps != null)
                                    showImageDialog(Fault_Repair.this, bitmaps.get(i));
                            }
                        });
                        break;
                    // Expects a JSON object with mobi and name; if parsing fails, the fields keep
                    // their previous values, which start as null.
                    case 17:
                        String repairerReply = (String) msg.obj;
                        if (repairerReply == null) break;
                        Log.d("数据0x0011", repairerReply);
                        try {
                            JSONObject jsonObject1 = new JSONObject(repairerReply);
                            mobi = jsonObject1.getString("mobi");
                            name = jsonObject1.getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The contact is shown only when both values are non-blank and the state
                        // is one in which a repairer has been assigned; a blank name or a 待确认
                        // state leaves repair_tv_10 unchanged.
                        if (name != null && mobi != null && name.trim().length() != 0 && mobi.trim().length() != 0 && (state.equals("已安排维修人员") ||
                                state.equals("正在处理") || state.equals("报修完成") || state.equals("待评价"))) {
                            Log.d("——————", state);
                            repair_tv_10.setText(name + ":\n" + mobi);
                        }

                        break;
                    // Reads status and, when it is 1, the rows of the saved rating; if there are
                    // several rows, the Text and Star of the last one win.
                    case 37:
                        if (msg != null) {
                            String evaluateReply = (String) msg.obj;
                            try {
                                JSONObject jsonObject1 = new JSONObject(evaluateReply);
                                int status = jsonObject1.getInt("status");
                                String string1 = null;
                                if (status == 1) {
                                    List<ImageView> list1 = new ArrayList<ImageView>();
                                    list1.add(evaluate_iv_1);
                                    list1.add(evaluate_iv_2);
                                    list1.add(evaluate_iv_3);
                                    list1.add(evaluate_iv_4);
                                    String rows = jsonObject1.getString("rows");
                                    JSONArray jsonArray = new JSONArray(rows);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject optJSONObject = jsonArray.optJSONObject(i);
                                        string1 = optJSONObject.getString("Text");
                                        // A non-zero savedStars later makes the rating menu refuse
                                        // a second rating.
                                        savedStars = optJSONObject.getInt("Star");
                                    }
                                    // The first star is lit even when the saved count is zero, and
                                    // then stars 1 to savedStars are lit; for example, Star 3
                                    // lights evaluate_iv_1 to evaluate_iv_3 and leaves the fourth
                                    // as laid out.
                                    evaluate_iv_1.setImageResource(R.mipmap.image_23);
                                    for (int i = 0; i < savedStars; i++) {
                                        list1.get(i).setImageResource(R.mipmap.image_23);
                                    }
                                    tv.setText("   " + string1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Reply to a rating submission: the server's msg is shown in a dialog whatever
                    // the status, but only status 1 updates the screen.
                    case 38:
                        String submitReply = (String) msg.obj;
                        if (submitReply != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(submitReply);
                                Log.d("提交评价", jsonObject.toString());
                                String replyMsg = jsonObject.getString("msg");
                                int i = jsonObject.getInt("status");
                                if (i == 1) {
                                    List<ImageView> list = new ArrayList<ImageView>();
                                    list.add(evaluate_iv_1);
                                    list.add(evaluate_iv_2);
                                    list.add(evaluate_iv_3);
                                    list.add(evaluate_iv_4);
                                    repair_tv_12.setText(state);
                                    // Copying the submitted count into savedStars blocks another
                                    // rating from the menu, just as a fetched rating does.
                                    savedStars = chosenStars;
                                    evaluate_iv_1.setImageResource(R.mipmap.image_23);
                                    for (int j = 0; j < chosenStars; j++) {
                                        list.get(j).setImageResource(R.mipmap.image_23);
                                    }
                                    // et still refers to the dialog that was just submitted, so
                                    // its text becomes the displayed comment.
                                    tv.setText("   " + et.getText());
                                    repair_ll.setVisibility(View.VISIBLE);
                                }
                                new DialogTool(Fault_Repair.this, replyMsg, null).display();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Shows a single Bitmap from obj in the tap-to-close image dialog.
                    case 51:
                        if (msg != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            showImageDialog(Fault_Repair.this, bitmap);
                        }

                        break;
                }
            }
        }
    };
    // 评价的星星
    private int chosenStars = 0;
    private int s = 0;
    private StringBuffer sb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fault_repair);
        setTitle("报修详情");
        // 添加管理器
        ExitApp.getInstance().addActivity(this);
        // All request details arrive as Intent string extras; any missing extra leaves its field
        // null. state, id and header must be set here because the handler and the menu read them
        // later.
        Intent intent = getIntent();
        text = intent.getStringExtra("Detail");
        addTime = intent.getStringExtra("AddTime");
        auditTime = intent.getStringExtra("AuditTime");
        setTime = intent.getStringExtra("SetTime");
        goingTime = intent.getStringExtra("GoingTime");
        overTime = intent.getStringExtra("OverTime");
        state = intent.getStringExtra("Str");
        id = intent.getStringExtra("Id");
        header = intent.getStringExtra("Header");
        title = intent.getStringExtra("title");
        repair_tv_2 = (TextView) findViewById(R.id.repair_tv_2);
        repair_tv_10 = (TextView) findViewById(R.id.repair_tv_10);
        repair_iv_1 = (ImageView) findViewById(R.id.repair_iv_1);
        repair_iv_2 = (ImageView) findViewById(R.id.repair_iv_2);
        repair_iv_3 = (ImageView) findViewById(R.id.repair_iv_3);
        repair_iv_4 = (ImageView) findViewById(R.id.repair_iv_4);
        repair_iv_5 = (ImageView) findViewById(R.id.repair_iv_5);
        repair_tv_3_ = (TextView) findViewById(R.id.repair_tv_3_);
        repair_tv_4_ = (TextView) findViewById(R.id.repair_tv_4_);
        repair_tv_5_ = (TextView) findViewById(R.id.repair_tv_5_);
        repair_tv_6_ = (TextView) findViewById(R.id.repair_tv_6_);
        repair_tv_7_ = (TextView) findViewById(R.id.repair_tv_7_);
        repair_tv_9 = (TextView) findViewById(R.id.repair_tv_9);
        repair_tv_8 = (TextView) findViewById(R.id.repair_tv_8);
        repair_tv_11 = (TextView) findViewById(R.id.repair_tv_11);
        repair_tv_12 = (TextView) findViewById(R.id.repair_tv_12);
        repair_gv = (GridView) findViewById(R.id.repair_gv);
        // View 布局
        ll = (LinearLayout) getLayoutInflater().inflate(R.layout.repair_evaluate, null);
        // 评价星星图片
        evaluate_iv_1 = (ImageView) findViewById(R.id.evaluate_iv_1);
        evaluate_iv_2 = (ImageView) findViewById(R.id.evaluate_iv_2);
        evaluate_iv_3 = (ImageView) findViewById(R.id.evaluate_iv_3);
        evaluate_iv_4 = (ImageView) findViewById(R.id.evaluate_iv_4);
        tv = (TextView) findViewById(R.id.evaluate_tv);
        repair_ll = (LinearLayout) findViewById(R.id.repair_ll);
        view = findViewById(R.id.view);
        repair_tv_2.setText(text);
        // Only the photo list for this request id is requested here; the follow-up requests and
        // the timeline fill start from case 9 of the handler.
        String url = getResources().getString(R.string.http) + "/HoldAction/GetRepairImg?key=" + id;
        new RepairThread(url, handler).start();
    }

    /**
     * Static, so it can be called with any Context; it inflates the dialog layout, shows the
     * bitmap in dialog_iv, and closes the dialog when the image itself is tapped.
     */
    public static void showImageDialog(Context context, Bitmap bitmap) {
        LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog, null);
        ImageView iv = (ImageView) linearLayout.findViewById(R.id.dialog_iv);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.create();
        iv.setImageBitmap(bitmap);
        builder.setView(linearLayout);
        // show() creates and displays the dialog; the returned instance is held in a final
        // variable so the click listener can dismiss it.
        final AlertDialog a = builder.show();
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.dismiss();
            }
        });


    }

    /**
     * Inflates the setrepair menu; item selections are handled in onMenuItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 添加菜单
        getMenuInflater().inflate(R.menu.setrepair, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the menu by state: home opens SetRepair for editing and set opens the rating dialog;
     * any other item reaches only the superclass call.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                // Editing is allowed only before confirmation or after a failed confirmation;
                // every other state gets a dialog that names the state and says it cannot be
                // changed.
                if (state.equals("待确认") || state.equals("确认失败")) {
                    // The edit screen receives the text, state, title and id, plus sb1 as the
                    // comma-joined relative photo paths without the server prefix; sb1 stays empty
                    // until the photo-list reply arrives.
                    Intent intent2 = new Intent(this, SetRepair.class);
                    // 当未确认时跳转到报修界面传递TextView中的text
                    intent2.putExtra("text", text);
                    // 传递报修状态
                    intent2.putExtra("str", state);
                    // 传递图片路径
                    intent2.putExtra("path", sb1.toString());
                    intent2.putExtra("title", title);
                    intent2.putExtra("id", id);
                    startActivity(intent2);
                } else {
                    new DialogTool(this, state + "，无法更改!", null).display();
                }
                break;
            case R.id.set:
                // 评价
                if (state.equals("报修完成") || state.equals("待评价")) {
                    // 已有评价星星时不能再评价
                    if (savedStars != 0) {
                        // 弹出对话框显示不能评价的信息
                        new DialogTool(this, "您已评论过此次报修记录，无法继续评价！", null).display();
                    } else {
                        // 评价管理
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // 获取dialogView的布局
                        LinearLayout layout2 = (LinearLayout) getLayoutInflater().inflate(
                                R.layout.dialogview, null);
                        // The dialog views are looked up in layout2 and stored in fields,
                        // replacing those of any earlier dialog, so the listeners below and case
                        // 38 work on this dialog's views.
                        builder.setView(layout2);
                        iv_1 = (ImageView) layout2.findViewById(R.id.dialogview_iv_1);
                        iv_2 = (ImageView) layout2.findViewById(R.id.dialogview_iv_2);
                        iv_3 = (ImageView) layout2.findViewById(R.id.dialogview_iv_3);
                        iv_4 = (ImageView) layout2.findViewById(R.id.dialogview_iv_4);
                        iv_1.setImageResource(R.mipmap.image_23);
                        et = (EditText) layout2.findViewById(R.id.dialogview_et);
                        btn_1 = (Button) layout2.findViewById(R.id.dialogview_btn_1);
                        btn_2 = (Button) layout2.findViewById(R.id.dialogview_btn_2);
                        // 添加dialog
                        final Dialog dialog1 = builder.show();

                        // 利用一个List集合存放所有的imageView进行循环遍历改变背景
                        final List<ImageView> list = new ArrayList<ImageView>();
                        list.add(iv_1);
                        list.add(iv_2);
                        list.add(iv_3);
                        list.add(iv_4);
                        // Each star gets the same listener logic: unlight all four with image_24,
                        // set chosenStars from the tapped view's id, then light the first
                        // chosenStars with image_23. For example, tapping the third star sets
                        // chosenStars to 3 and lights stars 1 to 3.
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // 点击后点亮几个星星列表中循环
                                    for (int j = 0; j < list.size(); j++) {
                                        list.get(j).setImageResource(R.mipmap.image_24);
                                    }
                                    switch (view.getId()) {
                                        case R.id.dialogview_iv_1:
                                            chosenStars = 1;
                                            break;
                                        case R.id.dialogview_iv_2:
                                            chosenStars = 2;
                                            break;
                                        case R.id.dialogview_iv_3:
                                            chosenStars = 3;
                                            break;
                                        case R.id.dialogview_iv_4:
                                            chosenStars = 4;
                                            break;
                                    }
                                    for (int i = 0; i < chosenStars; i++) {
                                        list.get(i).setImageResource(R.mipmap.image_23);
                                    }
                                }
                            });
                        }
                        // 点击取消将隐藏Dialog
                        btn_1.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog1.dismiss();
                            }
                        });
                        // 点击提交将提交内容
                        btn_2.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // 控制评价文本的最小数
                                if (et.getText().length() >= 3) {
                                    dialog1.dismiss();
                                    String url = getResources().getString(R.string.http) + "/HoldAction/comadd";
                                    // Form-encoded body: ckCode from Md5.encryption, the request
                                    // id, the comment passed through PostTool.encode, and the star
                                    // count; three stars, for example, end the body with &star=3.
                                    String postParam = "ckCode=" + Md5.encryption("comadd") + "&key=" + id + "&Text="
                                            + PostTool.encode(et.getText().toString()) + "&star=" + chosenStars;
                                    // The reply comes back through handler, and savedStars changes
                                    // only when a status 1 reply is handled there.
                                    new SubmitEvaluateThread(url, postParam, handler).start();

                                } else {
                                    Toast.makeText(Fault_Repair.this, "评价内容不得小于3个字符!",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    // Ratings are accepted only in the two finished states; every other state gets
                    // this dialog.
                    new DialogTool(this, "报修未完成,无法评价", null).display();
                }
                break;

        }
        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets result code 147 for the caller and finishes the activity before the default
        // key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(147);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
