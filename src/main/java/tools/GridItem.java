/*
 * Holds a grid icon and its label, both set in the constructor and only read afterwards.
 */
package tools;

import android.graphics.Bitmap;

/**
 * 主界面网格中的一项: 图标和名字
 */
public class GridItem {
    private Bitmap image;
    private String name;

    public GridItem(Bitmap image, String name) {
        this.image = image;
        this.name = name;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
