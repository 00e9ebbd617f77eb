/*
 * Shows one feedback item's title and body from intent extras. When the ss extra is not the
 * literal text null, it also shows the re extra in details_tv_4; otherwise it hides details_tv_3
 * and leaves details_tv_4 with its layout text.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 反馈内容详情
 *
 */
public class Feedback_Details extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_details);
		setTitle("反馈详情");
		ExitApp.getInstance().addActivity(this);
		Intent intent = getIntent();
		String text = intent.getStringExtra("text");
		String title = intent.getStringExtra("title");
		String reply = intent.getStringExtra("re");
		String replyUser = intent.getStringExtra("ss");

		TextView details_tv_1 = (TextView) findViewById(R.id.details_tv_1);
		TextView details_tv_2 = (TextView) findViewById(R.id.details_tv_2);
		TextView details_tv_3 = (TextView) findViewById(R.id.details_tv_3);
		TextView details_tv_4 = (TextView) findViewById(R.id.details_tv_4);
		details_tv_1.setText(title);
		details_tv_2.setText(text);
		// Logs the ss value and which branch is taken.
		Log.d("是否", replyUser);
		if (!replyUser.equals("null")) {
			Log.d("是否", "++++");
			// The reply text is indented by four spaces.
			details_tv_4.setText("    " + reply);
		} else {
			Log.d("是否", "--");
			details_tv_3.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens Home_Feedback and finishes this screen before the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击了返回键

			Intent intent = new Intent(this, Home_Feedback.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
