/*
 * Shows the user's own submitted items from the server's GetMine request (type=about) in a
 * pull-to-refresh list. onActivityCreated builds the first request URL with page 1 and size 10 and
 * starts a Pager_1_MineThread that is given the fragment's handler. The handler parses the JSON
 * "rows" into six parallel lists, rebuilds the list adapter from them, and opens Other_Upload with
 * the fields of a tapped row. Pulling down or up waits five seconds, raises size by 7 and sends
 * the same request again through the same handler, so each reply replaces the whole list.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import thread.Pager_1_MineThread;

import tools.DateTool;
import tools.HtmlTool;
import tools.Md5;

/**
 * Implements Get, whose getKey supplies the key placed in every request URL built here.
 */
public class Pager_2 extends Fragment implements Get {
    private View view;
    private TextView tv;
    private Activity activity;
    /**
     * Parallel lists: index i in each one describes the same row; the handler fills them and the
     * click listener reads them by list position.
     */
    private List<String> ids, titles, texts, isAudits, causes, times;
    /**
     * Number of rows requested; it starts at 10 and grows by 7 on every pull (10, 17, 24, ...)
     * while page stays 1, so each request asks again for the first size rows.
     */
    private int size = 10;
    private int page = 1;
    private ListView listView;
    private PullToRefreshLayout ptrl;
    private SimpleAdapter simpleAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated looks up the child views through it.
        view = inflater.inflate(R.layout.pager_2, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored for the handler, which needs a context to build the adapter and the Other_Upload
        // intent.
        activity = getActivity();

        tv = (TextView) view.findViewById(R.id.tv);
        // The empty-state text stays hidden until a reply yields no rows.
        tv.setVisibility(View.GONE);
        ptrl = (PullToRefreshLayout) view.findViewById(R.id.refresh_view_4);
        ptrl.setOnPullListener(new MyPullListener());
        //给刷新赋予动画
        try {
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));//初始化刷新全局动画
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));//初始化加载全局动画
        } catch (IOException e) {
            // If a GIF cannot be loaded, only the stack trace is printed and setup continues.
            e.printStackTrace();
        }

        // The lists are created before the thread is started below, so the handler never sees them
        // as null.
        ids = new ArrayList<>();
        titles = new ArrayList<>();
        texts = new ArrayList<>();
        isAudits = new ArrayList<>();
        causes = new ArrayList<>();
        times = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.listview_4);
        // With the starting values the query ends in "&page=1&size=10&type=about".
        String url =  getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine")
                + "&key=" + getKey() + "&page=" + page + "&size=" + size
                + "&type=about";
        new Pager_1_MineThread(url, handler).start();
    }

    //使用Handler异步方式取数据并加载到布局中
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Only messages whose what is 49 are handled; any other code is ignored.
                    case 49:
                        String content = (String) msg.obj; //返回的数据
                        // With null content nothing is parsed, but the adapter below is still
                        // rebuilt from the lists as they stand, so earlier rows stay on screen.
                        if (content != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                // "rows" is read before status is checked, so a reply without it
                                // throws JSONException, keeps the old lists and skips the status
                                // branch.
                                String arr = jsonObject.getString("rows");


                                // Only status 1 clears and refills the lists; any other status
                                // keeps the previous rows.
                                if (jsonObject.getInt("status") == 1) {


                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd- HH:mm:ss ");  //日期的格式

                                    //每次请求返回完整列表，先清空旧数据
                                    ids.clear();
                                    times.clear();
                                    titles.clear();
                                    texts.clear();
                                    isAudits.clear();
                                    causes.clear();
                                    JSONArray jsonArray = new JSONArray(arr);
                                    // Each row appends exactly one entry to every list in the same
                                    // order, which keeps the indexes aligned for the adapter and
                                    // the click listener.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                                        ids.add(jsonObject2.getString("Id"));                           //获取ID
                                        // AddTime is passed through DateTool.Tool, parsed as epoch
                                        // milliseconds and formatted with the pattern above.
                                        times.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(jsonObject2.getString("AddTime"))))));
                                        titles.add(jsonObject2.getString("Title"));                     //获取标题
                                        // The text is stored as plain text from HtmlTool; it is
                                        // not shown in the list and is only passed to the detail
                                        // screen.
                                        texts.add(HtmlTool.getTextFromHtml(jsonObject2.getString("Text")));       //获取内容
                                        isAudits.add(jsonObject2.getString("IsAudit"));                 //获取审核状态
                                        causes.add(jsonObject2.getString("Cause"));                 //获取原因
                                    }
                                } else {
                                    tv.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Keys "a" to "d" map to the icon and three text views of the row layout
                        // through the arrays given to the adapter below.
                        List<Map<String,Object>> items = new ArrayList<Map<String, Object>>();

                        // Loops over titles.size() and reads the other lists at the same index,
                        // relying on the lists being filled together.
                        for (int i = 0; i < titles.size(); i++) {
                            Map<String,Object> item = new HashMap<String,Object>();
                            item.put("a",R.mipmap.image_25);
                            item.put("b",titles.get(i));
                            item.put("c",isAudits.get(i));
                            item.put("d",times.get(i));
                            items.add(item);
                        }
                        // The final visibility of the empty-state text is decided here from the
                        // item count, overriding what the status branch set: shown for zero rows,
                        // hidden otherwise.
                        if(items.size()==0){
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                        // A new adapter is built on every reply rather than updating the old one.
                        simpleAdapter = new SimpleAdapter(activity,items,R.layout.pager_2_list_item,new String[]{"a","b","c","d"},new int[]{R.id.pager_2_iv,R.id.pager_2_tv_1,R.id.pager_2_tv_2,R.id.pager_2_tv_3});
                        listView.setAdapter(simpleAdapter);
                        // The listener reads the lists when a row is clicked, so position always
                        // indexes the rows stored by the latest reply.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(activity, Other_Upload.class);
                                intent.putExtra("text", texts.get(position));
                                intent.putExtra("title", titles.get(position));
                                intent.putExtra("id", ids.get(position));
                                intent.putExtra("Cause", causes.get(position));
                                intent.putExtra("is", isAudits.get(position));
                                startActivity(intent);
                            }
                        });
                        break;
                }
            }
        }
    };

    /**
     * Both callbacks run the same delayed request and differ only in which finish call they make
     * on the layout.
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {

        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Returning early avoids calling getResources and getKey after the fragment
                    // has been detached during the five-second wait.
                    if (!isAdded()) return; // 页面已离开
                    size = size + 7;
                    String s = getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine")
                            + "&key=" + getKey() + "&page=" + page + "&size=" + size
                            + "&type=about";
                    // The reply goes to the fragment's handler, so refreshed data passes through
                    // the same parsing and adapter rebuild as the first load.
                    new Pager_1_MineThread(s, handler).start();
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
                    if (!isAdded()) return; // 页面已离开
                    // Same growth as a refresh: one load-more after a refresh asks for 24 rows.
                    size = size + 7;
                    String s = getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine")
                            + "&key=" + getKey() + "&page=" + page + "&size=" + size
                            + "&type=about";
                    new Pager_1_MineThread(s, handler).start();
                    // 千万别忘了告诉控件加载完毕了哦！
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }
    }

    @Override
    public String getKey() {
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String msg) {
        // The context argument is ignored; the toast uses the fragment's own getContext.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
