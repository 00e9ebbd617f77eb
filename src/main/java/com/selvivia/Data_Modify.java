/*
 * Lets the user edit a previously reported set of water and electricity readings and send the
 * changes to the server. onCreate inflates a water page and an electric page once and fills their
 * fields from intent extras. It then swaps between the two pages with setContentView, so edits on
 * both pages survive page changes. On completion the readings are joined with plus signs and
 * posted to /HoldAction/Savewater on a worker thread. The JSON reply comes back through the
 * handler and is shown in a DialogTool.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import interfaces.Get;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.DialogTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

/**
 * 报送修改
 *
 */
public class Data_Modify extends Activity implements Get {

	private EditText water_et_1;
	private EditText water_et_2;
	private EditText water_et_3;
	private EditText water_et_4;
	private EditText water_et_5;
	private EditText water_et_6;
	private EditText water_et_7;
	private EditText water_et_8;
	private EditText electric_et_1;
	private EditText electric_et_2;
	private EditText electric_et_3;
	private EditText electric_et_4;
	private EditText electric_et_5;
	/**
	 * Index i in each list pairs with the i-th reading or remark. The water lists hold eight
	 * widgets and the electric lists four, added in a fixed order in onCreate.
	 */
	private List<EditText> water_ets = new ArrayList<EditText>();
	private List<TextView> water_tvs = new ArrayList<TextView>();
	private List<EditText> electric_ets = new ArrayList<EditText>();
	private List<TextView> electric_tvs = new ArrayList<TextView>();
	private TextView water_tv_1;
	private TextView water_tv_2;
	private TextView water_tv_3;
	private TextView water_tv_4;
	private TextView water_tv_5;
	private TextView water_tv_6;
	private TextView water_tv_7;
	private TextView water_tv_8;
	private TextView water_tv;
	private TextView electric_tv;
	private TextView electric_tv1;
	private TextView electric_tv2;
	private TextView electric_tv3;
	private TextView electric_tv4;
	private Button electric_complete;// 修改完成
	private Button electric_upper;// 上一步
	private Button water_upper;// 上一步
	private Button water_lower;// 下一步
	/**
	 * Readings from the intent are split on plus signs; the remark lists are the remark strings
	 * split on commas.
	 */
	private List<String> waterAmounts;
	private List<String> electricityAmounts;
	private List<String> eRemarks;
	private List<String> wRemarks;
	private String payMonth;
	private String waterAmount;
	private String electricityAmount;
	private String wRemark;
	private String eRemark;
	private String waterRate;
	private String electricity;
	/**
	 * This is only checked against null: any value at all locks the pay month field.
	 */
	private String yList;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		setTitle("报送修改");
		// Both pages are inflated up front and kept in final locals, so the click listeners can
		// switch back and forth without losing typed values.
		final LinearLayout water = (LinearLayout) getLayoutInflater().inflate(
				R.layout.data_water, null);
		final LinearLayout electric = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.data_electric, null);
		setContentView(water);
		// water_tv is looked up on the activity, which works only because the water page was just
		// set as the content view.
		water_tv = (TextView) findViewById(R.id.water_tv);
		electric_et_5 = (EditText) electric.findViewById(R.id.electric_et_5);
		electric_tv = (TextView) electric.findViewById(R.id.electric_tv);
		water_et_1 = (EditText) water.findViewById(R.id.water_et_1);
		water_et_2 = (EditText) water.findViewById(R.id.water_et_2);
		water_et_3 = (EditText) water.findViewById(R.id.water_et_3);
		water_et_4 = (EditText) water.findViewById(R.id.water_et_4);
		water_et_5 = (EditText) water.findViewById(R.id.water_et_5);
		water_et_6 = (EditText) water.findViewById(R.id.water_et_6);
		water_et_7 = (EditText) water.findViewById(R.id.water_et_7);
		water_et_8 = (EditText) water.findViewById(R.id.water_et_8);
		electric_et_1 = (EditText) electric.findViewById(R.id.electric_et_1);
		electric_et_2 = (EditText) electric.findViewById(R.id.electric_et_2);
		electric_et_3 = (EditText) electric.findViewById(R.id.electric_et_3);
		electric_et_4 = (EditText) electric.findViewById(R.id.electric_et_4);
		water_upper = (Button) water.findViewById(R.id.water_upper);
		water_lower = (Button) water.findViewById(R.id.water_lower);
		electric_upper = (Button) electric.findViewById(R.id.electric_upper);
		electric_complete = (Button) electric
				.findViewById(R.id.electric_complete);
		electric_tv1 = (TextView) electric.findViewById(R.id.electric_tv1);
		electric_tv2 = (TextView) electric.findViewById(R.id.electric_tv2);
		electric_tv3 = (TextView) electric.findViewById(R.id.electric_tv3);
		electric_tv4 = (TextView) electric.findViewById(R.id.electric_tv4);
		water_tv_1 = (TextView) water.findViewById(R.id.water_tv_1);
		water_tv_2 = (TextView) water.findViewById(R.id.water_tv_2);
		water_tv_3 = (TextView) water.findViewById(R.id.water_tv_3);
		water_tv_4 = (TextView) water.findViewById(R.id.water_tv_4);
		water_tv_5 = (TextView) water.findViewById(R.id.water_tv_5);
		water_tv_6 = (TextView) water.findViewById(R.id.water_tv_6);
		water_tv_7 = (TextView) water.findViewById(R.id.water_tv_7);
		water_tv_8 = (TextView) water.findViewById(R.id.water_tv_8);

		water_ets.add(water_et_1);
		water_ets.add(water_et_2);
		water_ets.add(water_et_3);
		water_ets.add(water_et_4);
		water_ets.add(water_et_5);
		water_ets.add(water_et_6);
		water_ets.add(water_et_7);
		water_ets.add(water_et_8);

		water_tvs.add(water_tv_1);
		water_tvs.add(water_tv_2);
		water_tvs.add(water_tv_3);
		water_tvs.add(water_tv_4);
		water_tvs.add(water_tv_5);
		water_tvs.add(water_tv_6);
		water_tvs.add(water_tv_7);
		water_tvs.add(water_tv_8);

		electric_ets.add(electric_et_1);
		electric_ets.add(electric_et_2);
		electric_ets.add(electric_et_3);
		electric_ets.add(electric_et_4);

		electric_tvs.add(electric_tv1);
		electric_tvs.add(electric_tv2);
		electric_tvs.add(electric_tv3);
		electric_tvs.add(electric_tv4);

		final Intent intent = getIntent();
		payMonth = intent.getStringExtra("PayMonth");
		electricityAmount = intent.getStringExtra("ElectricityAmount");
		waterAmount = intent.getStringExtra("WaterAmount");
		wRemark = intent.getStringExtra("WRemark");
		eRemark = intent.getStringExtra("ERemark");
		id = intent.getStringExtra("id");
		waterRate = intent.getStringExtra("WaterRate");
		electricity = intent.getStringExtra("Electricity");
		yList = intent.getStringExtra("yList");

		// split takes a regex, so the plus is escaped. For example, "12+15+9" gives three parts
		// that fill the first three water fields in order and leave the rest as in the layout.
		waterAmounts = Arrays.asList(waterAmount.split("\\+"));
		electricityAmounts = Arrays.asList(electricityAmount.split("\\+"));

		water_tv.setText(waterRate + "元/吨");
		for (int i = 0; i < waterAmounts.size(); i++) {
			water_ets.get(i).setText(waterAmounts.get(i));

		}
		electric_tv.setText(electricity);
		for (int i = 0; i < electricityAmounts.size(); i++) {
			electric_ets.get(i).setText(electricityAmounts.get(i));
		}

		// An empty remark string leaves the labels untouched. Otherwise each comma-separated part
		// goes to the label at the same index, and a part that is the literal text null shows as a
		// blank: "high,null" sets the first label to high and the second to a space.
		if (eRemark.length() != 0) {
			eRemarks = Arrays.asList(eRemark.split(","));
			for (int i = 0; i < eRemarks.size(); i++) {
				if (eRemarks.get(i).equals("null")) {
					electric_tvs.get(i).setText(" ");
				} else
					electric_tvs.get(i).setText(eRemarks.get(i));
			}

		}

		// Water remarks follow the same rule as the electric remarks above.
		if (wRemark.length() != 0) {
			wRemarks = Arrays.asList(wRemark.split(","));
			for (int i = 0; i < wRemarks.size(); i++) {
				if (wRemarks.get(i).equals("null")) {
					water_tvs.get(i).setText(" ");
				} else
					water_tvs.get(i).setText(wRemarks.get(i));
			}

		}

		// The pay month sits in the fifth electric field. When the yList extra is present the
		// field cannot be edited, but its value is still sent.
		electric_et_5.setText(payMonth);
		if (yList != null)
			electric_et_5.setEnabled(false);

		// 下一步
		water_lower.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setContentView(electric);

			}
		});

		// 上一步
		water_upper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Goes back by starting Home_Data afresh and closing this activity.
				startActivity(new Intent(Data_Modify.this, Home_Data.class));
				finish();

			}
		});

		// 上一步
		electric_upper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setContentView(water);

			}
		});

		// 修改完成
		electric_complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each field's text is appended with a trailing plus and the last plus is then
				// removed; the lists are never empty, so there is always a plus to delete. Fields
				// holding 1, 2, nothing and 4 give "1+2++4", so empty fields keep their position.
				final StringBuilder waterReadings = new StringBuilder();
				for (int i = 0; i < water_ets.size(); i++) {
					waterReadings.append(water_ets.get(i).getText()).append("+");
				}
				waterReadings.deleteCharAt(waterReadings.length() - 1);

				final StringBuilder electricReadings = new StringBuilder();

				for (int i = 0; i < electric_ets.size(); i++) {
					electricReadings.append(electric_ets.get(i).getText()).append("+");
				}
				electricReadings.deleteCharAt(electricReadings.length() - 1);

				new Thread() {
					@Override
					public void run() {
						// Prepares a Looper for this worker thread, as Android requires of a
						// thread that creates a Handler.
						Looper.prepare();
						String url = getResources().getString(R.string.http)
								+ "/HoldAction/Savewater";
						// The remarks are sent back exactly as they came in the intent, not read
						// from the labels; the readings and pay month come from the current
						// fields. ckCode is Md5.encryption of the action name.
						String pars = "key=" + getKey() + "&Id=" + id
								+ "&ckCode=" + Md5.encryption("Savewater")
								+ "&WaterAmount=" + waterReadings.toString()
								+ "&ElectricityAmount=" + electricReadings.toString()
								+ "&PayMonth=" + electric_et_5.getText()
								+ "&WRemark=" + wRemark + "&ERemark="
								+ eRemark;
						try {
							String str = PostTool.Tool(url, pars);
							Message message = Message.obtain();
							// 72 is the code the handler below matches, and the raw response
							// string rides in obj.
							message.what = 72;
							message.obj = str;
							handler.sendMessage(message);

						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							ToastTool.show(Data_Modify.this, "网络连接超时!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}.start();
			}
		});
	}

	@Override
	public String getKey() {
		return new MainActivity().getKey();
	}

	@Override
	public void toast(Context context, String str) {

	}

	/**
	 * This is created while the activity is constructed on the main thread, so handleMessage runs
	 * there and may touch views and show dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case 72:
					String str = (String) msg.obj;
					if (str != null) {
						try {
							// The reply must hold msg and status; bad JSON or a missing key is
							// only logged. Status 1 shows the message with Home_Data.class as the
							// dialog's target, and any other status passes null.
							JSONObject jsonObject = new JSONObject(str);
							String message = jsonObject.getString("msg");
							int status = jsonObject.getInt("status");
							if (status == 1) {
								new DialogTool(Data_Modify.this, message,
										Home_Data.class).display();

							} else
								new DialogTool(Data_Modify.this, message, null)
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
}
