/*
 * Plain holder; count starts at 0 and is not synced with imageList.
 */
package tools;

import java.util.List;

/**
 * 一个文件夹内的图片信息
 * imageList放这个文件夹里面的所有图片，bucketName放文件夹的名字
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;

    public List<ImageItem> imageList;
}
