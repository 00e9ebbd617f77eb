/*
 * Shows the user's vehicles from the server and lets them add, edit or delete entries. onCreate
 * starts a worker thread that fetches the list and posts the response to handler as message 112.
 * The 112 branch parses the rows, rebuilds the adapter and attaches the click and long-click
 * listeners. Saves post their result as 113, and a confirmed save sends 105 to fetch the list
 * again. Deletes go through DelrepairThread, and their result is handled in branch 39. The
 * parallel lists, the row list, pos and dialog are shared between the listeners and handler
 * branches and are changed only inside handler or UI callbacks.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import interfaces.Get;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thread.DelrepairThread;

import tools.DialogTool;
import tools.GetTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

public class Personal_Vehicle extends Activity implements Get{
	private ListView listView_10;
	private TextView vehicle_tv_1;
	private TextView vehicle_tv_2;
	private AlertDialog dialog;
	/**
	 * carTypes, carNos and ids are parallel: index i in each describes the same vehicle, and ids
	 * supplies the Id sent with edits.
	 */
	private List<String> carTypes = new ArrayList<String>();
	private List<String> carNos = new ArrayList<String>();
	private List<String> ids = new ArrayList<String>();
	/**
	 * Backing rows for the adapter, with key "a" for car type and "b" for car number; positions
	 * match the parallel lists.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private String comId;
	/**
	 * Row index chosen for deletion, set before the delete thread starts so branch 39 knows which
	 * entry to remove.
	 */
	private int pos;
	/**
	 * Empty-state label, hidden at start and shown when no rows are loaded or the server status is
	 * not 1.
	 */
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_vehicle);
		ExitApp.getInstance().addActivity(this);
		setTitle("车辆信息");
		listView_10 = (ListView) findViewById(R.id.listview_10);
		vehicle_tv_1 = (TextView) findViewById(R.id.vehicle_tv_1);
		vehicle_tv_2 = (TextView) findViewById(R.id.vehicle_tv_2);
		tv = (TextView) findViewById(R.id.tv);
		tv.setVisibility(View.GONE);
		// comId is used only as the lookup key into MainActivity.map for the delete request.
		comId = getIntent().getStringExtra("comId");
		new Thread(){
			public void run() {
				// Looper.prepare gives this worker thread a message queue; loop() is never called,
				// so run() still returns and the thread ends.
				Looper.prepare();
				Log.d("进入","====");
				String url = getResources().getString(R.string.http)+"/info/GetCar?ckCode="+Md5.encryption("GetCar")+"&key="+getKey();	
				String response = GetTool.Tool(url);
				Message message = Message.obtain();
				message.what = 112;
				message.obj = response;
				// The response may be null; branch 112 then leaves the list unchanged.
				handler.sendMessage(message);
			};
		}.start();
		
	}

	// 39: delete result, 105: reload list, 112: list loaded, 113: save result
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				// Repeats the initial fetch; it is sent from the confirmation dialog after a
				// successful save.
				case 105:
					new Thread(){
						public void run() {
							Looper.prepare();
							String url = getResources().getString(R.string.http)+"/info/GetCar?ckCode="+Md5.encryption("GetCar")+"&key="+getKey();	
							String response = GetTool.Tool(url);
							Message message = Message.obtain();
							message.what = 112;
							message.obj = response;
							handler.sendMessage(message);
						};
					}.start();
					break;
				case 112:
					String listJson = (String) msg.obj;
					if (listJson != null) {
						try {
							JSONObject jsonObject = new JSONObject(listJson);
							int status = jsonObject.getInt("status");
							if (status == 1) {
								// 列表只在界面线程上清空再填
								carTypes.clear();
								carNos.clear();
								ids.clear();
								// A row lacking CarType, CarNo or Id throws JSONException, caught
								// below after the lists were cleared and partly refilled, so the
								// adapter is not rebuilt.
								String rows = jsonObject.getString("rows");
								JSONArray array = new JSONArray(rows);
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.optJSONObject(i);
									carTypes.add(object.getString("CarType"));
									carNos.add(object.getString("CarNo"));
									ids.add(object.getString("Id"));
								}
								// A fresh list replaces the old one, so the old adapter goes stale
								// and a new adapter is set below. For example, two rows give two
								// maps and hide tv.
								list = new ArrayList<Map<String,Object>>();
								for (int i = 0; i < carNos.size(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("a", carTypes.get(i));
									map.put("b", carNos.get(i));
									list.add(map);
								}
								if (list.size() == 0) {
									tv.setVisibility(View.VISIBLE);
								}else {
									tv.setVisibility(View.GONE);
								}
								adapter = new SimpleAdapter(Personal_Vehicle.this, list, R.layout.vehicle_item, 
										new String[]{"a","b"}, new int[]{R.id.vehicle_tv_1,R.id.vehicle_tv_2});
								listView_10.setAdapter(adapter);
								// Listeners read the parallel lists at click time, so position
								// always indexes the lists from the latest load.
								listView_10.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, final int position, long id) {
										LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.addvehicle, null);
										final EditText et_1 = (EditText) ll.findViewById(R.id.vehicle_tv_1);
										final EditText et_2 = (EditText) ll.findViewById(R.id.vehicle_tv_2);
										et_1.setText(carTypes.get(position));
										et_2.setText(carNos.get(position));
										AlertDialog.Builder builder = new AlertDialog.Builder(Personal_Vehicle.this);
										builder.create();
										builder.setView(ll);
										builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
											}
										});
										// The positive button gets a null listener and is replaced
										// after show(), which is the only point where getButton
										// returns it. Tapping with an empty car number then leaves
										// the dialog open, and it closes only in branch 113.
										builder.setPositiveButton("修改", null);
										dialog = builder.show();
										dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Only the car number is required; an empty car type
												// is still sent.
												if (et_2.getText().length()!=0) {
													new Thread(){
														public void run() {
															Looper.prepare();
															String url = getResources().getString(R.string.http)+"/info/savecar";
															// Sending the row's Id makes this an edit; the add
															// path sends an empty Id.
															String pars = "key="+getKey()+"&ckCode="+Md5.encryption("savecar")+"&CarType="+formValue(et_1.getText().toString())+"&CarNo="+formValue(et_2.getText().toString())+"&Id="+ids.get(position);
															try {
																String response = PostTool.Tool(url, pars);
																Message message = Message.obtain();
																message.what = 113;
																message.obj = response;
																handler.sendMessage(message);
															} catch (Exception e) {
																// On failure no 113 message is sent, so the edit
																// dialog stays open.
																toast(null, "网络超时");
															}
														};
													}.start();
												}else{
													toast(null, "车牌号不能为空!");
												}
											}
										});
									}
								});
								listView_10.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
									@Override
									public boolean onItemLongClick(AdapterView<?> parent,View view, final int position, long id) {
										AlertDialog.Builder builder = new AlertDialog.Builder(Personal_Vehicle.this);
										builder.setTitle("警告!");
										builder.setMessage("确定要删除吗？");
										builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String delUrl = getResources().getString(R.string.http)+"/info/delcar";
												String pars = "ckCode="+Md5.encryption("delcar")+"&key="+ids.get(position)+"&comid="+MainActivity.map.get(comId);
												// Branch 39 reads pos to remove the same index from
												// all four lists.
												pos = position;
												new DelrepairThread(delUrl, pars, handler).start();
											}
										});
										builder.show();
										// Returning true consumes the long click so the edit
										// dialog from the item click does not also open.
										return true;
									}
								});
							} else {
								tv.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
					break;
				case 113:
					String saveJson = (String) msg.obj;
					if (saveJson != null) {
						try {
							JSONObject jsonObject = new JSONObject(saveJson);
							int status = jsonObject.getInt("status");
							String msgs = jsonObject.getString("msg");
							if (status == 1) {
								// dialog holds whichever add or edit dialog was shown last; it is
								// dismissed on both outcomes.
								dialog.dismiss();
								final AlertDialog dia = new DialogTool(Personal_Vehicle.this, msgs, null).display();
								// The list is refetched only when the user taps the confirmation's
								// positive button, which sends 105.
								dia.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										handler.sendEmptyMessage(105);
										dia.dismiss();
									}
								});
								if (list.size() == 0) {
									tv.setVisibility(View.VISIBLE);
								}
							} else {
								if (list.size() == 0) {
									tv.setVisibility(View.VISIBLE);
								}
								dialog.dismiss();
								new DialogTool(Personal_Vehicle.this, msgs, null).display();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
					break;
				case 39:
					String json = (String) msg.obj;
					if (json != null) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							int status = jsonObject.getInt("status");
							String msgs = jsonObject.getString("msg");
							if (status == 1) {
								
								// All four removals keep the lists aligned. Because list is the
								// adapter's backing data, notifyDataSetChanged shows the change;
								// deleting index 1 of 3 leaves 2 rows with later ones shifted
								// down.
								list.remove(pos);
								ids.remove(pos);
								carTypes.remove(pos);
								carNos.remove(pos);
								adapter.notifyDataSetChanged();
								if (list.size() == 0) {
									tv.setVisibility(View.VISIBLE);
								}
								Toast.makeText(Personal_Vehicle.this, msgs, Toast.LENGTH_SHORT).show();
							} else {
								if (list.size() == 0) {
									tv.setVisibility(View.VISIBLE);
								}
							}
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
		// Delegates to a new MainActivity instance for the key used in every request.
		return new MainActivity().getKey();
	}

	/**
	 * User-entered text goes through PostTool.encode before it is concatenated into the form body.
	 */
	private static String formValue(String value) {
		return PostTool.encode(value);
	}

	@Override
	public void toast(Context context, String str) {
		// 工作线程里的超时提示也回到界面线程显示
		ToastTool.show(this, str, Toast.LENGTH_SHORT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vehicle, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Adding reuses the edit dialog layout but starts with blank fields and sends an empty Id.
		if (item.getItemId() == R.id.vehicle) {
			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.addvehicle, null);
			final EditText et_1 = (EditText) ll.findViewById(R.id.vehicle_tv_1);
			final EditText et_2 = (EditText) ll.findViewById(R.id.vehicle_tv_2);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.create();
			builder.setView(ll);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.setPositiveButton("确定", null);
			dialog = builder.show();
			// As in the edit path, this listener replaces the default so an empty car number does
			// not close the dialog.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (et_2.getText().length()!=0) {
						new Thread(){
							public void run() {
								Looper.prepare();
								String url = getResources().getString(R.string.http)+"/info/savecar";
								String pars = "key="+getKey()+"&ckCode="+Md5.encryption("savecar")+"&CarType="+formValue(et_1.getText().toString())+"&CarNo="+formValue(et_2.getText().toString())+"&Id=";
								try {
									String response = PostTool.Tool(url, pars);
									Message message = Message.obtain();
									message.what = 113;
									message.obj = response;
									handler.sendMessage(message);
								} catch (Exception e) {
									// No 113 message is sent on failure, so the add dialog stays
									// open.
									toast(null, "网络超时");
								}
							};
						}.start();
					}else{
						toast(null, "车牌号不能为空!");
					}
				}
			});
		}
		return super.onMenuItemSelected(featureId, item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Home_Personal and finishes this screen; the default back handling is still
		// called afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, Home_Personal.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
