/*
 * Lists notices from the server's GetNews endpoint and opens a notice's full text on tap. onCreate
 * builds newsUrl once, ending in "&" so page and size can be appended, and starts a
 * NotificationThread that posts its result to handler. handler parses the JSON on the main thread
 * into parallel lists of title, plain text and formatted date, then initListView rebuilds the
 * adapter and toggles the empty hint. Pulling down or up waits 5 seconds, grows size by 7 and
 * repeats the request with page still 1.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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

import thread.NotificationThread;

import tools.DateTool;
import tools.HtmlTool;
import tools.Md5;

/**
 * 通知公告
 */
public class Home_Notification extends Activity implements Get {

    private PullToRefreshLayout ptrl;
    private ListView listView;
    private int page = 1;
    private int size = 10;
    /**
     * msg2, rows, status and the JSON fields hold values from the latest response only; each
     * handled message overwrites them.
     */
    private String msg2 = null;
    private String rows = null;
    private int status;
    /**
     * Parallel lists indexed by list position; handler replaces them with new empty lists before
     * parsing each response.
     */
    private List<String> titles;
    private List<String> texts;
    private List<String> times;

    private JSONArray jsonArray;
    private JSONObject json;
    private JSONObject jsonObject;

    private TextView tv;

    private boolean isFirstIn = true;

    private String newsUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_notification);
        setTitle("通知公告");
        //添加Activity到堆栈
        ExitApp.getInstance().addActivity(this);

        ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        ptrl.setOnPullListener(new MyPullListener());

        tv = (TextView) findViewById(R.id.tv);
        tv.setVisibility(View.GONE);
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
        listView = (ListView) findViewById(R.id.listview_1);

        newsUrl = getResources().getString(R.string.http) + "/HoldAction/GetNews?ckCode=" + Md5.encryption("GetNews") + "&key=" + getKey() + "&";
        //获取通知列表JSON数据的线程
        new NotificationThread(newsUrl + "page=" + page + "&size=" + size, handler).start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 7 are handled; a null result leaves the screen untouched.
            if (msg.what == 7) {
                String result = (String) msg.obj;
                if (result != null) {
                    try {
                        // New lists are made before parsing, so a status other than 1 leaves them
                        // empty and initListView then shows the hint; if parsing stops with a
                        // JSONException, the rows read so far are still listed.
                        titles = new ArrayList<>();
                        texts = new ArrayList<>();
                        times = new ArrayList<>();
                        jsonObject = new JSONObject(result);
                        status = jsonObject.getInt("status");
                        msg2 = jsonObject.getString("msg");
                        rows = jsonObject.getString("rows");
                        Log.d("Strings", rows);
                        if (status == 1) {
                            tv.setVisibility(View.GONE);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");
                            jsonArray = new JSONArray(rows);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                json = jsonArray.optJSONObject(i);
                                titles.add(json.getString("Title"));
                                // Text is reduced to plain text by HtmlTool and every literal
                                // "&nbsp;" removed; this version is what the detail screen
                                // receives.
                                String text = HtmlTool.getTextFromHtml(json.getString("Text")).replace("&nbsp;", "");
                                texts.add(text);
                                // AddDate passes through DateTool.Tool and must parse as a long,
                                // which Date reads as epoch milliseconds; the pattern prints year,
                                // month and day with 年, 月, 日 and a trailing space.
                                long time = Long.parseLong(DateTool.Tool(json.getString("AddDate")));
                                times.add(formatter.format(new Date(time)));
                            }
                            Log.d("time", times.toString());
                        } else {
                            tv.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("aaaaaa", times.toString());
                    // Runs after the try block on every non-null result, whatever the status.
                    initListView();
                }
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Each row maps a to a fixed mipmap resource for the image view, and b and c to the title and
     * date text views of list_item_layout_.
     */
    private void initListView() {
        Log.d("time", newsUrl);
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        for (int i = 0; i < titles.size(); i++) {
            map = new HashMap<>();
            map.put("a", R.mipmap.image_13);
            map.put("b", titles.get(i));
            map.put("c", times.get(i));
            list.add(map);
        }
        // The hint follows the row count, so an empty successful response also shows it.
        if (list.size() == 0) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.list_item_layout_,
                new String[]{"a", "b", "c"}, new int[]{R.id.list_item_iv, R.id.list_item_tv_1, R.id.list_item_tv_2});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i reads texts and titles directly; this screen stays open underneath
                // Notification_.
                String text = texts.get(i);
                String title = titles.get(i);
                Log.d("aaa", adapterView.toString() + "---" + view.toString() + "---" + String.valueOf(i) + "---" + String.valueOf(l));
                Intent intent = new Intent(Home_Notification.this, Notification_.class);
                intent.putExtra("strings", text);
                intent.putExtra("strings2", title);
                startActivity(intent);
            }
        });
    }

    @Override
    public String getKey() {
        // The key comes from a MainActivity made with new here.
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 刷新加载回调接口
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    size += 7;
                    //获取通知列表JSON数据的线程
                    new NotificationThread(newsUrl + "page=" + page + "&size=" + size, handler).start();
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
                    //获取通知列表JSON数据的线程
                    new NotificationThread(newsUrl + "page=" + page + "&size=" + size, handler).start();
                    // 千万别忘了告诉控件加载完毕了哦！
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }
    }
}
