/*
 * Downloads an image URL and decodes it, returning null on any non-200 reply, a 3-second connect
 * or read timeout, or any other exception.
 */
package tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载工具: 按地址取回图片,取不到时为null
 */
public class BitMapTool {
    public static Bitmap Tool(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            // Also yields null when the response body is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
