/*
 * Displays one previously submitted water/electricity record, and every value arrives as an intent
 * extra. A worker thread requests the top list and posts the reply to `handler`, which stores its
 * "ylist" text. The options menu opens Data_Modify with the record and that list, but only once
 * the list has arrived and the record is not marked with the paid-state text. Editing therefore
 * depends on the background fetch finishing first.
 */
package com.selvivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import interfaces.Get;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tools.DateTool;
import tools.DialogTool;
import tools.GetTool;

public class Data_Details extends Activity implements Get {
	/**
	 * These hold the record's values as received. Several are forwarded again to Data_Modify when
	 * editing.
	 */
	private String waterAmount,waterRate,totalWater;
	private String electricity,statusText,electricityAmount,totalElectricity;
	private String payMonth,garbageFee,totalAll;
	private String wRemark,eRemark,id;
	/**
	 * Comes from the "str" extra and is compared with the paid-state text to block editing, so
	 * that extra must be present.
	 */
	private String payState;
	private String time;
	/**
	 * Stays null until handler case 71 stores "ylist". While it is null, the menu shows "cannot
	 * modify" instead of opening the editor.
	 */
	private String yList;
	private TextView data_details_tv_1,data_details_tv_2,data_details_tv_3,data_details_tv_4,
	data_details_tv_5,data_details_tv_6,data_details_tv_7,data_details_tv_8,data_details_tv_9,
	data_details_tv_10,data_details_tv_11;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.data_details);
		this.setTitle("报送详情");
		data_details_tv_1=(TextView)this.findViewById(R.id.data_details_tv_1);
		data_details_tv_2=(TextView)this.findViewById(R.id.data_details_tv_2);
		data_details_tv_3=(TextView)this.findViewById(R.id.data_details_tv_3);
		data_details_tv_4=(TextView)this.findViewById(R.id.data_details_tv_4);
		data_details_tv_5=(TextView)this.findViewById(R.id.data_details_tv_5);
		data_details_tv_6=(TextView)this.findViewById(R.id.data_details_tv_6);
		data_details_tv_7=(TextView)this.findViewById(R.id.data_details_tv_7);
		data_details_tv_8=(TextView)this.findViewById(R.id.data_details_tv_8);
		data_details_tv_9=(TextView)this.findViewById(R.id.data_details_tv_9);
		data_details_tv_10=(TextView)this.findViewById(R.id.data_details_tv_10);
		data_details_tv_11=(TextView)this.findViewById(R.id.data_details_tv_11);
		Intent i=this.getIntent();
		waterAmount=i.getStringExtra("WaterAmount");
		electricity=i.getStringExtra("Electricity");
		statusText=i.getStringExtra("strs");
		waterRate=i.getStringExtra("WaterRate");
		electricityAmount=i.getStringExtra("ElectricityAmount");
		totalWater=i.getStringExtra("TotalWater");
		totalElectricity=i.getStringExtra("TotalElectricity");
		totalAll=i.getStringExtra("TotalAll");
		payMonth=i.getStringExtra("PayMonth");
		garbageFee=i.getStringExtra("GarbageFee");
		wRemark=i.getStringExtra("WRemark");
		eRemark=i.getStringExtra("ERemark");
		id=i.getStringExtra("id");
		payState=i.getStringExtra("str");
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		// `DateTool.Tool` turns the AddTime extra into a string that must parse as a long.
		// `Date(long)` reads it as epoch milliseconds, which are then formatted in the device's
		// default time zone. Text that does not parse throws NumberFormatException here.
		String time1 = DateTool.Tool(i.getStringExtra("AddTime"));
		long times=Long.valueOf(time1);
		time = formatter.format(new Date(times));
		data_details_tv_1.setText(waterAmount);
		// Rates get per-unit suffixes, and the month count and garbage fee get their unit
		// suffixes.
		data_details_tv_2.setText(waterRate+"/吨");
		data_details_tv_3.setText(totalWater);
		data_details_tv_4.setText(electricityAmount);
		data_details_tv_5.setText(electricity+"/度");
		data_details_tv_6.setText(totalElectricity);
		data_details_tv_7.setText(payMonth+"个月");
		data_details_tv_8.setText(garbageFee+"元");
		data_details_tv_9.setText(totalAll);
		data_details_tv_10.setText(statusText);
		data_details_tv_11.setText(time);
		new Thread(){

		@Override
		public void run() {
			Looper.prepare();
			String url =null;
			// This request carries only the key and an empty Id.
			url = getResources().getString(R.string.http)+"/HoldAction/GetTopList?key="+getKey()+"&Id="+"";
			String strResult = GetTool.Tool(url);
			Message message=Message.obtain();
			message.obj=strResult;
			message.what=71;
			handler.sendMessage(message);
		}
	}.start();
	}
	/**
	 * Runs on the main thread. A null reply or a missing "ylist" leaves `yList` null, which keeps
	 * editing disabled.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(Message msg) {
			if(msg!=null){
				switch (msg.what) {
				case 71:
					String result=(String)msg.obj;
					if(result!=null){
						try {
							JSONObject jo=new JSONObject(result);
							yList=jo.getString("ylist");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
			}}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data_, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any menu item runs this check, not just a specific one.
		if(!payState.equals("已缴费")){
           if(yList!=null){
				Intent i=new Intent(Data_Details.this,Data_Modify.class);
				i.putExtra("PayMonth", payMonth);
				i.putExtra("ElectricityAmount", electricityAmount);
				i.putExtra("WaterAmount", waterAmount);
				i.putExtra("WRemark", wRemark);
				i.putExtra("ERemark", eRemark);
				i.putExtra("id", id);
				i.putExtra("WaterRate", waterRate);
				i.putExtra("Electricity", electricity);
				i.putExtra("yList", yList);
				startActivity(i);
				Data_Details.this.finish();
           }else{
        	   new DialogTool(this, "无法修改！",null).play();
           }
		}else{
			new DialogTool(this, "此条记录已缴费，不可修改！",null).play();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void toast(Context context, String msg) {
		
	}

	@Override
	public String getKey() {
		// The key comes from a newly constructed MainActivity.
		return new MainActivity().getKey();
	}
 
	}
