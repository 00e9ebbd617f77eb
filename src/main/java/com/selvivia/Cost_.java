/*
 * Shows one cost record whose fields all arrive as Intent string extras, each written into its own
 * TextView with light formatting, and sends Back to Home_Cost.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class Cost_ extends Activity
{
	private TextView _tv_1;
	private TextView _tv_2;
	private TextView _tv_3;
	private TextView _tv_4;
	private TextView _tv_5;
	private TextView _tv_6;
	private TextView _tv_7;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{// 利用父类方法，构建一个页面
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cost_);
		this.setTitle("费用详情");
		// 退出程序时，调用
		ExitApp.getInstance().addActivity(this);
		_tv_1 = (TextView) this.findViewById(R.id._tv_1);
		_tv_2 = (TextView) this.findViewById(R.id._tv_2);
		_tv_3 = (TextView) this.findViewById(R.id._tv_3);
		_tv_4 = (TextView) this.findViewById(R.id._tv_4);
		_tv_5 = (TextView) this.findViewById(R.id._tv_5);
		_tv_6 = (TextView) this.findViewById(R.id._tv_6);
		_tv_7 = (TextView) this.findViewById(R.id._tv_7);
		Intent intent=getIntent();
		String title=intent.getStringExtra("title");
		String type=intent.getStringExtra("type");
		String start=intent.getStringExtra("start");
		String stop=intent.getStringExtra("stop");
		String text=intent.getStringExtra("text");
		String pay=intent.getStringExtra("pay");
		String fee=intent.getStringExtra("fee");
		_tv_1.setText(title);
		_tv_2.setText(type);
		_tv_3.setText(start);
		_tv_4.setText(stop);
		// The content is indented by four spaces; pay gets a 个月 suffix and fee a 元 suffix, so
		// extras "6" and "120" show as "6个月" and "120元".
		_tv_5.setText("    "+text);
		_tv_6.setText(pay+"个月");
		_tv_7.setText(fee+"元");
		// Only the fee is coloured, using R.color.red.
		_tv_7.setTextColor(getResources().getColor(R.color.red));
	}

	// 处理界面的键盘事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 判断如果点击的是返回键
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back explicitly opens Home_Cost and finishes this screen before the super call runs.
			startActivity(new Intent(Cost_.this, Home_Cost.class));
			finish();// 关闭此Activity
		}
		return super.onKeyDown(keyCode, event);
	}
}
