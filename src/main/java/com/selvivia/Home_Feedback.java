/*
 * Shows the user's submitted feedback as a list with a reply status, loaded from the server's
 * Getback endpoint. onCreate starts a background thread that requests the list and posts the raw
 * response to handler under what 65. handler parses it on the main thread into parallel lists,
 * which initListView turns into adapter rows. A pull-down or pull-up waits 5 seconds, raises size
 * by 7 and repeats the same request, so each reload fetches a longer first page rather than a next
 * page. Tapping a row opens Feedback_Details with that row's fields and closes this screen.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import tools.DateTool;
import tools.GetTool;
import tools.Md5;

public class Home_Feedback extends Activity implements Get {

    /**
     * Hint view shown when the server reports a status other than 1; it is hidden at start and
     * after each successful load.
     */
    private TextView tv;
    private SimpleAdapter simpleAdapter;
    private List<Map<String, Object>> list;
    private ListView listView;
    /**
     * ids, titles, texts, users, times and reply are parallel lists: index i in each belongs to
     * the same feedback row, so they are filled and cleared together.
     */
    private List<String> titles;
    private List<String> texts;
    private List<String> users;
    private List<String> times;
    private PullToRefreshLayout ptrl;
    /**
     * page is never changed here, so every request asks for page 1; size grows by 7 on each pull,
     * e.g. 10, then 17, then 24.
     */
    private int page = 1;
    private int size = 10;
    private List<String> ids;
    private List<String> reply;
    /**
     * Scratch value rewritten for each row in initListView; only its last value survives the loop.
     */
    private String replyState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_feedback);
        setTitle("建议反馈");
        //添加Activity到堆栈
        ExitApp.getInstance().addActivity(this);

        tv = (TextView) findViewById(R.id.tv);
        tv.setVisibility(View.GONE);

        ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view_5));
        ptrl.setOnPullListener(new MyPullListener());
        try {
            //为刷新视图添加自定义gif
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));
            //为底部加载更多控件添加自定义Gif
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //获取ListView组件
        listView = (ListView) findViewById(R.id.listview_5);

        titles = new ArrayList<>();
        times = new ArrayList<>();
        ids = new ArrayList<>();
        reply = new ArrayList<>();
        texts = new ArrayList<>();
        users = new ArrayList<>();
        // The request runs off the main thread; the response string, possibly null, comes back
        // through handler with what 65, the only code handleMessage acts on.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // The query carries the value Md5.encryption returns for "Getback", the key from
                // getKey, and the current page and size.
                String url = getResources().getString(R.string.http) + "/HoldAction/Getback?ckCode=" + Md5.encryption("Getback") + "&key=" + getKey() + "&page=" + page + "&size=" + size;
                String str = GetTool.Tool(url);
                Message message = Message.obtain();
                message.what = 65;
                message.obj = str;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views; a
     * null response is dropped without changing the list or the hint.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 65:
                        String str = (String) msg.obj;
                        if (str != null) {
                            try {
                                // The pattern keeps a trailing space, so every formatted time ends
                                // with a blank.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
                                JSONObject jsonObject = new JSONObject(str);
                                String rows = jsonObject.getString("rows");
                                int status = jsonObject.getInt("status");
                                // Any status other than 1 only shows the hint; the old lists and
                                // adapter stay as they were.
                                if (status == 1) {
                                    tv.setVisibility(View.GONE);
                                    // 每次请求都返回从第一页起的全部数据，先清空已有数据
                                    ids.clear();
                                    titles.clear();
                                    texts.clear();
                                    reply.clear();
                                    times.clear();
                                    users.clear();
                                    JSONArray jsonArray = new JSONArray(rows);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject json = jsonArray.optJSONObject(i);
                                        ids.add(json.getString("Id"));
                                        titles.add(json.getString("Title"));
                                        texts.add(json.getString("Text"));
                                        reply.add(json.getString("Reply"));
                                        // AddTime goes through DateTool.Tool, which must yield a
                                        // decimal string; the parsed long is read by Date as
                                        // milliseconds since the epoch.
                                        long time = Long.valueOf(DateTool.Tool(json.getString("AddTime")));
                                        times.add(formatter.format(new Date(time)));
                                        users.add(json.getString("ReplyUser"));
                                    }
                                    // The adapter is rebuilt from scratch after every successful
                                    // response.
                                    initListView();
                                } else {
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Builds a fresh row map per feedback item and installs a new SimpleAdapter; keys b, c and d
     * feed the three text views of feedback_item in that order.
     */
    private void initListView() {
        list = new ArrayList<>();

        for (int i = 0; i < titles.size(); i++) {
            // A ReplyUser that came through as the text "null" marks the item as still waiting for
            // a reply; any other value counts as replied.
            if (!users.get(i).equals("null")) {
                replyState = "已回复";
            } else {
                replyState = "待回复";
            }
            Map<String, Object> map = new HashMap<>();
            map.put("b", titles.get(i));
            map.put("c", replyState);
            map.put("d", times.get(i));
            list.add(map);
        }

        simpleAdapter = new SimpleAdapter(Home_Feedback.this, list,
                R.layout.feedback_item, new String[]{"b", "c", "d"},
                new int[]{R.id.feedback_tv_1, R.id.feedback_tv_2, R.id.feedback_tv_3});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Home_Feedback.this, Feedback_Details.class);
                intent.putExtra("title", titles.get(i));
                intent.putExtra("text", texts.get(i));
                intent.putExtra("ss", users.get(i));
                intent.putExtra("re", reply.get(i));
                startActivity(intent);
                // This screen closes once the detail screen is started.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent = new Intent(this, Feedback.class);
        startActivity(intent);
        finish();
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * 刷新加载回调接口
     *
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Grows the requested count so the same first page comes back larger; from the
                    // start value 10, the first pull asks for 17.
                    size += 7;
                    //获取反馈列表JSON数据的线程
                    new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            String url = getResources().getString(R.string.http) + "/HoldAction/Getback?ckCode=" + Md5.encryption("Getback") + "&key=" + getKey() + "&page=" + page + "&size=" + size;
                            String str = GetTool.Tool(url);
                            Message message = Message.obtain();
                            message.what = 65;
                            message.obj = str;
                            handler.sendMessage(message);
                        }
                    }.start();
                    // 千万别忘了告诉控件刷新完毕了哦！
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            // 加载操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    size += 7;
                    //获取反馈列表JSON数据的线程
                    new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            String url = getResources().getString(R.string.http) + "/HoldAction/Getback?ckCode=" + Md5.encryption("Getback") + "&key=" + getKey() + "&page=" + page + "&size=" + size;
                            String str = GetTool.Tool(url);
                            Message message = Message.obtain();
                            message.what = 65;
                            message.obj = str;
                            handler.sendMessage(message);
                        }
                    }.start();
                    // 千万别忘了告诉控件加载完毕了哦！
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }
    }

    @Override
    public String getKey() {
        // The key comes from a MainActivity object made with new here, not from any running
        // activity.
        MainActivity mainActivity = new MainActivity();
        return mainActivity.getKey();
    }

    @Override
    public void toast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
