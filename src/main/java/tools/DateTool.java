/*
 * Extracts the text between the first "(" and the last ")" of a string.
 */
package tools;

/**
 * 时间处理工具
 */
public class DateTool {
    public static String Tool(String response){
        // For "f(123)" this returns "123"; without both parentheses substring throws.
        return response.substring(response.indexOf("(")+1,response.lastIndexOf(")"));
    }
}
