/*
 * Builds the main menu grid and the emergency phone panel from two server requests keyed by the
 * community id stored in MainActivity.comIdFile. onCreate starts one background thread for the button
 * list and one for the phone numbers; each posts its raw reply to handler, which parses it on the
 * main thread. The button reply fills names, paths and actions, then a third thread loads the
 * icons and posts them back, and the grid is built when they arrive, mapping each tapped position
 * to an action string. The tel views place calls once CALL_PHONE is granted, the options menu
 * exits or logs out, and pressing back twice within two seconds exits.
 */
package com.selvivia;

import adapter.GridAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.BitMapTool;
import tools.GetTool;
import tools.GridItem;
import tools.Md5;

public class Home extends Activity {

	private GridView home_gv;
	private Intent intent;
	private LinearLayout layout, layout_1, layout_1_1, layout_2, layout_2_1,layout_3,layout_3_1;
	private TextView tel_1, tel_2;
	private String str3 = null, str4 = null;
	private File fil = new File("data/data/com.selvivia/cache/images");
	private List<Bitmap> bitmaps;
	private JSONObject json;
	private StringBuffer sb;
	private ProgressBar progressBar;
	/**
	 * names, paths and actions are rebuilt on every button-list reply; names and actions hold one
	 * more entry than paths, the built-in personal info item at index 0.
	 */
	private List<String> list, names, paths, actions;
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setTitle("居家无忧");
		
		ExitApp.getInstance().addActivity(this);
		// Binds the two tel views, which the click listeners further down need.
		findId();

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		layout = (LinearLayout) findViewById(R.id.layout_home_);
		// The phone panel stays hidden until the emergency reply reports status 1.
		layout.setVisibility(View.GONE);

		home_gv = (GridView) findViewById(R.id.home_gv);

		// 读取小区编号
		String comId = null;
		try {
			// The community id is the first line of MainActivity.comIdFile; if reading fails it stays
			// null, and the URLs below then carry the text null as comid.
			File file = MainActivity.comIdFile.getAbsoluteFile();
			// 创建对象
			FileInputStream fis = new FileInputStream(file);
			// 创建工具
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			comId = br.readLine();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 菜单按钮
		final String finalComId = comId;
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					
					// Department and RoleName are both the URL-encoded owner role, and ckCode is
					// the Md5 of the action name. If UnsupportedEncodingException is thrown no
					// message is sent, so the grid never appears.
					String str = GetTool
							.Tool(getResources().getString(R.string.http)+"/HoldAction/GetButtonList"
									+ "?ckCode="
									+ Md5.encryption("GetButtonList")
									+ "&comid="
									+ finalComId
									+ "&Department="+URLEncoder.encode("业主", "UTF-8")+"&RoleName="+URLEncoder.encode("业主", "UTF-8"));
					Message message = Message.obtain();
					message.what = 114;
					message.obj = str;
					handler.sendMessage(message);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}.start();
		new Thread() {
			public void run() {
				Looper.prepare();
				//电话
				String path = getResources().getString(R.string.http)+"/HoldAction/GetEmergency?ckCode="
						+ Md5.encryption("GetEmergency")
						+ "&comid=" + finalComId;
				String str = GetTool.Tool(path);
				Log.d("电话", path);
				Message message = Message.obtain();
				message.what = 110;
				message.obj = str;
				handler.sendMessage(message);
			}

		}.start();
		// 打电话
		tel_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On API 23 and above a tap only requests CALL_PHONE with code 9; the call itself
				// is placed from onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(Home.this,
							new String[] { Manifest.permission.CALL_PHONE },
							9);
				} else {
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + tel_1.getText()));
					if (ActivityCompat.checkSelfPermission(Home.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					startActivity(intent);
				}
			}
		});
		// Works like tel_1, using request code 16.
		tel_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(Home.this,
							new String[] { Manifest.permission.CALL_PHONE },
							16);
				} else {
					Intent intent = new Intent(
							Intent.ACTION_CALL,
							Uri.parse("tel:"
									+ tel_2.getText()));
					if (ActivityCompat
							.checkSelfPermission(
									Home.this,
									Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startActivity(intent);
					}

				}
			}

		});
	};

	/**
	 * Field initializers run before onCreate, so handler already exists when the threads started
	 * there post to it. Each what value is one reply: 110 for phones, 114 for the button
	 * list, 115 for the icon bitmaps.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.what == 110) {
					String str = (String) msg.obj;
					if (str != null) {
						try {
							JSONObject jsonObject = new JSONObject(str);
							if (jsonObject.getInt("status") == 1) {

								// 如果有数据 显示控件
								layout.setVisibility(View.VISIBLE);
								String str2 = jsonObject.getString("rows");
								JSONArray array = new JSONArray(str2);
								String comTel = null;
								String tel = null;
								// Each row overwrites both numbers, so only the last row is shown;
								// with an empty rows array both views are set from null.
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.optJSONObject(i);
									comTel = object.getString("ComTel");
									tel = object.getString("PoliceStationTel");
								}
								tel_1.setText(comTel);
								tel_2.setText(tel);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}

				// 菜单按钮请求成功
				if (msg.what == 114) {
					String str = (String) msg.obj;
					if (str != null) {
						Log.d("0x0072数据", str);
						// The lists start with the built-in personal info entry; its icon is the
						// local image added first in the thread below, which keeps bitmaps, names
						// and actions aligned by index.
						paths = new ArrayList<String>();
						names = new ArrayList<String>();
						actions = new ArrayList<String>();
						actions.add("个人信息");
						names.add("个人信息");
						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(str);
							if (jsonObject.getInt("status") == 1) {
								String rows = jsonObject.getString("rows");
								JSONArray array = new JSONArray(rows);
								// Every row must have AndroidName, AndroidPath and AndroidAction;
								// a missing key throws, and the icon thread is then never started.
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.optJSONObject(i);

									names.add(object.getString("AndroidName"));
									paths.add(object.getString("AndroidPath"));
									actions.add(object
											.getString("AndroidAction"));
								}
								
									// For example, 3 rows give names and actions of size 4, paths
									// of size 3, and 4 bitmaps: the local one plus one per path,
									// each URL being the server base plus the path. Whatever Tool
									// returns is added, so positions stay aligned.
									new Thread() {
										public void run() {
											Looper.prepare();
											// 第一项为本地图片，其余按路径下载
											List<Bitmap> list=new ArrayList<Bitmap>();
											Bitmap b=BitmapFactory.decodeResource(getResources()
													,R.mipmap.image_12);
											list.add(b);
										
											for (int i = 0; i < paths.size(); i++) {
												String url = getResources().getString(R.string.http)+paths.get(i);			
												Bitmap bitmap = BitMapTool
														.Tool(url);												
												list.add(bitmap);	
											}
											Message message = Message.obtain();
											message.obj = list;
											message.what = 115;
											handler.sendMessage(message);
										}
									}.start();
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				if (msg.what == 115) {

					// msg.obj always holds at least the local image, so the size check passes
					// whenever this message arrives.
					bitmaps = (List<Bitmap>) msg.obj;
					if (bitmaps.size()!=0) {
						// 数据显示
						GridAdapter gridAdapter = new GridAdapter(bitmaps, names,
								Home.this);
						progressBar.setVisibility(View.GONE);
						home_gv.setAdapter(gridAdapter);
						home_gv
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										GridItem item = (GridItem) parent
												.getAdapter().getItem(position);
										// position indexes actions directly, so position 0 is
										// always personal info; an action string not listed below
										// does nothing.
										String action = actions.get(position);
										switch (action) {
										case "个人信息":
											// 跳转到个人中心
											intent = new Intent(Home.this,
													Home_Personal.class);
											startActivity(intent);
											break;
										case "/HouseHold/repair":
											// 跳转到报修界面
											intent = new Intent(Home.this,
													Home_Fault.class);
											startActivity(intent);
											break;
										case "/HouseHold/messega":
											// 跳转到消息通知
											intent = new Intent(Home.this,
													Home_Notification.class);
											startActivity(intent);
											break;
										case "/HouseHold/interaction":
											// 跳转到业主-物业互动界面
											intent = new Intent(Home.this,
													Home_Interaction.class);
											startActivity(intent);
											break;
										case "/HouseHold/feedback":
											// 跳转到意见反馈信息
											intent = new Intent(Home.this,
													Home_Feedback.class);
											startActivity(intent);
											break;
										case "/HouseHold/demand":
											// 需求服务
											intent = new Intent(Home.this,
													Home_Service.class);
											startActivity(intent);
											break;
										case "aa":
											// 统计数据
											intent = new Intent(Home.this,
													Home_Data.class);
											startActivity(intent);
											break;
										case "/HouseHold/pension":
											// 跳转到养老服务界面
											intent = new Intent(Home.this,
													Home_Pension.class);
											startActivity(intent);
											break;
										case "/HouseHold/financial":
											// 费用中心
											intent = new Intent(Home.this,
													Home_Cost.class);
											startActivity(intent);
											break;
										case "/HouseHold/activity":
											// 小区活动
											intent = new Intent(Home.this,
													Home_cell.class);
											startActivity(intent);
											break;
										}
									}
								});
						
					}
					
					
				}
			}
		};
	};

	private void findId() {
		tel_1 = (TextView) findViewById(R.id.tel_1);
		tel_2 = (TextView) findViewById(R.id.tel_2);
		home_gv = (GridView) findViewById(R.id.home_gv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * home exits every activity tracked by ExitApp; home_login deletes MainActivity.loginStateFile and
	 * MainActivity.comIdFile, the file that holds the community id read in onCreate, then returns to
	 * MainActivity with the extra xx and finishes.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.home:
			ExitApp.getInstance().exit();
			break;
		case R.id.home_login:
			// 进入登录
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("xx", "yy");
			File file = MainActivity.loginStateFile;
			if (file.isFile() && file.exists()) {
				file.delete();
			}
			File file2 = MainActivity.comIdFile;
			if (file2.isFile() && file2.exists()) {
				file2.delete();
			}
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 9) {
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + tel_1.getText()));
			if (ActivityCompat.checkSelfPermission(Home.this,
					Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			startActivity(intent);
		}
		if (requestCode == 16) {
			Intent intent2 = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:"+tel_2.getText()));
			if (ActivityCompat.checkSelfPermission(Home.this,
					Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
				startActivity(intent2);
			}
		}
	}
	
	//退出
	private static Boolean isExit = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitBy2Click();
			break;

		default:
			break;
		}
		return false;
	}
	
	/**
	 * The first back sets the static isExit and starts a Timer that clears it after 2000 ms; a
	 * second back before then calls ExitApp exit. Because the flag is static it is shared by all
	 * Home instances.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(Home.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			ExitApp.getInstance().exit();
		}
	}
}
