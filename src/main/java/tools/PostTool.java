/*
 * Sends form-encoded POST requests and returns the whole response body as one string. Callers pass
 * each value through encode before joining the pieces into params, so that characters such as &, =
 * and + inside a value cannot split the form.
 */
package tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POST方法小工具
 * params为已拼接好的"名=值&名=值"表单参数
 */
public class PostTool {
    public static String Tool(String api_url, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api_url).openConnection();
        connection.setRequestMethod("POST");
        // 超时以SocketTimeoutException抛给调用者
        connection.setReadTimeout(5000);
        // The connect and the read each wait at most 5000 ms.
        connection.setConnectTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(params.getBytes("UTF-8"));
        out.close();
        // 读取返回的信息
        StringBuffer buffer = new StringBuffer("");
        // For HTTP error codes getInputStream throws an IOException, so only bodies of successful
        // replies reach the loop below.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so a multi-line body comes back with its lines joined
            // and nothing between them.
            buffer.append(line);
        }
        reader.close();
        return buffer.toString();
    }

    // 表单或查询参数中的值按UTF-8编码,值里的&、=、+和中文原样送达
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
