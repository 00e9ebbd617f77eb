/*
 * Splits a dataset at a fixed marker into two JSON objects. It joins their "Name" values with a
 * comma, then splits them into an array. If JSON parsing fails, null is returned.
 */
package tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址名称解析工具
 */
public class MapTool {
    public static String[] Tool(String dataset){
        String Data1,Data2;
        JSONObject json1,json2;
        String Name;
        String[] split=null;
        try {
            // Everything before the marker must itself be a complete JSON object.
            Data1=dataset.substring(0,dataset.indexOf("1451283244793")); // FirstData
            // Searches backwards from the marker position for the nearest "{" and runs to the last
            // "}", so the second object contains the marker.
            Data2=dataset.substring(dataset.lastIndexOf("{",Data1.length()),dataset.lastIndexOf("}")+1); // SecondData: 含标记的整个地址块
            // 对各个地址块格式化
            json1=new JSONObject(Data1);
            json2=new JSONObject(Data2);
            // 提取各个地址块的Name
            Name=json1.get("Name")+","+json2.get("Name");
            // 分割字符串
            split=Name.split(",");
        } catch (JSONException e) {
            // split stays null here.
            e.printStackTrace();
        }
        return split;
    }
}
