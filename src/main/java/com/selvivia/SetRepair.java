/*
 * Prefills Repair_Submit's form from the launching intent's id, title, text and path extras. It
 * downloads the old images on a Repair_Thread and inserts them into Bimp.tempSelectBitmap when
 * message 16 arrives. Its submit posts to SetRepair through SetRepairThread, with the repair Id
 * added to the parameter string.
 */
package com.selvivia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import thread.Repair_Thread;
import thread.SetRepairThread;

import tools.Bimp;
import tools.ImageItem;
import tools.Md5;

/**
 * 修改报修: 报修表单填入原来的标题, 内容和图片, 提交时带上报修的Id
 */
public class SetRepair extends Repair_Submit {

    private String id;

    // 16: 原来的图片下载完成
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 16) {
                List<Bitmap> bitmaps = (List<Bitmap>) msg.obj;
                for (int i = 0; i < bitmaps.size(); i++) {
                    if (bitmaps.get(i) != null) {
                        ImageItem item = new ImageItem();
                        item.setBitmap(bitmaps.get(i));
                        // 原来的图片排在新添加的前面
                        Bimp.tempSelectBitmap.add(Math.min(i, Bimp.tempSelectBitmap.size()), item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("修改报修");
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        submit_et_1.setText(intent.getStringExtra("title"));
        submit_et_2.setText(intent.getStringExtra("text"));
        // 图片路径以","连接
        List<String> paths = new ArrayList<String>();
        // Empty pieces, for example from a leading comma or doubled commas, are skipped, and each
        // relative path is prefixed with the http resource.
        for (String path : intent.getStringExtra("path").split(",")) {
            if (path.length() != 0) {
                paths.add(getResources().getString(R.string.http) + path);
            }
        }
        new Repair_Thread(paths, imageHandler).start();
    }

    @Override
    protected void submit(String title, String detail, StringBuffer sb) {
        String url = getResources().getString(R.string.http) + "/HoldAction/SetRepair";
        // title, detail and each image arrive already URL-encoded, while id is appended exactly as
        // received.
        String parameter = "ckCode=" + Md5.encryption("SetRepair") + "&key=" + getKey() + "&Id=" + id
                + "&Title=" + title + "&Detail=" + detail + "&Img=" + sb.toString();
        new SetRepairThread(url, parameter, handler).start();
    }
}
