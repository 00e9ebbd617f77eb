/*
 * Holds one static list of selected images, shared by the album, camera and submit screens.
 */
package tools;

import java.util.ArrayList;

/**
 * 选中图片的公共集合: 相册和拍照放入, 提交时读取
 */
public class Bimp {
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
