/*
 * Lists the interactions the current user has posted. It loads them, lets the user delete one, and
 * refreshes the list on pull. Each row's fields are kept in parallel lists, so index i in ids,
 * titles, texts and the others is the same row as list.get(i) and as ListView position i. Requests
 * go out through Pager_1_MineThread and DelrepairThread, and the shared handler gets the replies.
 * Case 49 rebuilds every list from a full reply. Case 39 removes the row recorded in pos.
 * Pull-to-refresh and load-more both wait five seconds, make size larger and request page 1 again.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import thread.Pager_1_MineThread;

import tools.DateTool;
import tools.HtmlTool;
import tools.Md5;

public class Pager_1 extends Fragment implements Get {
    private View view;
    private LinearLayout ll;
    private TextView tv;
    private PullToRefreshLayout ptrl;
    private ListView listView;
    private Activity activity;
    /**
     * floorId and unitId are created fresh each time case 49 runs, not in onActivityCreated.
     */
    private List<String> ids, times, titles, texts, isAudits, causes, floorId, unitId;
    /**
     * Row maps for the adapter; case 49 clears them and initListView adds to them again.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private SimpleAdapter simpleAdapter;
    private PopupMenu pm;
    /**
     * pos is the row whose deletion is waiting for a reply; size is how many rows page 1 asks for,
     * and only the pull handlers change it.
     */
    private int pos, size = 10, page = 1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                String rs = (String) msg.obj;
                if (rs != null) {
                    switch (msg.what) {
                        // A list reply with status, msg and rows; the whole list is replaced, not
                        // appended to.
                        case 49:
                            floorId = new ArrayList<>();
                            unitId = new ArrayList<>();
                            // 每次请求返回完整列表，先清空旧数据
                            ids.clear();
                            times.clear();
                            titles.clear();
                            texts.clear();
                            isAudits.clear();
                            causes.clear();
                            list.clear();
                            try {
                                JSONObject jsonObject = new JSONObject(rs);
                                String msg1 = jsonObject.getString("msg");
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String rows = jsonObject.getString("rows");
                                    JSONArray jsonArray = new JSONArray(rows);
                                    // The format is a fixed layout with a dash after the day and a
                                    // space at the end, e.g. "2020-01-02- 03:04:05 ".
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd- HH:mm:ss ");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.optJSONObject(i);
                                        ids.add(object.getString("Id"));
                                        titles.add(object.getString("Title"));
                                        texts.add(HtmlTool.getTextFromHtml(object.getString("Text")));
                                        isAudits.add(object.getString("IsAudit"));
                                        causes.add(object.getString("Cause"));
                                        // DateTool.Tool returns the AddTime value as a millisecond
                                        // string, and that string is parsed into a Date for
                                        // formatting.
                                        times.add(formatter.format(new Date(Long.parseLong(DateTool.Tool(object.getString("AddTime"))))));
                                        unitId.add(object.getString("UnitId"));
                                        floorId.add(object.getString("FloorId"));
                                    }
                                } else {
                                    if (list.size() == 0) {
                                        tv.setVisibility(View.VISIBLE);
                                    } else {
                                        tv.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs even after a non-1 status or a JSON error, so the list and
                            // empty-view state always match whatever was parsed.
                            initListView();
                            break;

                        // A delete reply; pos was set in the confirm button handler just before
                        // DelrepairThread started.
                        case 39:
                            if (rs != null) {
                                try {
                                    JSONObject json = new JSONObject(rs);
                                    int status = json.getInt("status");
                                    String msg1 = json.getString("msg");
                                    if (status == 1) {
                                        tv.setVisibility(View.GONE);
                                        // Removes row pos from the row maps and from the id,
                                        // title, text, state, cause, floor and unit lists, so the
                                        // click handlers' position lookups stay in line with the
                                        // rows on screen.
                                        list.remove(pos);
                                        ids.remove(pos);
                                        titles.remove(pos);
                                        texts.remove(pos);
                                        isAudits.remove(pos);
                                        causes.remove(pos);
                                        floorId.remove(pos);
                                        unitId.remove(pos);
                                        simpleAdapter.notifyDataSetChanged();
                                        Toast.makeText(activity, msg1, Toast.LENGTH_SHORT).show();
                                        if (list.size() == 0) {
                                            tv.setVisibility(View.VISIBLE);
                                        } else {
                                            tv.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // If the server turns down the delete, the rows stay and
                                        // the empty-state text is shown.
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
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pager_1, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lists the handler writes are created here, before the first request, because case 49
        // clears them on arrival.
        activity = getActivity();

        ids = new ArrayList<>();
        times = new ArrayList<>();
        titles = new ArrayList<>();
        texts = new ArrayList<>();
        isAudits = new ArrayList<>();
        causes = new ArrayList<>();

        // This view is looked up in the hosting activity's layout, not in the fragment's own view.
        ll = (LinearLayout) activity.findViewById(R.id.interaction_iv);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pm = new PopupMenu(activity, v);
                activity.getMenuInflater().inflate(R.menu.pager_1, pm.getMenu());
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        pm.dismiss();
                        Intent intent = new Intent(activity, My_Upload.class);
                        startActivity(intent);
                        activity.finish();
                        return true;
                    }
                });
                pm.show();
            }
        });

        tv = (TextView) view.findViewById(R.id.tv);
        // The empty-state text stays hidden until a reply shows there are no rows.
        tv.setVisibility(View.GONE);

        ptrl = (PullToRefreshLayout) view.findViewById(R.id.refresh_view_3);
        ptrl.setOnPullListener(new MyPullListener());
        try {
            // Both pull animations use the same GIF resource; if it fails to load, the stack trace
            // is printed and the layout keeps its default views.
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));
        } catch (IOException e) {
            e.printStackTrace();
        }

        listView = (ListView) view.findViewById(R.id.listview_3);
        // The first load asks for page 1 with size 10.
        String url = getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine") + "&key=" + getKey() + "&page=" + page + "&size=" + size + "&type=mine";
        new Pager_1_MineThread(url, handler).start();
    }

    /**
     * Adds one map per title to list and then binds a new adapter; keys a to d go to the icon,
     * title, audit state and time views.
     */
    private void initListView() {
        for (int i = 0; i < titles.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("a", R.mipmap.image_25);
            map.put("b", titles.get(i));
            map.put("c", isAudits.get(i));
            map.put("d", times.get(i));
            list.add(map);
        }

        if (list.size() == 0) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        simpleAdapter = new SimpleAdapter(activity, list, R.layout.pager_1_list_item, new String[]{"a", "b", "c", "d"}, new int[]{R.id.pager_1_iv, R.id.pager_1_tv_1, R.id.pager_1_tv_2, R.id.pager_1_tv_3});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, MyInteraction.class);
                intent.putExtra("title", titles.get(position));
                intent.putExtra("text", texts.get(position));
                intent.putExtra("id", ids.get(position));
                intent.putExtra("is", isAudits.get(position));
                intent.putExtra("ca", causes.get(position));
                intent.putExtra("floorId", floorId.get(position));
                intent.putExtra("unitId", unitId.get(position));
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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
                        String url = getResources().getString(R.string.http) + "/HoldAction/delInteract";
                        // The row's id is sent as key in a form-style parameter string, with the
                        // Md5 of the action name as the check code.
                        String pars = "ckCode=" + Md5.encryption("delInteract") + "&key=" + ids.get(position);
                        pos = position;
                        new DelrepairThread(url, pars, handler).start();
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    @Override
    public String getKey() {
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both callbacks wait five seconds on a new main-thread Handler and then fetch page 1 with
     * size raised by seven. From the start value of 10, the first pull asks for 17 rows and the
     * second for 24. The pull is marked successful as soon as the request is sent, without waiting
     * for the reply.
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // getResources needs the fragment to be attached, so a delayed run after the
                    // fragment has left does nothing.
                    if (!isAdded()) return; // 页面已离开
                    size = size + 7;
                    String url = getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine") + "&key=" + getKey() + "&page=" + page + "&size=" + size + "&type=mine";
                    new Pager_1_MineThread(url, handler).start();
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!isAdded()) return; // 页面已离开
                    // Load-more also re-requests page 1 with a larger size instead of going to the
                    // next page, and case 49 replaces the whole list.
                    size = size + 7;
                    String url = getResources().getString(R.string.http) + "/HoldAction/GetMine?ckCode=" + Md5.encryption("GetMine") + "&key=" + getKey() + "&page=" + page + "&size=" + size + "&type=mine";
                    new Pager_1_MineThread(url, handler).start();
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }
    }
}
