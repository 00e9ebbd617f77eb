/*
 * Pulls the "Name" values from a JSON array text holding one or two objects. It splits the text by
 * character positions rather than parsing the array, and returns the names in order.
 */
package tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON处理小工具
 */
public class JsonTool {
    private static String firstPart,secondPart;
    private static JSONObject firstJson,secondJson;
    private static String firstName,secondName;
    public static ArrayList<String> Tool(String dataset){
        // 清除上一次调用留下的地址名
        secondPart=null;
        firstName=null;
        secondName=null;
        // 获取各个地址块信息
        firstPart=dataset.substring(1,dataset.indexOf("}"))+"}";
        int length=firstPart.length()+4;
        // Brackets, comma and a minimal second object need more than four extra characters. In the
        // example above, 16 < 27, so a second block exists. For [{"Name":"A"}], 16 < 14 fails.
        if(length<dataset.length()){
            // Starts after the first object and its comma, so index 14 in the example, and ends
            // before the closing "]".
            secondPart=dataset.substring(firstPart.length()+2,dataset.lastIndexOf("]"));
        }
        // 获取地址名
        try {
            firstJson=new JSONObject(firstPart);
            firstName=firstJson.getString("Name"); // 提取地址块的Name
            if(secondPart!=null){
                secondJson=new JSONObject(secondPart);
                secondName=secondJson.getString("Name"); // 提取地址块的Name
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 最终处理：将名字加入Name中
        ArrayList<String> Name=new ArrayList<>();
        // Added even when parsing failed, so the list then holds null at index 0.
        Name.add(firstName);
        if(secondName!=null){
            Name.add(secondName);
        }
        return Name;
    }
}
