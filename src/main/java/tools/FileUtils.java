/*
 * Saves a Bitmap as a JPEG at quality 90 in a Photo folder under external storage, named picName
 * plus ".JPEG".
 */
package tools;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具: 把拍照得到的图片存到手机存储
 */
public class FileUtils {
    /**
     * The path is computed once, when the class loads, and ends in a slash.
     */
    public static String SDPATH = Environment.getExternalStorageDirectory() + "/Photo/";

    public static void saveBitmap(Bitmap bm, String picName) {
        try {
            File dir = new File(SDPATH);
            // mkdirs creates any missing parent folders; its false result when the folder already
            // exists is ignored.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, picName + ".JPEG"));
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Write failures are only printed, so the caller gets no sign that the save failed.
            e.printStackTrace();
        }
    }
}
