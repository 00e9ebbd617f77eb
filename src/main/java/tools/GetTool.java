/*
 * Performs a blocking HTTP GET and returns the whole response body as one string. Connection,
 * stream and read state live in static fields shared across calls. The synchronized method keeps
 * concurrent callers from overwriting them mid-request.
 */
package tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET方法小工具
 */
public class GetTool {
    static String result,line;
    static InputStream inputStream;
    static HttpURLConnection connection;
    static URL url;
    // 共用静态字段,同一时间只处理一个请求;失败时返回null
    public static synchronized String Tool(String api_url){
        // Reset first so a failed request does not return the previous call's body.
        result=null;
        try{
            // 获得API地址(String类型)并将它转换为一个URL对象
            url=new URL(api_url);
            // 打开一个连接
            connection=(HttpURLConnection)url.openConnection();
            // 设置请求方法
            connection.setRequestMethod("GET");
            // 设置读取超时时间为3000毫秒
            connection.setReadTimeout(3000);
            // 设置连接超时时间为3000毫秒
            connection.setConnectTimeout(3000);
            // 获得一个输入流
            inputStream=connection.getInputStream();
            // 获取返回的信息
            StringBuffer buffer=new StringBuffer("");
            // 读取输入流
            BufferedReader reader=new BufferedReader(new InputStreamReader(
                    inputStream));
            // readLine drops line terminators, so multi-line responses are joined with no
            // separators.
            while((line=reader.readLine())!=null){
                buffer.append(line);
            }
            result=buffer.toString();
            // 关闭输入流
            inputStream.close();
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            // 出错时也断开连接
            if(connection!=null){
                // Runs on success and failure alike, releasing the connection held in the shared
                // field.
                connection.disconnect();
            }
        }
        return result;
    }
}
