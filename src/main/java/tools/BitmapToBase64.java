/*
 * Compresses a bitmap to JPEG at quality 80, Base64-encodes it without line breaks, then
 * URL-encodes the result so that characters such as +, / and = survive in a form body.
 */
package tools;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * 图片转Base64: 压缩成JPEG后编码, 并已URL编码, 可直接放进表单
 */
public class BitmapToBase64 {
    public static String start(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        baos.flush();
        baos.close();
        String result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        return URLEncoder.encode(result, "UTF-8");
    }
}
