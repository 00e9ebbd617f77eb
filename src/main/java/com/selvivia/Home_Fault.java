/*
 * Shows the current user's repair requests as a pull-to-refresh list and lets them open or delete
 * one. onCreate builds the request URL and starts a FaultThread with the shared handler. A reply
 * with code 8 is parsed into parallel per-row lists and a status label for each row, then
 * initListView builds the adapter and click handlers. A long press on a deletable row starts a
 * DelrepairThread, whose code 39 reply removes the row and fetches the list again. Pulling down or
 * up waits two seconds, raises the page size by 7 and repeats the same request.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jingchen.pulltorefresh.PullToRefreshLayout;

import interfaces.Get;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import thread.DelrepairThread;
import thread.FaultThread;

import tools.DateTool;
import tools.HtmlTool;
import tools.Md5;

public class Home_Fault extends Activity implements Get {
    private TextView fault_tv_1, fault_tv_2, fault_tv_3;
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private ListView listView;
    private JSONObject json, jsonObject;
    private JSONArray jsonArray;
    private SimpleAdapter simpleAdapter;
    /**
     * Parallel lists that share one index per row: element i of each belongs to the same JSON row.
     * All of them are replaced together on every successful list reply, and the click handlers
     * index them with the adapter position.
     */
    private List<String> isaudits, titles, headers, isoks, isComments, times,auditTimes, states,details,addTimes,setTimes,goingTimes,overTimes,ids;
    private String state;
    /**
     * Row chosen for deletion. It is stored when the user confirms, so the code 39 reply knows
     * which row to drop.
     */
    private int pos;
    /**
     * Base list URL ending in '&', so page and size can be appended directly.
     */
    private String repairUrl = null;
    private PullToRefreshLayout ptrl;
    private TextView tv;
    private boolean isFirstIn = true;
    /**
     * page stays at 1. size starts at 10 and only grows, so each reload asks for more rows from
     * the first page.
     */
    private int status, page = 1, size = 10;
    private String msg2 = null, rows = null;

    /**
     * Runs on the main thread, so it can touch views. Code 8 is the list reply and code 39 is the
     * delete reply; both carry a JSON string in msg.obj with "status" and "msg".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == 8) {
                    String string = (String) msg.obj;
                    if (string != null) {
                        try {
                            jsonObject = new JSONObject(string);
                            status = jsonObject.getInt("status");
                            msg2 = jsonObject.getString("msg");
                            rows = jsonObject.getString("rows");
                            // "rows" is read as text and parsed again as an array. A reply without
                            // "rows" throws JSONException before any status check and is only
                            // logged.
                            jsonArray = new JSONArray(rows);
                            if (status == 1) {
                                // Fresh lists on each reply, so rows from an earlier, smaller
                                // reply never mix with the new ones.
                                ids = new ArrayList<String>();
                                details = new ArrayList<String>();
                                titles = new ArrayList<String>();
                                isaudits = new ArrayList<String>();
                                headers = new ArrayList<String>();
                                isoks = new ArrayList<String>();
                                isComments = new ArrayList<String>();
                                auditTimes = new ArrayList<String>();
                                states = new ArrayList<String>();
                                times = new ArrayList<String>();
                                addTimes = new ArrayList<String>();
                                setTimes = new ArrayList<String>();
                                goingTimes = new ArrayList<String>();
                                overTimes = new ArrayList<String>();
                                // The pattern ends with a space, so every formatted time carries a
                                // trailing space.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    json = jsonArray.optJSONObject(i);
                                    headers.add(json.getString("Header"));
                                    titles.add(json.getString("Title"));
                                    isaudits.add(json.getString("IsAudit"));
                                    isoks.add(json.getString("IsOK"));
                                    isComments.add(json.getString("IsComment"));
                                    // DateTool.Tool's result is parsed as epoch milliseconds.
                                    // Unlike the columns below, this one has no "null" check.
                                    times.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(json.getString("AddTime"))))));

                                    String auditTime = json.getString("AuditTime");
                                    String addTime = json.getString("AddTime");
                                    // A missing time comes through getString as the text "null".
                                    // It is stored unchanged, so the detail screen receives the
                                    // same marker.
                                    if (addTime.equals("null")) {
                                        addTimes.add("null");
                                    } else {
                                        addTimes.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(addTime)))));
                                    }
                                    if (auditTime.equals("null")) {
                                        auditTimes.add("null");
                                    } else {
                                        auditTimes.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(auditTime)))));
                                    }
                                    String going = json.getString("GoingTime");
                                    if(going.equals("null")){
                                        goingTimes.add("null");
                                    }else
                                    {
                                        goingTimes.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(going)))));
                                    }
                                    String set = json.getString("SetTime");
                                    if(set.equals("null")){
                                        setTimes.add("null");
                                    }else
                                    {
                                        setTimes.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(set)))));
                                    }
                                    String over = json.getString("OverTime");
                                    if(over.equals("null")){
                                        overTimes.add("null");
                                    }else
                                    {
                                        overTimes.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(over)))));
                                    }
                                    // Detail is converted from HTML to plain text before being
                                    // stored and passed to the detail screen.
                                    details.add(HtmlTool.getTextFromHtml(json.getString("Detail")));

                                    Log.d("sb1s数据",String.valueOf(details));
                                    ids.add(json.getString("Id"));
                                }
                                // Maps the audit flag, assigned header, IsOK and comment count to
                                // one label per row. For example, IsAudit "审核通过" with a non-"null"
                                // Header, IsOK "2" and IsComment "0" gives "待评价", while IsComment
                                // "3" gives "报修完成". state is a field, so a row matching no case
                                // receives the label left from the previous row, or null.
                                for (int in = 0; in < titles.size(); in++) {
                                    switch (isaudits.get(in)) {
                                        case "待审核":
                                            state = "待确认";
                                            break;
                                        case "审核通过":
                                            if (!headers.get(in).equals("null")) {
                                                switch (isoks.get(in)) {
                                                    case "0":
                                                        state = "已安排维修人员";
                                                        break;
                                                    case "1":
                                                        state = "正在处理";
                                                        break;
                                                    case "2":
                                                        int commentCount = Integer.valueOf(isComments.get(in));
                                                        if (commentCount >= 1) {
                                                            state = "报修完成";
                                                        } else {
                                                            state = "待评价";
                                                        }
                                                        break;
                                                }
                                            } else {
                                                // Audit passed but Header is "null", so no handler
                                                // has been assigned yet.
                                                state = "确认通过";
                                            }
                                            break;
                                        case "审核失败":
                                            state = "确认失败";
                                            break;
                                    }
                                    states.add(state);
                                }
                                // Rebuilds the adapter from the new lists. It is only reached when
                                // status is 1.
                                initListView();
                            } else {
                                // A failed reply keeps the rows already shown and shows the
                                // empty-state label only when nothing is listed.
                                if (list.size() == 0) {
                                    tv.setVisibility(View.VISIBLE);
                                } else {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(msg.what == 39){
                    String str = (String) msg.obj;
                    if(str != null){
                        try {
                            JSONObject json = new JSONObject(str);
                            int status = json.getInt("status");
                            String message = json.getString("msg");
                            if(status == 1){
                                // The adapter wraps this same list object, so removing the entry
                                // and notifying is enough to update the screen. pos must still
                                // index the row the user confirmed.
                                list.remove(pos);
                                ids.remove(pos);
                                simpleAdapter.notifyDataSetChanged();
                                Toast.makeText(Home_Fault.this,message,Toast.LENGTH_SHORT).show();
                                // The empty label appears at once when the last row goes, before
                                // the refetch answers.
                                if(list.size() == 0){
                                    tv.setVisibility(View.VISIBLE);
                                }
                                // 其余各列(状态,详情,时间)随列表重新取回
                                new FaultThread(repairUrl + "page=" + page + "&size=" + size, handler).start();
                            }else{
                                // On a failed delete, the list is left as it was.
                                if(list.size() == 0){
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_fault);
        setTitle("故障报修");
        // Registers with ExitApp so this screen is included when ExitApp closes its activities.
        ExitApp.getInstance().addActivity(this);
        fault_tv_1 = (TextView) findViewById(R.id.fault_tv_1);
        fault_tv_2 = (TextView) findViewById(R.id.fault_tv_2);
        fault_tv_3 = (TextView) findViewById(R.id.fault_tv_3);
        ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view_1));
        tv = (TextView) findViewById(R.id.tv);
        tv.setVisibility(View.GONE);
        ptrl.setOnPullListener(new MyPullListener());
        // If the GIF resource cannot be loaded, the error is only printed and the layout keeps its
        // default refresh views.
        try {
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView = (ListView) findViewById(R.id.listview_2);
        // ckCode is the Md5 of the action name and key comes from getKey. The first request then
        // asks for page 1 with 10 rows.
        repairUrl = getResources().getString(R.string.http) + "/HoldAction/GetRepair?ckCode=" + Md5.encryption("GetRepair") + "&key=" + getKey() + "&";
        new FaultThread(repairUrl + "page=" + page + "&size=" + size, handler).start();
    }

    private void initListView() {
        // Each rebuild creates a new list object, which is why a new SimpleAdapter is made below
        // instead of notifying the old one.
        list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < titles.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Keys "a" to "d" match, in order, the four view ids passed to the SimpleAdapter
            // below.
            map.put("a", R.mipmap.image_14);
            map.put("b", titles.get(i));
            map.put("c", states.get(i));
            map.put("d", times.get(i));
            list.add(map);
        }
        if (list.size() == 0) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        Log.d("标题",String.valueOf(titles.size()));
        simpleAdapter = new SimpleAdapter(Home_Fault.this, list, R.layout.fault_list_item_layout, new String[]{"a", "b", "c", "d"}, new int[]{R.id.fault_iv, R.id.fault_tv_1, R.id.fault_tv_2, R.id.fault_tv_3});
        listView.setAdapter(simpleAdapter);
        // A tap sends every column of that row, read from the parallel lists by position, to
        // Fault_Repair.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("下标--",String.valueOf(position));
                Intent intent = new Intent(Home_Fault.this, Fault_Repair.class);
                Log.d("下标",String.valueOf(position) +"==="+ details.size());
                intent.putExtra("Detail",details.get(position));
                intent.putExtra("AddTime",addTimes.get(position));
                intent.putExtra("Str", states.get(position));
                intent.putExtra("Id",ids.get(position));
                intent.putExtra("Header",headers.get(position));
                intent.putExtra("SetTime",setTimes.get(position));
                intent.putExtra("GoingTime",goingTimes.get(position));
                intent.putExtra("OverTime",overTimes.get(position));
                intent.putExtra("AuditTime", auditTimes.get(position));
                intent.putExtra("title", titles.get(position));
                // Started with request code 147. onActivityResult below leaves the result unused,
                // so the list is not reloaded on return.
                startActivityForResult(intent, 147);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.d("删除","------");
                // Only rows labelled "待确认" or "确认失败" may be deleted. Any other row just shows a
                // toast with its label.
                if(states.get(position).equals("待确认") || states.get(position).equals("确认失败")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home_Fault.this);
                    builder.setTitle("警告!");
                    builder.setMessage("确定要删除吗？");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = getResources().getString(R.string.http) + "/HoldAction/Delrepair";
                            // Here key carries the row Id, not the user key used by the list
                            // request.
                            String pars = "ckCode=" + Md5.encryption("Delrepair") + "&key=" + ids.get(position);
                            // Set before the thread starts, so the code 39 reply removes the row
                            // that was confirmed.
                            pos = position;
                            new DelrepairThread(url, pars, handler).start();
                        }
                    });
                    builder.show();

                }else{
                    Toast.makeText(Home_Fault.this,states.get(position) + ",无法删除!",Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the tap listener does not also open
                // the detail screen.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fault, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any menu item opens Repair_Submit and closes this list.
        Intent intent = new Intent(this, Repair_Submit.class);
        startActivity(intent);
        finish();
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public String getKey() {
        // Delegates to getKey on a newly constructed MainActivity object, not a running one.
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Home and finishes this screen, then still passes the key to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this,Home.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both pull directions do the same work. After a 2000 ms delay they add 7 to size and request
     * page 1 again, for example 10 to 17, then 24. They report SUCCEED to the layout right away
     * without waiting for the reply.
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {

        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // The Handler is created on the main thread, so the delayed message runs there and can
            // safely change size and the layout.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // Growing size instead of page means the whole list is fetched again, larger
                    // each time.
                    size = size + 7;
                    new FaultThread(repairUrl + "page=" + page + "&size=" + size, handler).start();
                    // 千万别忘了告诉控件刷新完毕了哦！
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 2000);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            // Load-more follows the same path as refresh, so it also enlarges size rather than
            // moving to the next page.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // This shares the size field with onRefresh, so the two kinds of pull add up.
                    size = size + 7;
                    new FaultThread(repairUrl + "page=" + page + "&size=" + size, handler).start();
                    // 千万别忘了告诉控件加载完毕了哦！
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 2000);
        }

    }
}
