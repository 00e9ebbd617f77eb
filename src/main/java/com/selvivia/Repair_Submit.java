/*
 * Collects a title, a detail text and images, then posts them on a background SubmitThread to the
 * server action named by action. Images live in the shared Bimp.tempSelectBitmap, which onCreate
 * clears and which the camera result or AlbumActivity fills; the grid adapter reads straight from
 * that list. Replies arrive at handler, which parses the JSON status and shows a DialogTool,
 * passing target only on success. Subclasses either change action and target before calling
 * onCreate, or override submit to post other parameters.
 */
package com.selvivia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import interfaces.Get;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import thread.SubmitThread;

import tools.Bimp;
import tools.BitmapToBase64;
import tools.DialogTool;
import tools.FileUtils;
import tools.ImageItem;
import tools.Md5;
import tools.PostTool;
import tools.PublicWay;

/**
 * 故障报修: 标题, 内容和图片(拍照或相册), 提交到SetRepair
 * SetRepair(修改报修)和My_Upload(发布互动)继承本界面
 */
public class Repair_Submit extends Activity implements Get {

    /**
     * Request code for the camera intent; the album uses 119 and the permission requests use 150
     * and 151.
     */
    private static final int TAKE_PICTURE = 1;
    // 提交的动作名和成功后(或返回时)进入的界面
    protected String action = "SetRepair";
    protected Class target = Home_Fault.class;
    protected EditText submit_et_1, submit_et_2;
    private PopupWindow pop;
    private LinearLayout ll_popup;

    // 已选图片的网格
    protected BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return Bimp.tempSelectBitmap.size();
        }

        @Override
        public Object getItem(int position) {
            return Bimp.tempSelectBitmap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_imageview, parent, false);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.imageview_iv);
            iv.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
            return convertView;
        }
    };

    // 19: SubmitThread的回复, 24: SetRepairThread的回复
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both reply codes share this handling and any other what value is ignored; a null
            // reply shows no dialog.
            if (msg.what == 19 || msg.what == 24) {
                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String message = jsonObject.getString("msg");
                        // A status of 1 passes target to the dialog and any other value passes
                        // null; a reply missing msg or status throws JSONException, which is only
                        // logged.
                        if (jsonObject.getInt("status") == 1) {
                            new DialogTool(Repair_Submit.this, message, target).display();
                        } else {
                            new DialogTool(Repair_Submit.this, message, null).display();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_submit);
        setTitle("故障报修");
        ExitApp.getInstance().addActivity(this);
        // Starts every form with no images, since the shared static list may still hold an earlier
        // form's selection.
        Bimp.tempSelectBitmap.clear();

        submit_et_1 = (EditText) findViewById(R.id.submit_et_1);
        submit_et_2 = (EditText) findViewById(R.id.submit_et_2);
        GridView submit_gv = (GridView) findViewById(R.id.submit_gv);
        submit_gv.setAdapter(adapter);

        // 拍照/相册的底部弹框
        View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
        pop = new PopupWindow(this);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, together with the focusable and outside-touchable
        // flags, outside touches and Back can close the popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // Tapping the popup's parent area and tapping cancel both close it and clear the slide-in
        // animation.
        view.findViewById(R.id.parent).setOnClickListener(dismiss);
        view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(dismiss);
        // 拍照
        view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CAMERA is checked here, but CAMERA and storage are requested together under
                // code 151.
                if (ActivityCompat.checkSelfPermission(Repair_Submit.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Repair_Submit.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 151);
                } else {
                    camera();
                }
            }
        });
        // 相册
        view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(Repair_Submit.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Repair_Submit.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 150);
                } else {
                    album();
                }
            }
        });

        // 添加图片
        Button submit_btn_2 = (Button) findViewById(R.id.submit_btn_2);
        submit_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the panel's slide-in animation, then shows the popup at the bottom of the
                // window.
                ll_popup.startAnimation(AnimationUtils.loadAnimation(Repair_Submit.this, R.anim.activity_translate_in));
                pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            }
        });

        // 提交
        Button submit_btn_1 = (Button) findViewById(R.id.submit_btn_1);
        submit_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = submit_et_1.getText().toString().trim();
                // The title is trimmed and required; the detail may be empty and is sent
                // untrimmed.
                if (title.length() == 0) {
                    toast(null, "标题不能为空!");
                    return;
                }
                // An IOException from any single image conversion aborts the whole submission, and
                // the user sees no message.
                try {
                    // 图片转成base64, 用","连接
                    StringBuffer sb = new StringBuffer();
                    // Each image becomes URL-encoded Base64 JPEG text, and the trailing comma is
                    // removed afterwards: images a and b give a,b, and no images give an empty
                    // buffer.
                    for (ImageItem item : Bimp.tempSelectBitmap) {
                        sb.append(BitmapToBase64.start(item.getBitmap())).append(",");
                    }
                    if (sb.length() != 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    submit(PostTool.encode(title), PostTool.encode(submit_et_2.getText().toString()), sb);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 提交, title和detail已URL编码
     */
    protected void submit(String title, String detail, StringBuffer sb) {
        // Built from the http string resource, then /HoldAction/, then action, for example
        // /HoldAction/AddInteract for My_Upload.
        String url = getResources().getString(R.string.http) + "/HoldAction/" + action;
        // Passes this activity as the Get implementation, with handler for the reply.
        new SubmitThread(url, Md5.encryption(action), getKey(), title, detail, sb, handler, this).start();
    }

    /**
     * Closes the popup and clears the panel's slide-in animation; every popup button ends here.
     */
    private void dismiss() {
        pop.dismiss();
        ll_popup.clearAnimation();
    }

    private void camera() {
        // The intent has no output URI, so the camera returns only a small bitmap in the data
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        dismiss();
    }

    private void album() {
        // Request code 119 has no branch in onActivityResult; there its only effect is the grid
        // refresh.
        startActivityForResult(new Intent(this, AlbumActivity.class), 119);
        overridePendingTransition(R.anim.activity_translate_in, R.anim.activity_translate_out);
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission's result decides: for code 151 a granted CAMERA opens the
        // camera even if storage was denied, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 150) {
                album();
            }
            if (requestCode == 151) {
                camera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 拍照: 图片存到手机并加入已选图片
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && Bimp.tempSelectBitmap.size() < PublicWay.num) {
            Bitmap bm = (Bitmap) data.getExtras().get("data");
            // Saves the photo under the current time in milliseconds as its name before adding it
            // to the selection.
            FileUtils.saveBitmap(bm, String.valueOf(System.currentTimeMillis()));
            ImageItem takePhoto = new ImageItem();
            takePhoto.setBitmap(bm);
            Bimp.tempSelectBitmap.add(takePhoto);
        }
        // 相册已把选中的图片放进Bimp.tempSelectBitmap
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getKey() {
        // The key comes from getKey on a MainActivity created with new, which is never started as
        // an activity.
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String s) {
        // The context argument is ignored; the toast always uses this activity.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always opens target and finishes this screen, and the event is still passed on
            // to super.onKeyDown.
            startActivity(new Intent(this, target));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
