/*
 * Builds a list of GridItem image-name pairs once in the constructor and serves them to an
 * AdapterView. getView inflates grid_item only when no view is recycled, and stores its ImageView
 * and TextView in a ViewHolder tag, so later bindings only reset the bitmap and the text.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvivia.R;

import java.util.ArrayList;
import java.util.List;

import tools.GridItem;
import tools.ViewHolder;

/**
 * 主界面功能按钮的网格适配器: 每项一个图标和名字
 */
public class GridAdapter extends BaseAdapter {
    private List<GridItem> items = new ArrayList<GridItem>();
    private LayoutInflater inflater;

    public GridAdapter(List<Bitmap> bitmaps, List<String> names, Context context) {
        // Pairs are made by index up to bitmaps.size(), so names needs at least as many entries or
        // get throws IndexOutOfBoundsException; extra names are ignored.
        for (int i = 0; i < bitmaps.size(); i++) {
            items.add(new GridItem(bitmaps.get(i), names.get(i)));
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.grid_item_iv);
            holder.textView = (TextView) convertView.findViewById(R.id.grid_item_tv);
            convertView.setTag(holder);
        } else {
            // A recycled view carries the ViewHolder set when it was inflated, so the findViewById
            // lookups are not repeated.
            holder = (ViewHolder) convertView.getTag();
        }
        GridItem item = items.get(position);
        holder.imageView.setImageBitmap(item.getImage());
        holder.textView.setText(item.getName());
        return convertView;
    }
}
