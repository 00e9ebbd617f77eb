/*
 * Shows fee records from the server, filtered by a category picked in a spinner and, on search, by
 * a typed keyword. Network calls run on plain background threads and post their raw response
 * strings to the shared handler: message 67 carries the category list and message 68 carries a
 * page of records. The category response fills the spinner and installs its selection listener, so
 * record queries start only after it arrives. Records are held as nine parallel lists indexed by
 * row; the list view shows the titles, and a tap hands that row's fields to another screen.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jingchen.pulltorefresh.PullToRefreshLayout;

import interfaces.Get;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DateTool;
import tools.GetTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

public class Home_Cost extends Activity implements Get{
	
	private Spinner cost_spinner;
	private EditText cost_et;
	private PullToRefreshLayout ptrl;
	private ListView cost_list;
	private TextView tv;
	/**
	 * page and size never change here, so every record query asks for the first page of ten rows.
	 */
	private int page=1,size=10;//第1页，10项
	/**
	 * Index i of each of these lists holds one field of the i-th returned record, so they are
	 * cleared and appended together to stay aligned for the click handler.
	 */
	private List<String> titles,startTimes,stopTimes,type=new ArrayList<String>(),texts,addTimes,ids,payMonth,contentFee;
	private List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
	/**
	 * selectedType is set by the spinner listener and searchType by the search button; each is
	 * compared to the all-categories entry to decide whether the type filter is sent empty.
	 */
	private String searchType=null,selectedType;
	private SimpleAdapter simpleAdapter;
	private ArrayAdapter adapter;
	private List<String> typeNames;
	private CheckBox cost_checkBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_cost);
		setTitle("费用查询");
		ExitApp.getInstance().addActivity(this);
		tv=(TextView)findViewById(R.id.tv);
		// The empty-result text stays hidden until a record query returns no rows or a status
		// other than 1.
		tv.setVisibility(View.GONE);
		cost_spinner=(Spinner)findViewById(R.id.cost_spinner);
		cost_et=(EditText)findViewById(R.id.cost_et);
		cost_list=(ListView)findViewById(R.id.listview_6);
		
		ids=new ArrayList<String>();
		titles=new ArrayList<String>();
		startTimes=new ArrayList<String>();
		stopTimes=new ArrayList<String>();
		texts=new ArrayList<String>();
		addTimes=new ArrayList<String>();
		payMonth=new ArrayList<String>();
		contentFee=new ArrayList<String>();
		
		typeNames=new ArrayList<String>();
		// The first spinner entry stands for all categories; server categories are appended after
		// it.
		typeNames.add("所有类别");
		// The category list is fetched off the main thread, and the response (possibly null) is
		// posted as message 67 so the spinner is built on the main thread.
		new Thread(){
			public void run(){
				Looper.prepare();
				// ckCode is the Md5 of the action name, and key comes from getKey.
				String url=getResources().getString(R.string.http)+"/HoldAction/GetFintype?ckCode="+Md5.encryption("GetFintype")+"&key="+getKey();
				String result=GetTool.Tool(url);
				Message message=Message.obtain();
				message.what=67;
				message.obj = result;
				handler.sendMessage(message);
			}
		}.start();
		
	}

	/**
	 * The handler is created on the main thread, so every case here may touch views; it dispatches
	 * on msg.what.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if(msg!=null){
				switch(msg.what){
				case 67:
					String result=(String) msg.obj;
					if(result!=null){
						Log.d("数据0043", result);
						JSONObject jsonObject=null;
						try {
							// If parsing fails partway, the categories already added remain and
							// the spinner is still built with them.
							jsonObject = new JSONObject(result);
							String rows=jsonObject.getString("rows");
							JSONArray ja=new JSONArray(rows);
							for(int i=0;i<ja.length();i++){
								jsonObject=ja.optJSONObject(i);
								typeNames.add(jsonObject.getString("Type"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ArrayAdapter arrayAdapter=new ArrayAdapter(Home_Cost.this, R.layout.spinner_textview, typeNames);
						cost_spinner.setAdapter(arrayAdapter);
						// Android reports the spinner's initial selection to this listener, which
						// triggers the first all-categories query without user input.
						cost_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

							@Override
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
								Log.d("----", "===");
								selectedType=cost_spinner.getSelectedItem().toString();
								
								// Clearing every list before the request keeps rows from an
								// earlier query from mixing with the new ones; the notify redraws
								// the now-empty list.
								ids.clear();titles.clear();startTimes.clear();stopTimes.clear();type.clear();texts.clear();addTimes.clear();payMonth.clear();contentFee.clear();
								if(adapter!=null)adapter.notifyDataSetChanged();
								new Thread(){
									public void run(){
										Looper.prepare();
										String url=getResources().getString(R.string.http)+"/HoldAction/GetFin";
										String par=null;
										if(selectedType.equals("所有类别")){
											Log.d("带你就", "===");
											// For the all-categories entry the type parameter is
											// empty, and this path always sends an empty keyword.
											par="type="+""+"&page="+page+"&size="+size+"&ckCode="+Md5.encryption("GetFin")+"&key="+getKey()+"&keyword=";
										}else{
											Log.d("带你就", "=!=");
											par="type="+selectedType+"&page="+page+"&size="+size+"&ckCode="+Md5.encryption("GetFin")+"&key="+getKey()+"&keyword=";
										}
										try {
											String result=PostTool.Tool(url, par);
											Message message=Message.obtain();
											message.what=68;
											message.obj = result;
											handler.sendMessage(message);
										} catch (SocketTimeoutException e) {
											ToastTool.show(Home_Cost.this, "网络连接超时!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
								
							}
							
						});
						
					}
					break;
				case 68:
					String s=(String) msg.obj;
					if(s!=null){
						JSONObject js=null;
						SimpleDateFormat format1=new SimpleDateFormat("yyyy-MM-dd");
						try {
							js=new JSONObject(s);
							int status=js.getInt("status");
							if(status==1){
								String rows=js.getString("rows");
								JSONArray ja=new JSONArray(rows);
								for(int i=0;i<ja.length();i++){
									js=ja.optJSONObject(i);
									ids.add(js.getString("Id"));
									titles.add(js.getString("Title"));
									startTimes.add(js.getString("BeginTime"));
									stopTimes.add(js.getString("EndTime"));
									texts.add(js.getString("Text"));
									type.add(js.getString("Type"));
									contentFee.add(js.getString("ContentFee"));
									payMonth.add(js.getString("PayMonth"));
									// DateTool's result must parse as a long of epoch
									// milliseconds, which is then shown as yyyy-MM-dd.
									String date=DateTool.Tool(js.getString("AddTime"));
									addTimes.add(format1.format(new Date(Long.parseLong(date))));
								}
								// A status of 1 with zero rows still shows the empty-result text.
								if(titles.size()==0){
									tv.setVisibility(View.VISIBLE);
								}else{
									tv.setVisibility(View.GONE);
								}
							}else{
								tv.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The list is rebuilt even after a parse failure, showing whatever rows
						// were appended before it.
						initListView();
						
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private void initListView() {
		// The adapter wraps the titles list itself, so later clears followed by
		// notifyDataSetChanged update the view without a new adapter.
		adapter=new ArrayAdapter(this, R.layout.cost_textview, titles);
		cost_list.setAdapter(adapter);
		cost_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the title, type, times, text, pay month and fee reach the next screen;
				// finish then closes this one.
				Intent intent=new Intent(Home_Cost.this,Cost_.class);
				intent.putExtra("title", titles.get(position));
				intent.putExtra("type", type.get(position));
				intent.putExtra("start", startTimes.get(position));
				intent.putExtra("stop", stopTimes.get(position));
				intent.putExtra("text", texts.get(position));
				intent.putExtra("pay", payMonth.get(position));
				intent.putExtra("fee", contentFee.get(position));
				startActivity(intent);
				finish();
			}
			

		});
	}
	
	/**
	 * Runs a search with the selected category and the typed keyword; it returns at once while the
	 * spinner has no adapter, before the category list has arrived.
	 */
	public void Cost_Btn(View v){
		if(cost_spinner.getSelectedItem()==null)return;
		ids.clear();titles.clear();startTimes.clear();stopTimes.clear();type.clear();texts.clear();addTimes.clear();payMonth.clear();contentFee.clear();
		if(adapter!=null)adapter.notifyDataSetChanged();
		searchType=cost_spinner.getSelectedItem().toString();
		// The keyword is read on the main thread into a final local, so the background thread
		// never reads the view; it is trimmed and passed through PostTool.encode.
		final String keyword=cost_et.getText().toString();
		new Thread(){
			public void run(){
				Looper.prepare();
				String url=getResources().getString(R.string.http)+"/HoldAction/GetFin";
				String par=null;
				if(searchType.equals("所有类别")){
					par="type="+""+"&page="+page+"&size="+size+"&ckCode="+Md5.encryption("GetFin")+"&key="+getKey()+"&keyword="+PostTool.encode(keyword.trim());
				}else{
					par="type="+searchType+"&page="+page+"&size="+size+"&ckCode="+Md5.encryption("GetFin")+"&key="+getKey()+"&keyword="+PostTool.encode(keyword.trim());
				}
				
				try {
					// The response takes the same message-68 path as spinner-driven queries.
					String result=PostTool.Tool(url, par);
					Message message=Message.obtain();
					message.what=68;
					message.obj = result;
					handler.sendMessage(message);
				} catch (SocketTimeoutException e) {
					ToastTool.show(Home_Cost.this, "网络连接超时!", Toast.LENGTH_SHORT); // 提示回到界面线程显示
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public String getKey() {
		// The key sent with every request comes from MainActivity's getKey, called on a fresh
		// instance.
		return new MainActivity().getKey();
	}

	@Override
	public void toast(Context context, String s) {
		// The context argument is ignored; the toast always uses this activity.
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
