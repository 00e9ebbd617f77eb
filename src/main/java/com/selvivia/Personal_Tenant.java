/*
 * Shows, adds, edits and deletes the tenants of one community, with the list loaded from and saved
 * to an HTTP server. Each network call runs on a worker thread and posts its raw reply to the
 * shared handler, where the message's what code picks the step: 103 rebuilds the list, 104 handles
 * a save reply, 39 handles a delete reply, and 105 starts a reload that ends in 103. The add form
 * (options menu) and the edit form (row tap) both post to the same EditRenting action after the
 * same field checks. Row positions index parallel lists of tenant fields, so every change to one
 * list is mirrored in the others.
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

import java.net.SocketTimeoutException;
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

/**
 * 个人中心租户信息(修改)
 */
public class Personal_Tenant extends Activity implements Get {
	/**
	 * Looked up from the activity's own layout in onCreate; the add and edit dialogs use local
	 * EditTexts with the same names, found in the inflated addtenant layout, not these fields.
	 */
	private TextView tenant_et_1;
	private TextView tenant_et_2;
	private TextView tenant_et_3;
	private TextView tenant_et_4;
	private TextView tenant_et_5;
	private TextView tenant_et_6;
	/**
	 * Empty-state view, made visible whenever the row list is empty or the list request returns a
	 * status other than 1, and hidden otherwise.
	 */
	private TextView tv;

	private ListView listView_9;
	private SimpleAdapter adapter;
	/**
	 * Backing data for the adapter, one map per tenant keyed "a" to "f"; case 103 replaces it with
	 * a new list and a new adapter, and case 39 removes from it in place before notifying the
	 * adapter.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * These seven lists are parallel: index i in each holds one field of the tenant shown at row
	 * i, so they must always be filled, cleared and shrunk together.
	 */
	private List<String> names;
	private List<String> idCards;
	private List<String> tels;
	/**
	 * Server ids per row, sent as Id when editing and as key when deleting.
	 */
	private List<String> ids = new ArrayList<String>();
	private List<String> forUses;
	private List<String> residencePermit;
	private List<String> liveTime;
	/**
	 * The add or edit form currently shown; the save reply in case 104 dismisses it.
	 */
	private AlertDialog dialog;
	/**
	 * Row chosen for deletion, stored just before the delete request starts so that case 39 knows
	 * which index to remove once the reply arrives.
	 */
	private int pos;
	/**
	 * Community id from the launching Intent, used only as a key into MainActivity.map to get the
	 * CommunityId or comid value sent to the server.
	 */
	private String comId;

	/**
	 * Runs on the main thread, so all list and view changes happen here while the worker threads
	 * only perform the network requests.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			switch (msg.what) {
			// Delete reply: a JSON object with status and msg; the rows are removed only when
			// status is 1, and on other statuses the lists stay as they were and msg is not shown.
			case 39:
				String str = (String) msg.obj;
				if (str != null) {
					try {
						JSONObject json = new JSONObject(str);
						int status = json.getInt("status");
						String m = json.getString("msg");
						if (status == 1) {
							// Removes index pos from every parallel list; if any list were
							// skipped, later taps would open or delete the wrong tenant. For
							// example, deleting row 1 of 3 shifts the old row 2 to index 1 in all
							// of them.
							list.remove(pos);
							ids.remove(pos);
							// 同步删除各字段数据，保持与列表位置一致
							names.remove(pos);
							idCards.remove(pos);
							tels.remove(pos);
							forUses.remove(pos);
							residencePermit.remove(pos);
							liveTime.remove(pos);
							adapter.notifyDataSetChanged();
							toast(Personal_Tenant.this, m);
							if (list.size() == 0) {
								tv.setVisibility(View.VISIBLE);
							} else {
								tv.setVisibility(View.GONE);
							}
						} else {
							if (list.size() == 0) {
								tv.setVisibility(View.VISIBLE);
							} else {
								tv.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// 获取租户列表
			case 103:
				final String listJson = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(listJson);
					int status = jsonObject.getInt("status");
					if (status == 1) {
						// 列表只在界面线程上清空再填
						names.clear();
						idCards.clear();
						tels.clear();
						ids.clear();
						forUses.clear();
						residencePermit.clear();
						liveTime.clear();
						// rows is read as a string and then parsed again as an array.
						String value = jsonObject.getString("rows");
						JSONArray array = new JSONArray(value);
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.optJSONObject(i);
							names.add(o.getString("Name"));
							idCards.add(o.getString("IdCard"));
							tels.add(o.getString("Tel"));
							ids.add(o.getString("Id"));
							forUses.add(o.getString("ForUse"));
							residencePermit.add(o.getString("ResidencePermit"));
							liveTime.add(o.getString("LiveTime"));
						}
						// Builds one map per tenant from the parallel lists, so list.size() equals
						// names.size(); with two rows in the reply, list holds two maps and the
						// empty-state view is hidden.
						list = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < names.size(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("a", names.get(i));
							map.put("b", idCards.get(i));
							map.put("c", tels.get(i));
							map.put("d", forUses.get(i));
							map.put("e", residencePermit.get(i));
							map.put("f", liveTime.get(i));
							list.add(map);
						}
						if (list.size() == 0) {
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}

						// Keys "a" to "f" bind in order to tenant_et_1 to tenant_et_6 in the
						// tenant_item row layout.
						adapter = new SimpleAdapter(Personal_Tenant.this, list,
								R.layout.tenant_item, new String[] { "a", "b",
										"c", "d", "e", "f" }, new int[] {
										R.id.tenant_et_1, R.id.tenant_et_2,
										R.id.tenant_et_3, R.id.tenant_et_4,
										R.id.tenant_et_5, R.id.tenant_et_6 });
						listView_9.setAdapter(adapter);
						// Listeners are set again on every reload; each replaces the previous one.
						listView_9
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											final int position, long id) {
										// Tapping a row opens the addtenant form filled with that
										// row's values, read from the parallel lists at the tapped
										// position.
										LinearLayout ll = (LinearLayout) getLayoutInflater()
												.inflate(R.layout.addtenant,
														null);
										AlertDialog.Builder builder = new AlertDialog.Builder(
												Personal_Tenant.this);
										builder.setView(ll);
										builder.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										final EditText tenant_et_1 = (EditText) ll
												.findViewById(R.id.tenant_et_1);
										final EditText tenant_et_2 = (EditText) ll
												.findViewById(R.id.tenant_et_2);
										final EditText tenant_et_3 = (EditText) ll
												.findViewById(R.id.tenant_et_3);
										final EditText tenant_et_4 = (EditText) ll
												.findViewById(R.id.tenant_et_4);
										final EditText tenant_et_5 = (EditText) ll
												.findViewById(R.id.tenant_et_5);
										final EditText tenant_et_6 = (EditText) ll
												.findViewById(R.id.tenant_et_6);
										tenant_et_1.setText(names.get(position));
										tenant_et_2.setText(idCards.get(position));
										tenant_et_3.setText(tels.get(position));
										tenant_et_4.setText(forUses.get(position));
										tenant_et_5.setText(residencePermit.get(position));
										tenant_et_6.setText(liveTime.get(position));
										// The positive button gets no listener here; the listener
										// is attached to the Button after show(), so a tap runs
										// the checks without the dialog closing itself, and the
										// form stays open when a check fails.
										builder.setPositiveButton("修改", null);
										dialog = builder.show();
										dialog.getButton(
												DialogInterface.BUTTON_POSITIVE)
												.setOnClickListener(
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																final String name = tenant_et_1
																		.getText()
																		.toString();
																final String idCard = tenant_et_2
																		.getText()
																		.toString();
																final String tel = tenant_et_3
																		.getText()
																		.toString();
																final String forUse = tenant_et_4
																		.getText()
																		.toString();
																final String permit = tenant_et_5
																		.getText()
																		.toString();
																final String time = tenant_et_6
																		.getText().toString();
																// The checks run in order and the first one that
																// fails shows its message: name, ID number, phone
																// number, use, residence permit and live time must
																// be non-empty; in addition, the ID number must be
																// 15 or 18 characters and the phone number exactly
																// 11 characters.
																if (name
																		.length() != 0) {
																	if (idCard
																			.length() != 0) {
																		// Only the length is checked; a 17-character ID
																		// number fails here, while any 18 characters pass.
																		if (idCard
																				.length() == 15
																				|| idCard
																						.length() == 18) {
																			if (tel
																					.length() != 0) {
																				if (tel
																						.length() == 11) {
																					if (forUse
																							.length() != 0) {
																						if (permit
																								.length() != 0) {
																							if (time
																									.length() != 0) {
																								// Sends the edit as a form body with each user field
																								// passed through PostTool.encode, and the row's
																								// server id as Id.
																								new Thread() {
																									public void run() {
																										// Prepares a Looper on this worker thread, which
																										// Android requires before a Toast or Handler is
																										// created on it; the thread never calls Looper.loop.
																										Looper
																												.prepare();
																										String url = getResources()
																												.getString(
																														R.string.http)
																												+ "/HoldAction/EditRenting";
																										// ckCode is Md5.encryption of the action name, and
																										// HoldId comes from getKey().
																										String pars = "ckCode="
																												+ Md5
																														.encryption("EditRenting")
																												+ "&CommunityId="
																												+ MainActivity.map
																														.get(comId)
																												+ "&HoldId="
																												+ getKey()
																												+ "&Name="
																												+ PostTool.encode(name)
																												+ "&IdCard="
																												+ PostTool.encode(idCard)
																												+ "&Tel="
																												+ PostTool.encode(tel)
																												+ "&ForUse="
																												+ PostTool.encode(forUse)
																												+ "&ResidencePermit="
																												+ PostTool.encode(permit)
																												+ "&LiveTime="
																												+ PostTool.encode(time)
																												+ "&Id="
																												+ ids.get(position);
																										// A reply is posted as message 104 only when
																										// PostTool.Tool returns; a timeout shows a toast and
																										// other exceptions are only logged, so in those
																										// cases the form stays open with no reply.
																										try {
																											String str = PostTool
																													.Tool(
																															url,
																															pars);
																											Message message = Message
																													.obtain();
																											message.what = 104;
																											message.obj = str;
																											handler.sendMessage(message);
																										} catch (SocketTimeoutException e) {
																											toast(
																													null,
																													"网络超时");
																										} catch (Exception e) {
																											e
																													.printStackTrace();
																										}
																									}
																								}
																										.start();
																							} else {
																								toast(
																										null,
																										"居住时间不能为空!");
																							}
																						} else {
																							toast(
																									null,
																									"居住证不能为空!");
																						}
																					} else {
																						toast(
																								null,
																								"用途不能为空!");
																					}
																				} else {
																					toast(
																							null,
																							"请输入正确的电话号码!");
																				}

																			} else {
																				toast(
																						null,
																						"电话号码不能为空!");
																			}
																		} else {
																			toast(
																					null,
																					"请填入正确的身份证号!");
																		}

																	} else {
																		toast(
																				null,
																				"身份证号不能为空!");
																	}
																} else {
																	toast(null,
																			"名字不能为空!");
																}
															}
														});
									}
								});
						// 长按删除
						listView_9
								.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									// A long press on a row asks for confirmation and, on confirm,
									// sends a delete request for that row's server id.
									@Override
									public boolean onItemLongClick(
											AdapterView<?> parent, View view,
											final int position, long id) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												Personal_Tenant.this);
										builder.setTitle("警告!");
										builder.setMessage("确定要删除吗？");
										builder.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										builder.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														String url = getResources()
																.getString(
																		R.string.http)
																+ "/HoldAction/delrenting";
														String pars = "ckCode="
																+ Md5
																		.encryption("delrenting")
																+ "&key="
																+ ids.get(position)
																+ "&comid="
																+ MainActivity.map
																		.get(comId);
														// pos must be set before the thread starts, because
														// case 39 reads it when the reply arrives.
														pos = position;
														// url, pars and the handler are passed to
														// DelrepairThread, which carries out the request.
														new DelrepairThread(
																url, pars,
																handler)
																.start();
													}
												});
										builder.show();
										// Returning true consumes the long press, so the row's tap
										// listener is not also fired.
										return true;
									}
								});

					} else {
						// A list request whose status is not 1 shows the empty-state view but
						// keeps any rows already loaded.
						tv.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 添加或修改租户结果
			case 104:
				// Save reply for both the add and the edit forms, parsed as status and msg.
				String str1 = (String) msg.obj;
				if (str1 != null) {
					try {
						JSONObject jsonObject = new JSONObject(str1);
						int status = jsonObject.getInt("status");
						String m = jsonObject.getString("msg");
						if (status == 1) {
							if (list.size() == 0) {
								tv.setVisibility(View.VISIBLE);
							} else {
								tv.setVisibility(View.GONE);
							}
							// This is the field holding the form dialog; the local dialog declared
							// on the next line is not yet in scope here.
							dialog.dismiss();
							// On success the server message is shown in a DialogTool dialog, and
							// its positive button triggers the reload.
							final AlertDialog dialog = new DialogTool(
									Personal_Tenant.this, m, null).display();
							dialog.getButton(DialogInterface.BUTTON_POSITIVE)
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Message 105 refetches the list, so a new or edited
											// tenant appears only after this dialog is confirmed.
											handler.sendEmptyMessage(105);
											dialog.dismiss();
										}
									});
						} else {
							// On failure the form is closed and the message shown, with no reload.
							if (list.size() == 0) {
								tv.setVisibility(View.VISIBLE);
							} else {
								tv.setVisibility(View.GONE);
							}
							dialog.dismiss();
							new DialogTool(Personal_Tenant.this, m, null)
									.display();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Reload: fetches the list with a GET request carrying ckCode, key and comid, and
			// posts the reply back as 103.
			case 105:
				new Thread() {
					public void run() {
						Looper.prepare();

						String url = getResources().getString(R.string.http)
								+ "/HoldAction/GetRenting?ckCode="
								+ Md5.encryption("GetRenting") + "&key="
								+ getKey() + "&comid="
								+ MainActivity.map.get(comId);
						String str = GetTool.Tool(url);
						Message message = Message.obtain();
						message.what = 103;
						message.obj = str;
						handler.sendMessage(message);
					};
				}.start();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_tenant);
		// Registers this activity with ExitApp.getInstance().
		ExitApp.getInstance().addActivity(this);
		setTitle("租户信息");
		// 获取布局控件ID
		tenant_et_1 = (TextView) this.findViewById(R.id.tenant_et_1);
		tenant_et_2 = (TextView) this.findViewById(R.id.tenant_et_2);
		tenant_et_3 = (TextView) this.findViewById(R.id.tenant_et_3);
		tenant_et_4 = (TextView) this.findViewById(R.id.tenant_et_4);
		tenant_et_5 = (TextView) this.findViewById(R.id.tenant_et_5);
		tenant_et_6 = (TextView) this.findViewById(R.id.tenant_et_6);
		listView_9 = (ListView) this.findViewById(R.id.listview_9);
		tv = (TextView) this.findViewById(R.id.tv);
		tv.setVisibility(View.GONE);
		// Must be read before the request below starts, because the request builds comid from it.
		comId = this.getIntent().getStringExtra("comId");
		// The lists are created here before the first request starts, because case 103 clears them
		// and then fills them.
		names = new ArrayList<String>();
		idCards = new ArrayList<String>();
		tels = new ArrayList<String>();
		forUses = new ArrayList<String>();
		residencePermit = new ArrayList<String>();
		liveTime = new ArrayList<String>();
		// 请求服务器数据获取默认显示信息 (各列刚建好, 回复到时在界面线程上清空再填)
		new Thread() {
			// Initial load: the same GET request as case 105, with its reply handled by case 103.
			public void run() {
				Looper.prepare();
				String url = getResources().getString(R.string.http)
						+ "/HoldAction/GetRenting?ckCode="
						+ Md5.encryption("GetRenting") + "&key=" + getKey()
						+ "&comid=" + MainActivity.map.get(comId);
				String str = GetTool.Tool(url);
				Message message = Message.obtain();
				message.what = 103;
				message.obj = str;
				handler.sendMessage(message);
			};
		}.start();
	}

	@Override
	public String getKey() {
		// Returns the key from getKey() called on a newly constructed MainActivity.
		return new MainActivity().getKey();
	}

	/**
	 * The context argument is ignored, and this activity is always passed to ToastTool.show, so
	 * callers can pass null.
	 */
	@Override
	public void toast(Context context, String string) {
		// 工作线程里的超时提示也回到界面线程显示
		ToastTool.show(this, string, Toast.LENGTH_SHORT);
	}

	/**
	 * Inflates the tenant menu, whose tenant item opens the add form.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tenant, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Opens the same addtenant form as the edit path, but empty, and runs the same field
		// checks when the positive button is tapped.
		if (item.getItemId() == R.id.tenant) {
			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
					R.layout.addtenant, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(ll);
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			final EditText tenant_et_1 = (EditText) ll
					.findViewById(R.id.tenant_et_1);
			final EditText tenant_et_2 = (EditText) ll
					.findViewById(R.id.tenant_et_2);
			final EditText tenant_et_3 = (EditText) ll
					.findViewById(R.id.tenant_et_3);
			final EditText tenant_et_4 = (EditText) ll
					.findViewById(R.id.tenant_et_4);
			final EditText tenant_et_5 = (EditText) ll
					.findViewById(R.id.tenant_et_5);
			final EditText tenant_et_6 = (EditText) ll
					.findViewById(R.id.tenant_et_6);
			// As with the edit form, the listener is attached after show() so that a failed check
			// does not close the dialog.
			builder.setPositiveButton("确定", null);
			dialog = builder.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final String name = tenant_et_1.getText()
									.toString();
							final String idCard = tenant_et_2.getText().toString();
							final String tel = tenant_et_3.getText().toString();
							final String forUse = tenant_et_4.getText().toString();
							final String permit = tenant_et_5.getText().toString();
							final String time = tenant_et_6.getText()
									.toString();
							// Same order of checks and messages as the edit form: for example, the
							// phone number 1380013800 has 10 characters, so the phone-format
							// message is shown and the request is not sent.
							if (name.length() != 0) {
								if (idCard.length() != 0) {
									if (idCard.length() == 15 || idCard.length() == 18) {
										if (tel.length() != 0) {
											if (tel.length() == 11) {
												if (forUse.length() != 0) {
													if (permit.length() != 0) {
														if (time.length() != 0) {
															new Thread() {
																public void run() {
																	Looper
																			.prepare();
																	String url = getResources()
																			.getString(
																					R.string.http)
																			+ "/HoldAction/EditRenting";
																	// Same request as the edit form, except that Id is
																	// sent empty because the new tenant has no row yet.
																	String pars = "ckCode="
																			+ Md5
																					.encryption("EditRenting")
																			+ "&CommunityId="
																			+ MainActivity.map
																					.get(comId)
																			+ "&HoldId="
																			+ getKey()
																			+ "&Name="
																			+ PostTool.encode(name)
																			+ "&IdCard="
																			+ PostTool.encode(idCard)
																			+ "&Tel="
																			+ PostTool.encode(tel)
																			+ "&ForUse="
																			+ PostTool.encode(forUse)
																			+ "&ResidencePermit="
																			+ PostTool.encode(permit)
																			+ "&LiveTime="
																			+ PostTool.encode(time)
																			+ "&Id=";
																	// A successful reply goes to case 104, which closes
																	// the form and reloads the list once the result
																	// dialog is confirmed.
																	try {
																		String str = PostTool
																				.Tool(
																						url,
																						pars);
																		Message message = Message
																				.obtain();
																		message.what = 104;
																		message.obj = str;
																		handler
																				.sendMessage(message);

																	} catch (SocketTimeoutException e) {
																		// A timeout shows a toast and leaves the form open;
																		// no message is posted to the handler.
																		toast(
																				null,
																				"网络超时");
																	} catch (Exception e) {
																		e
																				.printStackTrace();
																	}
																}
															}.start();
														} else {
															toast(null,
																	"居住时间不能为空!");
														}
													} else {
														toast(null, "居住证不能为空!");
													}
												} else {
													toast(null, "用途不能为空!");
												}
											} else {
												toast(null, "请输入正确的电话号码!");
											}

										} else {
											toast(null, "电话号码不能为空!");
										}
									} else {
										toast(null, "请填入正确的身份证号!");
									}

								} else {
									toast(null, "身份证号不能为空!");
								}
							} else {
								toast(null, "名字不能为空!");
							}
						}
					});
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Home_Personal and finishes this activity instead of simply returning to
		// whatever screen came before.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, Home_Personal.class));
			finish();
		}
		// The key event is still passed to the superclass after the back handling above.
		return super.onKeyDown(keyCode, event);
	}

}
