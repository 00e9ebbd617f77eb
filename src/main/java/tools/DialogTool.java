/*
 * Builds and immediately shows alert dialogs for an activity, using the stored message. display
 * offers a confirm button that can also navigate away, while play only shows a warning with no
 * buttons.
 */
package tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * 对话框工具类
 */
public class DialogTool {
    private String message;
    private Activity activity;
    private Class targetClass;
    /**
     * A null targetClass makes the confirm button only close the dialog.
     */
    public DialogTool(Activity activity, String message, Class targetClass){
        this.activity=activity;
        this.message=message;
        this.targetClass=targetClass;
    }
    /**
     * builder.show() creates and displays the dialog in one step, so the returned dialog is
     * already visible.
     */
    public AlertDialog display(){
        // 创建对话框构建器
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        // 获得对话框
        builder.create();
        // 设置对话框标题
        builder.setTitle("提示!");
        // 设置对话框内容
        builder.setMessage(message);
        // 设置对话框按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 如果传入了目标类，页面进行跳转
                if(targetClass!=null){
                    // The new activity starts first, then the current one finishes, so the user
                    // does not return to it with Back.
                    activity.startActivity(new Intent(activity,targetClass));
                    activity.finish();
                }
            }
        });
        // 显示对话框
        AlertDialog dialog=builder.show();
        // 返回得到的AlertDialog对象
        return dialog;
    }
    /**
     * No button is set, so the dialog can only be closed by back or outside touch, or by the
     * caller dismissing the returned object.
     */
    public Dialog play(){
        // 创建对话框构建器
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        // 获得对话框
        builder.create();
        // 设置对话框标题
        builder.setTitle("警告!");
        // 设置对话框内容
        builder.setMessage(message);
        // 显示对话框
        Dialog dialog=builder.show();
        // 返回得到的Dialog对象
        return dialog;
    }
}
