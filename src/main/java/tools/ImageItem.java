/*
 * Mutable holder for one Bitmap, which stays null until setBitmap is called.
 */
package tools;

import android.graphics.Bitmap;

/**
 * 一张选中的图片
 */
public class ImageItem {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
