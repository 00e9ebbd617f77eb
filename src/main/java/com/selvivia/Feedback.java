/*
 * Collects a feedback title and body, keeps a live character counter for the body, and posts both
 * to /HoldAction/backedit on a worker thread. The reply comes back through the handler under code
 * 66 and is shown in a DialogTool. The return button and the back key both open Home_Feedback and
 * close this screen.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import interfaces.Get;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tools.DialogTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

/**
 * 意见反馈
 *
 */
public class Feedback extends Activity implements Get {

	private EditText _et_1;
	private EditText _et_2;
	private TextView _tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setTitle("反馈提交");
		ExitApp.getInstance().addActivity(this);
		_et_1 = (EditText) findViewById(R.id._et_1);
		_et_2 = (EditText) findViewById(R.id._et_2);
		_tv = (TextView) findViewById(R.id._tv);

		// The counter shows the characters typed and 200 minus that; 15 characters read as 15
		// typed and 185 left.
		_tv.setText("反馈内容(您已输入(0),还可输入(200)):");

		_et_2.addTextChangedListener(new TextWatcher() {

			int maxLength = 200;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Recomputes from the field's full text rather than from the callback arguments.
				String str = _et_2.getText().toString();

				_tv.setText("反馈内容(您已输入(" + str.length() + "),还可输入("
						+ (maxLength - str.length()) + ")):");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// Shows the count from before the edit, and only when the text is not empty.
				String str = _et_2.getText().toString();
				if (str.length() > 0) {

					_tv.setText("反馈内容(您已输入(" + str.length() + "),还可输入("
							+ (maxLength - str.length()) + ")):");

				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

	}

	// 反馈按钮
	public void _Btn_1(View view) {
		final String text = _et_2.getText().toString();
		final String title = _et_1.getText().toString();
		// Only the title is required; an empty body is still sent. The title and body go through
		// PostTool.encode, while ckCode and key are appended as they are.
		if (title.length() != 0) {
			new Thread() {
				@Override
				public void run() {
					// Prepares a Looper for this worker thread, as Android requires of a thread
					// that creates a Handler.
					Looper.prepare();
					String url = getResources().getString(R.string.http)
							+ "/HoldAction/backedit";
					String pars = "ckCode=" + Md5.encryption("backedit")
							+ "&key=" + getKey() + "&Title=" + PostTool.encode(title)
							+ "&Text=" + PostTool.encode(text);
					try {
						String str = PostTool.Tool(url, pars);
						Message msg = Message.obtain();
						msg.what = 66;
						msg.obj = str;
						handler.sendMessage(msg);

					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						ToastTool.show(Feedback.this, "网络不给力!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else
			toast(null, "主题不能为空!");

	}

	// 返回按钮
	public void _Btn_2(View view) {

		Intent intent = new Intent(this, Home_Feedback.class);
		startActivity(intent);
		finish();

	}

	/**
	 * Bound to the main thread because it is created while the activity is constructed, so the
	 * dialogs are shown on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg != null) {
				switch (msg.what) {
				case 66:
					String str = (String) msg.obj;
					if (str != null) {
						try {
							JSONObject jsonObject = new JSONObject(str);
							String message = jsonObject.getString("msg");
							int status = jsonObject.getInt("status");
							if (status == 1) {
								new DialogTool(Feedback.this, message,
										Home_Feedback.class).display();

							} else
								new DialogTool(Feedback.this, message, null)
										.display();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					break;

				default:
					break;

				}
			}
		}
	};

	@Override
	public String getKey() {
		return new MainActivity().getKey();
	}

	@Override
	public void toast(Context context, String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens Home_Feedback and finishes this screen, then still passes the event
		// on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击了返回键

			Intent intent = new Intent(this, Home_Feedback.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
