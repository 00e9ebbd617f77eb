/*
 * A two-page form for entering water and electricity meter readings and sending them to the
 * server. The water and electric layouts are each inflated once, and the page buttons swap which
 * one is the content view. At creation, a worker thread fetches the current rates and posts them
 * to `handler` as message 71, which fills the rate labels. On "complete", the readings are joined
 * into "+"-separated strings and posted by a second worker thread. The reply comes back to
 * `handler` as message 73 and is shown in a dialog that leads to Home_Data.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DialogTool;
import tools.GetTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

public class Data_ extends Activity implements Get {
	/**
	 * Both pages' inputs are also collected into `water_ets` and `electric_ets`, and the order of
	 * those lists sets the order of values in the submitted strings. `electric_et_5` holds the
	 * month count and is not in any list.
	 */
	private EditText water_et_1,water_et_2,water_et_3,water_et_4,water_et_5,water_et_6,water_et_7,water_et_8,
	electric_et_1,electric_et_2,electric_et_3,electric_et_4,electric_et_5;
	private Button water_upper,water_lower,electric_upper,electric_complete;
	private String queryBegin,queryEnd;
	private TextView water_tv,water_tv_1,water_tv_2,water_tv_3,water_tv_4,water_tv_5,water_tv_6,water_tv_7,water_tv_8,
	electric_tv,electric_tv1,electric_tv2,electric_tv3,electric_tv4;
	/**
	 * Rate strings filled in by handler case 71 from the first returned row; they are used only
	 * for the rate labels.
	 */
	private String waterRate,electricity;
	/**
	 * Comma-separated remark strings from the intent; they are shown in the labels and sent back
	 * unchanged on submit.
	 */
	private String wRemark;
	private String eRemark;
	private List <String> wRemarks;
	private List<String> eRemarks;
	/**
	 * Each input list is index-aligned with its label list, so entry j of a remark string lands on
	 * label j.
	 */
	private List<EditText> water_ets = new ArrayList<EditText>();
	private List<TextView> water_tvs = new ArrayList<TextView>();
	private List<EditText> electric_ets = new ArrayList<EditText>();
	private List<TextView> electric_tvs = new ArrayList<TextView>();
	/**
	 * Taken from the "fl" extra. Only the value "ss" pre-fills the remark labels, and the extra
	 * must be present because `equals` is called on it.
	 */
	private String flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(Data_.this);
		this.setTitle("报送资料");
		// The inflated views are kept for the activity's life, so typed values survive switching
		// pages: `setContentView` reattaches the same EditText objects.
		LinearLayout water = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.data_water, null);
		LinearLayout electric = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.data_electric, null);
		this.setContentView(water);
		Intent i = this.getIntent();
		wRemark=i.getStringExtra("WRemark");
		flag=i.getStringExtra("fl");
		eRemark=i.getStringExtra("ERemark");
		water_tv=(TextView)this.findViewById(R.id.water_tv);
		electric_et_5=(EditText)electric.findViewById(R.id.electric_et_5);
		// The month count defaults to 6; it must be non-empty for a submit to go ahead.
		electric_et_5.setText("6");
		electric_tv=(TextView)electric.findViewById(R.id.electric_tv);
		water_et_1= (EditText) water.findViewById(R.id.water_et_1);
		water_et_2= (EditText) water.findViewById(R.id.water_et_2);
		water_et_3= (EditText) water.findViewById(R.id.water_et_3);
		water_et_4= (EditText) water.findViewById(R.id.water_et_4);
		water_et_5= (EditText) water.findViewById(R.id.water_et_5);
		water_et_6= (EditText) water.findViewById(R.id.water_et_6);
		water_et_7= (EditText) water.findViewById(R.id.water_et_7);
		water_et_8= (EditText) water.findViewById(R.id.water_et_8);
		electric_et_1=(EditText) electric.findViewById(R.id.electric_et_1);
		electric_et_2=(EditText) electric.findViewById(R.id.electric_et_2);
		electric_et_3=(EditText) electric.findViewById(R.id.electric_et_3);
		electric_et_4=(EditText) electric.findViewById(R.id.electric_et_4);
		water_upper = (Button) water.findViewById(R.id.water_upper);
		water_lower = (Button) water.findViewById(R.id.water_lower);
		electric_upper = (Button) electric.findViewById(R.id.electric_upper);
		electric_complete = (Button) electric.findViewById(R.id.electric_complete);
		electric_tv1=(TextView)electric.findViewById(R.id.electric_tv1);
		electric_tv2=(TextView)electric.findViewById(R.id.electric_tv2);
		electric_tv3=(TextView)electric.findViewById(R.id.electric_tv3);
		electric_tv4=(TextView)electric.findViewById(R.id.electric_tv4);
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
		wRemarks=new ArrayList<String>();
		eRemarks=new ArrayList<String>();
		// Each comma-separated entry is written to the label at the same index, and the literal
		// text "null" shows as a single space. For example, "a,null,c" gives tv1="a", tv2=" ",
		// tv3="c" and leaves tv4 as laid out. `String.split` drops trailing empty entries, so
		// "a,," yields one entry.
		if(flag.equals("ss")){
			if(eRemark.length()!=0){
			eRemarks = Arrays.asList(eRemark.split(","));
			for(int j=0;j<eRemarks.size();j++){
				if(eRemarks.get(j).equals("null")){
					electric_tvs.get(j).setText(" ");
				}else{
			electric_tvs.get(j).setText(eRemarks.get(j));}
			}}
			if(wRemark.length()!=0){
			wRemarks=Arrays.asList(wRemark.split(","));
			for(int j=0;j<wRemarks.size();j++){
				if(wRemarks.get(j).equals("null")){
					water_tvs.get(j).setText(" ");
				}else{
				water_tvs.get(j).setText(wRemarks.get(j));}
			}}
		}
		// "lower" moves to the electric page, the electric "upper" returns to the water page, and
		// the water "upper" leaves for Home_Data and finishes this activity.
		water_lower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setContentView(electric);
			}
		});
		water_upper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Data_.this,Home_Data.class));
				finish();
			}
		});
		electric_upper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setContentView(water);
			}
		});
		electric_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Water 1, then electric 1, then the month count are checked in that order. The
				// first empty one shows its dialog and nothing is sent.
				Log.d("水表1",water_et_1.getText().toString()+"1");
				if(!water_et_1.getText().toString().equals("")){
					if(!electric_et_1.getText().toString().equals("")){
						if (!electric_et_5.getText().toString().equals("")) {
							// Empty fields keep their slot, so the position of each value is
							// preserved. For example, water inputs "12","","7" and five empties
							// give "12++7+++++". The lists hold 8 and 4 fields, so there is always
							// a trailing "+" for `deleteCharAt` to remove.
							final StringBuilder sb = new StringBuilder();
							for(int i=0;i<water_ets.size();i++){
							sb.append(water_ets.get(i).getText()).append("+");}
							sb.deleteCharAt(sb.length()-1);

							final StringBuilder sb1 = new StringBuilder();
							for(int i=0;i<electric_ets.size();i++){
							sb1.append(electric_ets.get(i).getText()).append("+");}
							sb1.deleteCharAt(sb1.length()-1);
							new Thread() {

								@Override
								public void run() {
									// Gives this worker thread a Looper, which Android needs
									// before a Toast can be created on a non-UI thread, as in the
									// timeout branch.
									Looper.prepare();
									String url = null;
									// The literal "null" that an intent extra may carry is sent as
									// an empty remark.
									String WRemark = !wRemark.equals("null")?wRemark:"";
									String ERemark = !eRemark.equals("null")?eRemark:"";
									url = getResources().getString(R.string.http)+"/HoldAction/Savewater";
									// The body sends the key, an empty Id, a check code from
									// `Md5.encryption` of the action name, and the two joined
									// readings and remarks run through `PostTool.encode`. PayMonth
									// is appended without encoding.
									String parms="key="+getKey()+"&Id="+""+"&ckCode="+ Md5.encryption("Savewater")
											+"&WaterAmount="+PostTool.encode(sb.toString())+"&ElectricityAmount="+PostTool.encode(sb1.toString())
											+"&PayMonth="+electric_et_5.getText()+"&WRemark="+PostTool.encode(WRemark)
											+"&ERemark="+PostTool.encode(ERemark);
									try {
										// The raw reply is handed to the UI thread as what=73.
										// Errors other than a timeout are only printed, so the
										// user sees no dialog in that case.
										String strResult = PostTool.Tool(url, parms);
										Message message = Message.obtain();
										message.what =73;
										message.obj = strResult;
										handler.sendMessage(message);
									} catch (SocketTimeoutException e) {
										ToastTool.show(Data_.this, "网络连接超时!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
									} catch (Exception ee) {
										ee.printStackTrace();
									}
								}
							}.start();}else{
							new DialogTool(Data_.this, "续费期数不能为空!",null).play();}
					}else{
						new DialogTool(Data_.this, "电表1不能为空!",null).play();}
				}else{
					new DialogTool(Data_.this, "水表1不能为空!",null).play();}
			}
		});
		// The rate lookup runs as soon as the activity is created, alongside user input. Its
		// result reaches `handler` as what=71.
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				String url =null;
				url = getResources().getString(R.string.http)+"/HoldAction/Getwaterfee?key="+getKey()+"&Id="+""+"&ckCode="+Md5.encryption("Getwaterfee");
				String strResult = GetTool.Tool(url);
				Log.d("地址",url);
				Message message=Message.obtain();
				message.obj=strResult;
				message.what=71;
				handler.sendMessage(message);
			}
		}.start();
	}
	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * `handleMessage` runs there and may update views.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(Message msg) {
			if(msg!=null){
				switch (msg.what) {
				// Expects a status of 1 and a "rows" value that parses as a JSON array;
				// `getString` returns its text whether "rows" is stored as an array or as a
				// string. Only the first row's WaterRate and Electricity are read. Any other
				// status, a null result or bad JSON leaves the labels as they were.
				case 71:
					String result=((String)msg.obj);
					if(result!=null){
						try {
							JSONObject jo=new JSONObject(result);
							int status=jo.getInt("status");
							if(status==1){
								String rows=jo.getString("rows");
								JSONArray ja=new JSONArray(rows);
								JSONObject jo1=ja.optJSONObject(0);
								waterRate=jo1.getString("WaterRate");
								electricity=jo1.getString("Electricity");
								water_tv.setText(waterRate+"元/吨");
								electric_tv.setText(electricity+"元/度");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
			// Both status values show the server's "msg" text in a dialog wired to Home_Data.
			case 73:
				String res=((String)msg.obj);
				if(res!=null){
					try {
						JSONObject jo=new JSONObject(res);
							String msg1=jo.getString("msg");
							int sta=jo.getInt("status");
							if(sta==1){
							new DialogTool(Data_.this, msg1,Home_Data.class).display();
						}else{
							new DialogTool(Data_.this, msg1,Home_Data.class).display();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;}
			}

		};


	};
	@Override
	public String getKey() {
		// The key comes from a newly constructed MainActivity.
		return new MainActivity().getKey();
	}

	@Override
	public void toast(Context context, String msg) {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Home_Data and finishes this activity; the event is still passed on to the
		// superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(Data_.this,Home_Data.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
