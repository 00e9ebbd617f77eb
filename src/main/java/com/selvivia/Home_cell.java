/*
 * Shows the list of community activities: onCreate builds a GetAct URL from the server base, an
 * MD5 check code, the stored key, page and size, and starts Pager_1Thread with handler, whose case
 * 32 reads the reply. A status-1 reply is parsed into six parallel lists, kept index-aligned, and
 * initListView rebuilds the list from them. Pull-to-refresh and load-more both wait five seconds,
 * grow size by 7 and refetch the whole list from page 1. Tapping a row hands that row's six values
 * to Cell_Activity and closes this screen.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import thread.Pager_1Thread;

import tools.DateTool;
import tools.HtmlTool;
import tools.Md5;

public class Home_cell extends Activity implements Get {
    private ListView listView;
    /**
     * Row count requested; starts at 15 and every pull, up or down, adds 7, so the second fetch
     * asks for 22 and the third for 29. It is never reset.
     */
    private int size = 15;
    /**
     * Stays 1; more rows are obtained by enlarging size, not by advancing page.
     */
    private int page = 1;
    /**
     * The six lists are parallel: index i in each describes the same activity, and ListView
     * position i maps to that index, so they must be cleared and filled together.
     */
    private List<String> titles = new ArrayList<>();
    private List<String> texts = new ArrayList<>();
    private List<String> alreadyNums = new ArrayList<>();
    private List<String> maxNums = new ArrayList<>();
    private List<String> times = new ArrayList<>();
    private List<String> ids = new ArrayList<>();
    private PullToRefreshLayout ptrl;
    /**
     * Empty-state label, shown when the status is not 1 or the parsed list is empty.
     */
    private TextView tv;
    /**
     * Created during Activity construction, so it runs on the main thread. Only what 32 is
     * handled; a null obj or a JSON error leaves the displayed list as it was.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 32://小区活动
                        String str = (String) msg.obj;
                        if (str != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                int status = jsonObject.getInt("status");
                                String rows = jsonObject.getString("rows");
                                if (status == 1) {
                                    tv.setVisibility(View.GONE);
                                    // 每次请求返回完整列表，先清空旧数据
                                    titles.clear();
                                    texts.clear();
                                    alreadyNums.clear();
                                    maxNums.clear();
                                    times.clear();
                                    ids.clear();
                                    JSONArray jsonArray = new JSONArray(rows);
                                    // Each row must carry Title, Text, count, MaxCount, AddTime
                                    // and Id; a missing key throws, which ends the loop and skips
                                    // initListView.
                                    for (int x = 0; x < jsonArray.length(); x++) {
                                        JSONObject json = jsonArray.optJSONObject(x);
                                        String title = json.getString("Title");
                                        String text = json.getString("Text");
                                        String alreadyNum = json.getString("count");
                                        String maxNum = json.getString("MaxCount");
                                        String addTime = json.getString("AddTime");
                                        String id = json.getString("Id");
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                        // The result of DateTool.Tool is parsed as epoch
                                        // milliseconds and formatted in the device time zone, e.g.
                                        // 2020/05/01 08:30:00.
                                        String time = sdf.format(new Date(Long.parseLong(DateTool.Tool(addTime))));
                                        // Stored as plain text without HTML; this is what
                                        // Cell_Activity receives as text.
                                        String content = HtmlTool.getTextFromHtml(text);
                                        titles.add(title);
                                        texts.add(content);
                                        alreadyNums.add(alreadyNum);
                                        maxNums.add(maxNum);
                                        times.add(time);
                                        ids.add(id);
                                    }
                                    initListView();
                                }else {
                                    // A non-1 status shows the empty label but keeps whatever rows
                                    // are already shown.
                                    tv.setVisibility(View.VISIBLE);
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
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_cell);
        setTitle("小区活动");

        ExitApp.getInstance().addActivity(this);

        tv= (TextView) findViewById(R.id.tv);
        tv.setVisibility(View.GONE);


        ptrl= (PullToRefreshLayout) findViewById(R.id.refresh_view_5);
        ptrl.setOnPullListener(new MyPullListener());

        try {
            // Both pull indicators use the same GIF; if it can't be read the IOException is only
            // logged and onCreate continues.
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));
        } catch (IOException e) {
            e.printStackTrace();
        }


        // With the initial values the URL ends in &page=1&size=15.
        String url=getResources().getString(R.string.http)+"/HoldAction/GetAct?ckCode="+ Md5.encryption("GetAct")+"&key="+getKey()+"&page="+page+"&size="+size;
        new Pager_1Thread(url,handler).start();

        // Bound after the thread starts; handler messages are only processed after onCreate
        // returns on the main thread, so listView is set by then.
        listView= (ListView) findViewById(R.id.listview_5);
    }

    /**
     * Both callbacks do the same work: a refetch of a longer list, not an appended page.
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {

        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // A new main-thread Handler delays the work by 5000 ms; the indicator is marked
            // finished right after the request starts, before any reply arrives.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    size=size+7;
                    String url=getResources().getString(R.string.http)+"/HoldAction/GetAct?ckCode="+ Md5.encryption("GetAct")+"&key="+getKey()+"&page="+page+"&size="+size;
                    new Pager_1Thread(url,handler).start();
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {

            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Same step as refresh, e.g. a list of 15 becomes a request for 22 rows from
                    // page 1.
                    size=size+7;
                    String url=getResources().getString(R.string.http)+"/HoldAction/GetAct?ckCode="+ Md5.encryption("GetAct")+"&key="+getKey()+"&page="+page+"&size="+size;
                    new Pager_1Thread(url,handler).start();
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);

        }

    }

    /**
     * Builds a fresh adapter each call; every row shows the fixed image_22 icon and the title,
     * with keys a and b mapped to cell_iv and cell_tv.
     */
    private void initListView(){
        List<Map<String,Object>>list=new ArrayList<>();
        for (int i=0;i<titles.size();i++){
            Map<String,Object> map=new HashMap<>();
            map.put("a",R.mipmap.image_22);
            map.put("b", titles.get(i));
            list.add(map);
        }
        if (list.size()==0){
            tv.setVisibility(View.VISIBLE);
        }else {
            tv.setVisibility(View.GONE);
        }

        SimpleAdapter simpleAdapter=new SimpleAdapter(this,list,R.layout.home_cell_list_item,new String[]{"a","b"},new int[]{R.id.cell_iv,R.id.cell_tv});
        listView.setAdapter(simpleAdapter);

        // position indexes the parallel lists built with this adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(Home_cell.this,Cell_Activity.class);
                intent.putExtra("title",titles.get(position));
                intent.putExtra("time",times.get(position));
                intent.putExtra("text",texts.get(position));
                intent.putExtra("alreadyNum",alreadyNums.get(position));
                intent.putExtra("maxNum",maxNums.get(position));
                intent.putExtra("id",ids.get(position));
                startActivity(intent);
                // Finishing here means Back from Cell_Activity does not return to this list.
                finish();
            }
        });
    }

    /**
     * Builds a MainActivity object only to call its getKey; in that object readKeyFromFile is
     * true, so the key comes from the text after the first # in the login-state file.
     */
    @Override
    public String getKey() {
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String s) {
        // The context argument is ignored; the toast always uses this activity.
        Toast.makeText(Home_cell.this,s,Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key still goes on to the default handling.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
