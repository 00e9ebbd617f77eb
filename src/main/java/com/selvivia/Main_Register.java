/*
 * Runs a registration screen where three wheels pick a province, city and district, and those
 * picks drive a chain of server lookups: communities, then buildings, then units, each filling a
 * spinner. Worker threads build GET URLs, fetch the responses and post them to the handler as
 * messages 80, 81 and 82. The handler parses the JSON, fills the name-to-id maps and starts the
 * next lookup when a spinner item is chosen. Register_Btn validates the form and sends message 86,
 * which posts the fields to the server, and message 87 shows the reply in a dialog. Text watchers
 * strip special characters from most input fields as the user types.
 */
package com.selvivia;

import adapter.ArrayWheelAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import interfaces.Get;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DialogTool;
import tools.GetTool;
import tools.Md5;
import tools.ToastTool;
import tools.PostTool;

import widget.OnWheelChangedListener;
import widget.WheelView;

/**
 * Implements the wheel change listener so the province, city and district wheels can cascade into
 * one another and trigger a new community lookup.
 */
public class Main_Register extends BaseActivity implements
		OnWheelChangedListener, Get {

	/** UI **/
	EditText register_et_1;// 用户
	EditText register_et_2;// 密码
	EditText register_et_2_1;// 重复密码
	EditText register_et_3;// 真实姓名
	EditText register_et_4;// 手机
	EditText register_et_5;// 邮箱
	EditText register_et_6;// 房号
	Spinner register_sp_1;// 性别
	Spinner register_sp_2;// 住址
	Spinner register_sp_5;// 楼号
	Spinner register_sp_6;// 单元
	/**
	 * names feeds the community spinner; the id sent to the server for a chosen name comes from
	 * communityMap rather than from ids.
	 */
	List<String> names;// 小区地址集合
	List<String> ids;// 小区id集合
	List<String> floorIds;// 楼号id集合
	List<String> floorNames;// 楼号名称集合
	List<String> unitIds;// 单元Id集合
	List<String> unitNames;// 单元名称集合
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private String id;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_register);
		ExitApp.getInstance().addActivity(this);
		this.setTitle("注册");
		// ini binds the views before register_sp_1 is used below; calling setAdapter before it
		// would dereference a null field.
		ini();
		/** 给性别赋值 **/
		List<String> list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_textview, list);
		register_sp_1.setAdapter(adapter);
		/** 开启线程获取当前地址下小区 **/
		new Thread() {
			public void run() {
				Looper.prepare();
				String provice = mCurrentProviceName;
				// A province name ending in the province suffix has it cut off before the request,
				// so 河北省 is sent as 河北.
				if (mCurrentProviceName.endsWith("省")) {
					provice = mCurrentProviceName.substring(0,
							mCurrentProviceName.lastIndexOf("省"));
				}
				// ckCode is Md5.encryption of the action name, the same scheme the GetFloor,
				// GetUnit and Register requests use.
				String url = getResources().getString(R.string.http)
						+ "/Regist/GetCom?ckCode=" + Md5.encryption("GetCom")
						+ "&province=" + PostTool.encode(provice) + "&city=" + PostTool.encode(mCurrentCityName)
						+ "&area=" + PostTool.encode(mCurrentDistrictName);
				String response = GetTool.Tool(url);
				Message m = Message.obtain();
				m.what = 80;
				m.obj = response;
				handle.sendMessage(m);
			}
		}.start();
	}

	/**
	 * setUpData runs before the EditTexts are bound, which works because the wheel updates only
	 * touch the wheels and the inherited address fields.
	 */
	private void ini() {
		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewDistrict = (WheelView) findViewById(R.id.id_district);
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);
		setUpData();
		register_et_1 = (EditText) findViewById(R.id.register_et_1);
		register_et_2 = (EditText) findViewById(R.id.register_et_2);
		register_et_2_1 = (EditText) findViewById(R.id.register_et_2_1);
		register_et_3 = (EditText) findViewById(R.id.register_et_3);
		register_et_4 = (EditText) findViewById(R.id.register_et_4);
		register_et_5 = (EditText) findViewById(R.id.register_et_5);
		register_et_6 = (EditText) findViewById(R.id.register_et_6);
		register_sp_1 = (Spinner) findViewById(R.id.register_sp_1);
		register_sp_2 = (Spinner) findViewById(R.id.register_sp_2);
		register_sp_5 = (Spinner) findViewById(R.id.register_sp_5);
		register_sp_6 = (Spinner) findViewById(R.id.register_sp_6);

		register_et_1.addTextChangedListener(new addListener(register_et_1));
		register_et_2.addTextChangedListener(new addListener(register_et_2));
		register_et_2_1.addTextChangedListener(new addListener(register_et_2_1));
		register_et_3.addTextChangedListener(new addListener(register_et_3));
		register_et_4.addTextChangedListener(new addListener(register_et_4));
		// register_et_5 gets no watcher, so the email field keeps characters such as @ and . that
		// Filters would remove.
		register_et_6.addTextChangedListener(new addListener(register_et_6));
	}

	/**
	 * Strips every character matched by Filters from its EditText while the user types, and moves
	 * the cursor to the end after each change.
	 */
	public class addListener implements TextWatcher {
		private EditText et;
		private int textLength = 0;
		int selectionEnd = 0;

		public addListener(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textLength = before + count;
			String editable = et.getText().toString();
			String str = Filters(editable);
			if (!editable.equals(str)) {
				// setText fires onTextChanged again; on that second pass nothing is left to strip,
				// the strings are equal and the recursion stops.
				et.setText(str);
				et.setSelection(et.length());
			}
			textLength = et.length();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	private void setUpData() {
		// initProvinceDatas has to run first because the province adapter below reads
		// mProvinceDatas.
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(4);
		mViewCity.setVisibleItems(4);
		mViewDistrict.setVisibleItems(4);
		// updateCities already ends with updateAreas, so the district wheel is rebuilt twice here
		// with the same result.
		updateCities();
		updateAreas();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		}
		// Each change queues its own message 85 after 700 ms, which refetches the communities for
		// whatever address is current when it runs.
		handle.sendEmptyMessageDelayed(85, 700);

	}

	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		// The city is read at the city wheel's current index within the current province's list,
		// so mCurrentProviceName must already be set.
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		// A city with no district list gets a single empty entry, so areas[0] exists and the
		// district name becomes an empty string rather than null.
		if (areas == null) {
			areas = new String[] {
				""
			};
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);
		mCurrentDistrictName = areas[0];
	}

	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] {
				""
			};
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Resetting the city wheel to index 0 matters because updateAreas reads the city at the
		// wheel's current item.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * Written by the worker thread started from message 85 and used only to build that thread's
	 * GetCom URL.
	 */
	String encodedProvince = null;
	String encodedCity = null;
	String encodedArea = null;
	/**
	 * The maps are keyed by display name, so two entries with the same name keep the last id. They
	 * are not cleared between responses, so names from earlier lookups stay mapped.
	 */
	Map<String, String> communityMap = new HashMap<String, String>();
	Map<String, String> floorMap = new HashMap<String, String>();
	Map<String, String> unitMap = new HashMap<String, String>();

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there, and all spinner updates go through it. selectedCommunity and
	 * selectedFloor are shared with the worker threads it starts.
	 */
	Handler handle = new Handler() {
		String selectedCommunity;
		String selectedFloor;

		public void handleMessage(Message ms) {
			if (ms != null) {
				switch (ms.what) {
				case 80:// 小区地址
					String data = (String) ms.obj;
					if (data != null) {
						Log.d("数据cd", data);
						try {
							// The lists are rebuilt on every response. Any status other than 1
							// leaves only the placeholder entry, which Register_Btn refuses.
							names = new ArrayList<String>();
							ids = new ArrayList<String>();
							JSONObject json = new JSONObject(data);
							int status = json.getInt("status");
							if (status == 1) {
								String rows = json.getString("rows");
								JSONArray arry = new JSONArray(rows);
								for (int i = 0; i < arry.length(); i++) {
									JSONObject jsonobj = arry.optJSONObject(i);
									String id = jsonobj.getString("Id");
									String name = jsonobj.getString("Name");
									ids.add(id);
									names.add(name);
									communityMap.put(name, id);
									Log.d("小区", communityMap.toString());
								}
							} else {
								names.add("暂无小区");
							}
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									Main_Register.this, R.layout.spinner_textview,
									names);
							// Setting the adapter selects position 0 and the spinner then reports
							// that selection, so the building lookup for the first community
							// starts without user action.
							register_sp_2.setAdapter(adapter);
							register_sp_2
									.setOnItemSelectedListener(new OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											selectedCommunity = register_sp_2
													.getSelectedItem().toString();
											// Starts one GetFloor request for each entry in names
											// equal to the selection, which is one request unless
											// names has duplicates.
											for (int i = 0; i < names.size(); i++) {
												if (selectedCommunity.equals(names
														.get(i))) {
													/** 开启线程获取某个小区下所有楼号 **/
													new Thread() {
														public void run() {
															Looper.prepare();
															// For the placeholder entry communityMap holds no
															// id, and string concatenation then appends the text
															// null as the key.
															String url1 = getResources()
																	.getString(
																			R.string.http)
																	+ "/Regist/GetFloor"
																	+ "?ckCode="
																	+ Md5.encryption("GetFloor")
																	+ "&key="
																	+ communityMap.get(selectedCommunity);
															String response = GetTool
																	.Tool(url1);
															Message m = Message
																	.obtain();
															m.what = 81;
															m.obj = response;
															handle.sendMessage(m);
														}
													}.start();
												}
											}
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {
										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 81:// 楼号
					String data1 = (String) ms.obj;
					if (data1 != null) {
						floorIds = new ArrayList<String>();
						floorNames = new ArrayList<String>();
						try {
							JSONObject json = new JSONObject(data1);
							int status = json.getInt("status");
							if (status == 1) {
								String rows = json.getString("rows");
								JSONArray arry = new JSONArray(rows);
								for (int i = 0; i < arry.length(); i++) {
									JSONObject jsonobj = arry.optJSONObject(i);
									String id = jsonobj.getString("Id");
									String name = jsonobj.getString("Name");
									floorIds.add(id);
									floorNames.add(name);
									floorMap.put(name, id);
								}
							} else {
								// Placeholder entry when the status is not 1; Register_Btn stops
								// on it.
								floorNames.add("暂无栋号");
							}
							/** 列表适配器 **/
							ArrayAdapter<String> adapters = new ArrayAdapter<String>(
									Main_Register.this, R.layout.spinner_textview,
									floorNames);
							register_sp_5.setAdapter(adapters);
							register_sp_5
									.setOnItemSelectedListener(new OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											selectedFloor = register_sp_5
													.getSelectedItem().toString();
											for (int i = 0; i < floorNames
													.size(); i++) {
												if (selectedFloor
														.equals(floorNames.get(i))) {
													/** 开启线程获取某个小区某个楼号下所有单元 **/
													new Thread() {
														public void run() {
															Looper.prepare();
															// The unit lookup needs both the community id and
															// the building id, each taken from its map by the
															// currently selected name.
															String url2 = getResources()
																	.getString(
																			R.string.http)
																	+ "/Regist/GetUnit"
																	+ "?ckCode="
																	+ Md5.encryption("GetUnit")
																	+ "&key="
																	+ communityMap.get(selectedCommunity)
																	+ "&FloorId="
																	+ floorMap
																			.get(selectedFloor);
															String response = GetTool
																	.Tool(url2);
															Message m = Message
																	.obtain();
															m.what = 82;
															m.obj = response;
															handle.sendMessage(m);
														}
													}.start();
												}
											}
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {
										}
									});
						} catch (Exception e) {
								e.printStackTrace();
							}
						}
					break;
				case 82:// 单元
					String data2 = (String) ms.obj;
					if (data2 != null) {
						try {
							unitIds = new ArrayList<String>();
							unitNames = new ArrayList<String>();
							// The unit list always starts with this entry and the id " ", so the
							// spinner is never empty even when the status is not 1.
							unitNames.add("所有单元");
							unitIds.add(" ");
							JSONObject json2 = new JSONObject(data2);
							int status = json2.getInt("status");
							if (status == 1) {
								String rows = json2.getString("rows");
								JSONArray arry = new JSONArray(rows);
								for (int i = 0; i < arry.length(); i++) {
									JSONObject jsonobj = arry.optJSONObject(i);
									String id = jsonobj.getString("Id");
									String name = jsonobj.getString("Name");
									unitIds.add(id);
									unitNames.add(name);
									unitMap.put(name, id);
								}
							}
							ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(
									Main_Register.this,
									R.layout.spinner_textview, unitNames);
							register_sp_6.setAdapter(adapter3);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// Delayed refetch after a wheel change. The null check keeps the thread from
				// running before the wheels have set all three names.
				case 85:
					if (mCurrentProviceName != null && mCurrentCityName != null
							&& mCurrentDistrictName != null) {
						new Thread() {
							public void run() {
								Looper.prepare();
								String provice = null;
								if (mCurrentProviceName.endsWith("省")) {
									Log.d("小区", "----");
									provice = mCurrentProviceName.substring(0,
											mCurrentProviceName.lastIndexOf("省"));
								} else {
									provice = mCurrentProviceName;
								}
								try {
									// UTF-8 is always supported, so the catch does not fire in
									// practice and all three encoded fields are set before the URL
									// is built.
									encodedProvince = URLEncoder.encode(provice, "UTF-8");
									encodedCity = URLEncoder.encode(mCurrentCityName,
											"UTF-8");
									encodedArea = URLEncoder.encode(
											mCurrentDistrictName, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								String url = getResources().getString(
										R.string.http)
										+ "/Regist/GetCom"
										+ "?ckCode="
										+ Md5.encryption("GetCom")
										+ "&province="
										+ encodedProvince
										+ "&city="
										+ encodedCity
										+ "&area=" + encodedArea;
								String resp = GetTool.Tool(url);
								Message m = Message.obtain();
								m.what = 80;
								m.obj = resp;
								handle.sendMessage(m);

							}
						}.start();
					}
					break;
				case 86:// 发送注册信息
					// The unit entry at the head of the list means no specific unit and sends an
					// empty unitId. Any other name is turned into its id through unitMap.
					Object selectedUnit = register_sp_6.getSelectedItem();
					if (selectedUnit == null || selectedUnit.equals("所有单元")) {
						// unitId is set here on the main thread before the worker starts, and the
						// worker reads it when it builds the form body.
						unitId = "";
					} else {
						unitId = unitMap.get(selectedUnit);
					}
					new Thread() {
						public void run() {
							String url = getResources().getString(
									R.string.http)
									+ "/Regist/Register";
							// Builds the form body: the unit id goes into Building, the building
							// id into Floor and the room number into Door. The community and
							// building ids are looked up from the names selected in their
							// spinners.
							String pars = "ckCode="+Md5.encryption("Register")+"&CommunityId="
									+ communityMap.get(register_sp_2.getSelectedItem()
											.toString())
									+ "&Building="
									+ unitId
									+ "&Door="
									+ register_et_6.getText().toString()
									+ "&Floor="
									+ floorMap
											.get(register_sp_5
													.getSelectedItem()
													.toString())
									+ "&LoginName="
									+ register_et_1.getText()
											.toString()
									+ "&LoginPwd="
									+ register_et_2.getText()
											.toString()
									+ "&RePwd="
									+ register_et_2_1.getText()
											.toString()
									+ "&Mobi=" + register_et_4.getText()
											.toString()
									+ "&RealName="
									+ register_et_3.getText()
											.toString()
									+ "&Sex="
									+ register_sp_1.getSelectedItem()
											.toString()
									+ "&Email="
									+ register_et_5.getText()
											.toString();
							try {
								// On a timeout no message 87 is sent, so the only feedback is the
								// toast.
								String s = PostTool.Tool(url,pars);
								Message m =Message.obtain();
								m.what = 87;
								m.obj = s;
								handle.sendMessage(m);
							} catch (SocketTimeoutException e) {
								e.printStackTrace();
								toast(null, "联网超时!");
							}catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}.start();
					break;
				case 87:
					// The dialog gets the server's msg text in both cases; only a status of 1
					// passes MainActivity.class to DialogTool.
					String result = (String) ms.obj;
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							int status = json.getInt("status");
							String resultMsg = json.getString("msg");
							if (status == 1) {
								new DialogTool(Main_Register.this, resultMsg,
										MainActivity.class).display();
							}else {
								new DialogTool(Main_Register.this, resultMsg,
										null).display();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
		};
	};
	/**
	 * Holds the unit id chosen in message 86 for the registration request.
	 */
	String unitId=null;
	// 完成按钮
	public void Register_Btn(View v) {
		String user = register_et_1.getText().toString();
		if (user.length() < 4) {
			toast(null, "用户名为4-20位字符");
		} else {
			String passWord = register_et_2.getText().toString();
			String passWord2 = register_et_2_1.getText().toString();
			// Both password fields must be non-empty and equal before the minimum length of six is
			// checked.
			if (passWord.length() != 0 && passWord2.length() != 0) {
				if (passWord.equals(passWord2)) {
					if (passWord.length() < 6) {
						toast(null, "密码为6-15位字符");
					} else {
						String name = register_et_3.getText().toString();
						if (name.length() != 0) {
							String phoneNumber = register_et_4.getText()
									.toString();
							if (phoneNumber.length() != 0) {
								// The phone number must be exactly 11 characters long.
								if (phoneNumber.length() == 11) {
									String email = register_et_5.getText()
											.toString();
									String str = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
									if (email.length() != 0) {
										if (email.matches(str)) {
											Object community = register_sp_2
													.getSelectedItem();
											// The placeholder entries from messages 80 and 81 are
											// rejected here, as is a spinner that has no adapter
											// yet and returns null.
											if (community == null || community.equals("暂无小区")) {
												toast(null, "暂无小区,请待小区添加后再注册!");
											} else {
												Object floorNumber = register_sp_5
														.getSelectedItem();
												if (floorNumber == null || floorNumber.equals("暂无栋号")) {
													toast(null,
															"暂无栋号,请待栋号添加后再注册!");
												} else {
													String number = register_et_6
															.getText()
															.toString();
													// The room number only has to be non-empty; the
													// watcher has already stripped special characters
													// from it.
													if (number.length() != 0) {
														handle.sendEmptyMessage(86);
													}else{
														toast(null, "房号不能为空!");
													}
												}
											}
										} else {
											toast(null, "请输入正确邮箱!");
										}
									} else {
										toast(null, "邮箱不能为空!");
									}

								} else {
									toast(null, "请输入正确的手机号码!");
								}
							} else {
								toast(null, "手机号码不能为空!");
							}
						} else {
							toast(null, "请输入真实姓名!");
						}
					}
				} else {
					toast(null, "两次输入的密码不同!");
				}
			} else {
				toast(null, "密码不能为空!");
			}
		}

	}

	// 过滤特殊字符
	private String Filters(String str) {
		// One character class of ASCII and full-width punctuation. Each match is removed, so ab#c!
		// becomes abc, while letters, digits, underscores and spaces pass through.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void toast(Context context, String s) {
		// 注册线程里的超时提示也回到界面线程显示
		ToastTool.show(this, s, Toast.LENGTH_SHORT);
	}
}
