/*
 * Holds one list row's text and image views so they are looked up once and reused.
 */
package tools;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 此处为对于ListView(或RecycleView)数据逐行加载的一个优化
 * 通过ViewHolder类，我们可以将要应用于每一行的视图写到一个ViewHolder中，
 * 当需要用到的时候赋值即可，这样可以缓存当前的每一项视图的实例，
 * 进而可以加快后续视图的创建
 */

public class ViewHolder {
    public TextView textView;
    public ImageView imageView;
}
