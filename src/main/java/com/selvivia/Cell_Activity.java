/*
 * Shows one activity's details, passed in through the launching Intent, then fetches its pictures
 * and lets the user join it. onCreate fills the text fields and starts a worker thread whose raw
 * reply comes back to the shared handler as message 50. That case builds image URLs and hands them
 * to Cell_ImageThread, and a message 51 list of bitmaps fills the grid. The menu's confirm dialog
 * starts CellThread with the join request, and a status 1 reply posts message 0, which raises the
 * joined count and lowers the places left. Worker results reach the views only through handler.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import interfaces.Get;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thread.CellThread;
import thread.Cell_ImageThread;

import tools.DialogTool;
import tools.GetTool;
import tools.Md5;

public class Cell_Activity extends Activity implements Get
{
	private TextView cell_tv_1;
	private TextView cell_tv_2;
	private TextView cell_tv_3;
	private TextView cell_tv_4;
	private TextView cell_tv_5;
	private GridView cell_gv;
	private ImageView view;
	/**
	 * Full image URLs built from the server's Path values; each message 50 appends to it, and the
	 * whole list goes to the image thread.
	 */
	private List<String> paths;
	/**
	 * Joined count, read from the Intent; message 0 adds one.
	 */
	private int alreadyNum;
	private int maxNum;
	/**
	 * Places left, maxNum minus alreadyNum; extras "3" and "10" give 7, shown as "7  人".
	 */
	private int stillNum;
	private String title;
	private String text;
	private String time;
	private String id;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{// 利用父类方法，构建一个页面
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cell_activity);
		this.setTitle("活动详情");
		// 退出程序时，调用
		ExitApp.getInstance().addActivity(this);
		paths=new ArrayList<String>();
		
		Intent intent = getIntent();
		title = intent.getStringExtra("title");// 获取标题
		text = intent.getStringExtra("text");// 获取内容
		String num1 = intent.getStringExtra("alreadyNum");// 已参加人数
		String num2 = intent.getStringExtra("maxNum");// 允许的最大人数
		alreadyNum=Integer.valueOf(num1);
		maxNum=Integer.valueOf(num2);
		stillNum=maxNum-alreadyNum;
		id = intent.getStringExtra("id");// 获取活动ID
		time = intent.getStringExtra("time");// 获取时间
		cell_tv_1 = (TextView) this.findViewById(R.id.cell_tv_1);
		cell_tv_2 = (TextView) this.findViewById(R.id.cell_tv_2);
		cell_tv_3 = (TextView) this.findViewById(R.id.cell_tv_3);
		cell_tv_4 = (TextView) this.findViewById(R.id.cell_tv_4);
		cell_tv_5 = (TextView) this.findViewById(R.id.cell_tv_5);
		cell_gv=(GridView) findViewById(R.id.cell_gv);
		view=(ImageView)findViewById(R.id.view);
		cell_tv_1.setText(title);// 设置标题
		cell_tv_2.setText(alreadyNum+"  人");// 已参加人数
		cell_tv_3.setText(stillNum+"  人");// 还可参加人数
		cell_tv_4.setText(time);// 设置开始时间
		cell_tv_5.setText("        "+text);// 设置内容
		
		 // The network call runs off the UI thread, and its raw reply is posted as what 50 so that
		 // parsing and view changes happen on the handler's thread.
		 new Thread()
			{
				public void run()
				{
					// The URL joins the base address from R.string.http, an MD5 check code of the
					// action name, and this activity's id as key.
					String uri = getResources().getString(R.string.http)
							+ "/HoldAction/GetActimg?ckCode="+Md5.encryption("GetActimg")+"&key="+id;
					// 获取数据
					String data=GetTool.Tool(uri);
					Message message = Message.obtain();
					message.obj = data;
					message.what = 50;
					handler.sendMessage(message);
				}
			}.start();
	}

	//菜单加载事件
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.cell, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//菜单点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item opens the same confirmation; the join request is sent only from the
		// positive button.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("提示!");
		builder.setMessage("你确定要参加此活动吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				String url=getResources().getString(R.string.http)+"/HoldAction/Join";
				// The join body carries the user key from getKey, the activity id and an MD5 check
				// code of "Join"; CellThread is given handler to report back through.
				String pars="key="+getKey()+"&Id="+id+"&ckCode="+Md5.encryption("Join");
				new CellThread(url,pars,handler).start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
		return super.onOptionsItemSelected(item);
	}
	
	//处理界面的键盘事件
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			//判断如果点击的是返回键
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Back explicitly opens Home_cell and finishes this screen; the super call still
				// runs afterwards.
				Intent i = new Intent(Cell_Activity.this, Home_cell.class);// 创建Intent
				// 启动指定Activity
				startActivity(i);
				finish();// 关闭此Activity
			}
			return super.onKeyDown(keyCode, event);
		}
		
		
		// 转发消息
		private Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg != null)
				{
					// 判断是那个线程返回的消息
					switch (msg.what)
					{
					// 参加成功后更新人数
					case 0:
						// Both counters change locally without re-reading the server; 3 joined and
						// 7 left become 4 and 6.
						alreadyNum=alreadyNum+1;
						cell_tv_2.setText(alreadyNum+"  人");// 已参加人数
						stillNum=stillNum-1;
					    cell_tv_3.setText(stillNum+"  人");// 还可参加人数
						break;
					// 提交活动申请线程
					case 36:
						// status starts at 0, so a reply that fails to parse takes the non-success
						// branch.
						int status = 0;
						String json = (String) msg.obj;
						String replyMsg = null;
						try
						{
							JSONObject jsonObject = new JSONObject(json);
							status = jsonObject.getInt("status");
							replyMsg = jsonObject.getString("msg");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						if (status==1)
						{
							new DialogTool(Cell_Activity.this, replyMsg, null).display();
							// On success the server message is shown, then message 0 refreshes the
							// counts.
							handler.sendEmptyMessage(0);
						}else
						{
							new DialogTool(Cell_Activity.this, replyMsg, null).display();
						}
						break;
					// Image list reply: the rows array is read only when status is 1.
					case 50:
						int stat = 0;
						String str = (String) msg.obj;
						String listMsg = null;
						try
						{
							JSONObject jsonObject = new JSONObject(str);
							stat = jsonObject.getInt("status");
							listMsg = jsonObject.getString("msg");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						if (stat==1)
						{
							try
							{
								// The reply is parsed again to get rows, and each row's Path has
								// the base address put in front of it.
								String rows = new JSONObject(str).getString("rows");
								JSONArray array_1 = new JSONArray(rows);
								for (int i = 0; i < array_1.length(); i++)
								{
									JSONObject object = array_1.optJSONObject(i);
									paths.add(getResources().getString(R.string.http)+object.getString("Path"));
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							// The image thread starts even if rows was empty or parsing stopped
							// partway, and gets whatever paths were collected.
							new Cell_ImageThread(paths, handler).start();
						}
						break;
					case 51:
						// what 51 carries a List of Bitmap; each bitmap is wrapped in a one-key
						// map so SimpleAdapter can bind it to imageview_iv.
						final List<Bitmap> list=(List<Bitmap>)msg.obj;
						List<Map<String, Object>> lists=new ArrayList<Map<String, Object>>();
						for (int i = 0; i < list.size(); i++)
						{
							Map<String, Object> map=new HashMap<String, Object>();
							map.put("image", list.get(i));
							lists.add(map);
						}
						SimpleAdapter adapter=new SimpleAdapter(Cell_Activity.this, lists, R.layout.item_imageview,
								new String[]{"image"}, new int[]{R.id.imageview_iv});	
						adapter.setViewBinder(new SimpleAdapter.ViewBinder()
						{
							@Override
							public boolean setViewValue(View view, Object data, String textRepresentation)
							{
								// Bitmap data is set on the ImageView here and true is returned;
								// any other view and data pair returns false and is left to
								// SimpleAdapter's own binding.
								boolean status=false;
								if (view instanceof ImageView && data instanceof Bitmap)
								{
									ImageView iv=(ImageView)view;
									Bitmap bit=(Bitmap)data;
									iv.setImageBitmap(bit);
									status=true;
								}
								return status;
							}
						});
						cell_gv.setAdapter(adapter);
						cell_gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id)
							{
								// A tap passes the bitmap at that position, taken from the
								// captured list, to Fault_Repair.showImageDialog.
								Fault_Repair repair=new Fault_Repair();
								repair.showImageDialog(Cell_Activity.this, list.get(position));
							}
						});
						break;
					}
				}
			}
		};

		@Override
		public String getKey()
		{
			// The key comes from getKey on a new MainActivity instance.
			MainActivity mainActivity=new MainActivity();
			return mainActivity.getKey();
		}

		/**
		 * The body is empty, so toast calls made through Get do nothing here.
		 */
		@Override
		public void toast(Context context, String result)
		{
		}


	
}
