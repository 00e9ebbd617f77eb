/*
 * Shows the details of one uploaded interaction and a grid of its images. onCreate fills three
 * text views from Intent extras and starts a background fetch of the image list. The handler's
 * message 57 turns that reply into full image URLs in paths, then starts a second thread that
 * downloads them one by one into bitmaps. After each download, message 64 rebuilds the grid from a
 * copy of the bitmaps loaded so far, so the grid fills in step by step. Tapping an image opens it
 * in a dialog.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.BitMapTool;
import tools.GetTool;
import tools.Md5;

public class Other_Upload extends Activity {
    /**
     * Copied from the Intent extras in onCreate; id is the key sent to the image query.
     */
    private String cause, isAudit, id;
    /**
     * paths is filled on the UI thread before the download thread starts reading it; bitmaps is
     * appended to only by that download thread.
     */
    private List<String> paths;
    /**
     * list holds the last snapshot the grid was built from, so a tapped grid position picks the
     * bitmap that is on screen.
     */
    private List<Bitmap> bitmaps, list;
    private GridView other_gv;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Reply to the image query; the URLs are collected only when count is 1.
                    case 57:
                        String rs = (String) msg.obj;
                        if (rs != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(rs);
                                String rows = jsonObject.getString("rows");
                                int count = jsonObject.getInt("count");
                                if (count == 1) {
                                    JSONArray array = new JSONArray(rows);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        // Each Path is made absolute by putting the R.string.http
                                        // base in front of it.
                                        paths.add(getResources().getString(R.string.http) + object.getString("Path"));
                                    }

                                    new Thread() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < paths.size(); i++) {
                                                // Each image is fetched and decoded on this thread,
                                                // in path order.
                                                bitmaps.add(BitMapTool.Tool(paths.get(i)));
                                                Message message = Message.obtain();
                                                message.obj = new ArrayList<Bitmap>(bitmaps); // 界面线程拿到的是这一刻的副本
                                                message.what = 64;
                                                // With three paths this sends three messages,
                                                // holding one, two and then three bitmaps, and each
                                                // one redraws the grid.
                                                handler.sendMessage(message);
                                            }
                                        }
                                    }.start();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 64:
                        // Keeps the snapshot so the click listener below and the grid read the
                        // same list.
                        list = (List<Bitmap>) msg.obj;
                        List<Map<String, Object>> list1 = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("a", list.get(i));
                            list1.add(map);
                        }
                        SimpleAdapter adapter = new SimpleAdapter(Other_Upload.this, list1, R.layout.item_imageview, new String[]{"a"}, new int[]{R.id.imageview_iv});
                        // SimpleAdapter's default binding puts only resource ids or strings into
                        // an ImageView, so a Bitmap needs this binder; returning false leaves any
                        // other view or value to the default binding.
                        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View view, Object data, String textRepresentation) {
                                if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                                    ImageView iv = (ImageView) view;
                                    Bitmap bit = (Bitmap) data;
                                    iv.setImageBitmap(bit);
                                    return true;
                                }
                                return false;
                            }
                        });
                        other_gv.setAdapter(adapter);
                        other_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Fault_Repair.showImageDialog(Other_Upload.this, list.get(position));
                            }
                        });
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_upload);
        setTitle("互动详情");
        ExitApp.getInstance().addActivity(this);
        TextView other_tv_1 = (TextView) findViewById(R.id.other_tv_1);
        TextView other_tv_2 = (TextView) findViewById(R.id.other_tv_2);
        TextView other_tv_3 = (TextView) findViewById(R.id.other_tv_3);
        other_gv = (GridView) findViewById(R.id.other_gv);

        Intent intent = getIntent();
        String text = intent.getStringExtra("text");
        String title = intent.getStringExtra("title");
        // Cause is used only when the audit state is a failure; onCreate needs the "is" extra,
        // because its equals call runs on that value directly.
        cause = intent.getStringExtra("Cause");
        isAudit = intent.getStringExtra("is");
        id = intent.getStringExtra("id");
        other_tv_1.setText(title);
        // The leading spaces indent the first line of the body text.
        other_tv_2.setText("       " + text);
        String state = isAudit;
        // A failed audit shows its reason after the state, for example "审核失败 ( 原因: …)".
        if (isAudit.equals("审核失败")) {
            state = isAudit + " ( 原因: " + cause + " )";
        }
        other_tv_3.setText(state);

        paths = new ArrayList<>();
        bitmaps = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                // The check code is the Md5 of the action name, and id goes in as key.
                String url = getResources().getString(R.string.http) + "/HoldAction/GetInterImg?key=" + id + "&ckCode=" + Md5.encryption("GetInterImg");
                String rs = GetTool.Tool(url);
                Message message = Message.obtain();
                message.what = 57;
                message.obj = rs;
                handler.sendMessage(message);
            }
        }.start();
    }
}
