/*
 * Lists every image path in MediaStore's external images and shows them in a grid. The user
 * toggles selections by position until the selected count plus the images already in
 * Bimp.tempSelectBitmap reaches PublicWay.num. Thumbnails are decoded on demand by getBitmap and
 * cached by position in a map that the grid and the finish button share. On finish, each selected
 * position's bitmap is appended to Bimp.tempSelectBitmap in selection order, and the activity
 * returns RESULT_OK.
 */
package com.selvivia;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.Bimp;
import tools.ImageItem;
import tools.PublicWay;

/**
 * 相册: 显示手机里的图片, 点击选中或取消, 完成后放入Bimp.tempSelectBitmap
 */
public class AlbumActivity extends Activity {

    /**
     * Image file paths in cursor order; a grid position indexes both this list and the bitmaps
     * map.
     */
    private List<String> paths = new ArrayList<String>();
    // 已解码的缩略图, 按位置缓存
    private Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    // 选中的位置
    private List<Integer> selected = new ArrayList<Integer>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle("相册");
        ExitApp.getInstance().addActivity(this);

        // 读取手机中所有图片的路径
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        while (cursor.moveToNext()) {
            // The DATA column holds each image's file path, which decode later opens directly.
            paths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
        cursor.close();

        GridView album_gv = (GridView) findViewById(R.id.album_gv);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.album_item, parent, false);
                }
                ImageView iv = (ImageView) convertView.findViewById(R.id.album_item_iv);
                iv.setImageBitmap(getBitmap(position));
                // 选中的图片外框变色
                convertView.setBackgroundColor(selected.contains(position) ? 0xFF1E88E5 : 0x00000000);
                return convertView;
            }
        };
        album_gv.setAdapter(adapter);
        album_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selected.contains(position)) {
                    // Integer.valueOf forces List.remove(Object); remove(int) would instead delete
                    // the entry at that index.
                    selected.remove(Integer.valueOf(position));
                } else if (selected.size() + Bimp.tempSelectBitmap.size() < PublicWay.num) {
                    selected.add(position);
                } else {
                    Toast.makeText(AlbumActivity.this, "最多只能选择" + PublicWay.num + "张图片!", Toast.LENGTH_SHORT).show();
                }
                // Redraws the grid so the highlight follows the change; it also runs after the
                // limit toast, when nothing changed.
                adapter.notifyDataSetChanged();
            }
        });

        // 完成
        Button album_btn = (Button) findViewById(R.id.album_btn);
        album_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection order, not grid order, decides the order in which images are appended.
                for (int position : selected) {
                    ImageItem item = new ImageItem();
                    item.setBitmap(getBitmap(position));
                    Bimp.tempSelectBitmap.add(item);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * 按位置解码图片: 先只读尺寸, 再缩小到边长约400像素
     */
    private Bitmap getBitmap(int position) {
        Bitmap bitmap = bitmaps.get(position);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            decode(paths.get(position), options);
            // Divides the longer side by 400, floored, with a minimum of 1: a 4000x3000 image
            // gives 10 (the decoder may round this down to a power of two, 8), while a 700-pixel
            // side gives 1.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 400);
            options.inJustDecodeBounds = false;
            bitmap = decode(paths.get(position), options);
            // A null from a failed decode is stored too, but the null check above treats it as
            // missing, so the next call decodes again.
            bitmaps.put(position, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when opening or reading the file throws an IOException, or when BitmapFactory
     * cannot decode the file.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            FileInputStream in = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
