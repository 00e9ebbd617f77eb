/*
 * Removes every <...> tag with a regex and trims what is left.
 */
package tools;

/**
 * HTML处理工具: 去掉HTML片段中的标签,只留文字
 */
public class HtmlTool {
    public static String getTextFromHtml(String htmlStr) {
        return htmlStr.replaceAll("<[^>]*>", "").trim();
    }
}
