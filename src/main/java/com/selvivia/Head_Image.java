/*
 * Lets the user pick a new head image from the camera or an album screen, previews it, and uploads
 * it as Base64 to the server. The first entry of the shared Bimp.tempSelectBitmap list feeds both
 * the preview and the upload: onCreate clears the list, the camera and album results fill it, and
 * the submit button reads it. Tapping the image view opens a bottom popup whose buttons start the
 * camera or the album; on API 23 and above they ask for permissions first and continue in
 * onRequestPermissionsResult. The upload runs on HeadThread, and its reply comes back through
 * handler, which shows the server message in a DialogTool.
 */
package com.selvivia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import interfaces.Get;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import thread.HeadThread;

import tools.Bimp;
import tools.BitmapToBase64;
import tools.DialogTool;
import tools.FileUtils;
import tools.ImageItem;
import tools.Md5;
import tools.Res;

public class Head_Image extends Activity implements Get {

	private static final int TAKE_PICTURE = 1;
	private View parentView;
	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	private ImageView image_iv;
	private Button image_btn;
	private Dialog dialog;
	private Bitmap bitmap;
	/**
	 * Created during construction on the main thread, so it handles messages there; only what 48
	 * is acted on, with the raw reply string in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				// 头像上传
				if (msg.what == 48) {
					String str = (String) msg.obj;
					if (str != null) {
						Log.d("求数据", str);
						try {
							// The reply must hold msg and status; non-JSON text or a missing key
							// throws JSONException and nothing is shown. Status 1 passes
							// Home_Personal to DialogTool, any other status passes null.
							JSONObject obj = new JSONObject(str);
							String str2 = obj.getString("msg");
							int status = obj.getInt("status");
							if (status==1) {
								new DialogTool(Head_Image.this, str2,
										Home_Personal.class).display();
							} else {
								new DialogTool(Head_Image.this, str2, null)
										.display();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Res.init(this);
		setTitle("头像上传");
		setContentView(R.layout.headimage);
		ExitApp.getInstance().addActivity(this);
		// 申明式弹框
		pop = new PopupWindow(this);

		Log.d("数量", String.valueOf(Bimp.tempSelectBitmap.size()));
		// Clearing drops images left in the shared list by earlier screens, so submit only sends
		// an image chosen here; the log above records how many were left.
		Bimp.tempSelectBitmap.clear();
		
		// parentView is never shown as content; it only serves as the anchor for showAtLocation.
		parentView = getLayoutInflater().inflate(R.layout.home_personal, null);
		View view = getLayoutInflater().inflate(R.layout.item_popupwindows,
				null);
		
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable together with focusable and outside-touchable lets the popup close
		// on an outside touch or the back key.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		// 大内布局
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		// 图片
		image_iv = (ImageView) findViewById(R.id.headimage_iv);
		// Shows the current head image from Home_Personal until a new one is picked.
		image_iv.setImageBitmap(Home_Personal.getBitmap());
		// 按钮
		image_btn = (Button) findViewById(R.id.headimage_btn);
		// 拍照
		Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
		// 相册
		Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
		// 取消
		Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);

		// Tapping the popup's outer layout dismisses it, the same as the cancel button.
		parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		// 拍照
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photo();
			}
		});
		// 相册
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// On API 23 and above the album opens only once the result for request code 150
				// arrives; below that it opens at once with request code 119, so onActivityResult
				// can refresh the preview.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(Head_Image.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							150);
				} else {
					Intent intent = new Intent(Head_Image.this,
							AlbumActivity.class);

					intent.putExtra("cs", "ss");
					intent.putExtra("sb", "sb");

					startActivityForResult(intent, 119);
					overridePendingTransition(R.anim.activity_translate_in,
							R.anim.activity_translate_out);
					pop.dismiss();
					ll_popup.clearAnimation();
				}
			}
		});
		// 取消
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		// Assigned after the listeners above are created, which works because they read ll_popup
		// only when clicked.
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

		image_iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ll_popup.startAnimation(AnimationUtils.loadAnimation(
						Head_Image.this, R.anim.activity_translate_in));
				pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
			}
		});
		//提交
		image_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The body is form-encoded: key, ckCode as the Md5 of the action name, and Photo
				// as Base64 of the first selected bitmap only. An empty list means nothing was
				// chosen, so only a toast is shown.
				String path = getResources().getString(R.string.http)+"/HoldAction/UpImg";
				if (Bimp.tempSelectBitmap.size()!=0) {
					try {
						//将图片转成base64
						String pars = "key="+getKey()+"&ckCode="+Md5.encryption("UpImg")+"&Photo="+BitmapToBase64.start(Bimp.tempSelectBitmap.get(0).getBitmap());
						new HeadThread(path, pars, handler).start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					toast(null, "请选择图片!");
				}
			}
		});
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Each case checks the result of the permission that its screen needs.
		switch (requestCode) {
		case 150:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this,
						AlbumActivity.class);
				intent.putExtra("cs", "ss");
				startActivityForResult(intent, 119);
				overridePendingTransition(R.anim.activity_translate_in,
						R.anim.activity_translate_out);
				pop.dismiss();
				ll_popup.clearAnimation();
			} 
			break;
		// For code 151 CAMERA is the second permission, after ACCESS_NETWORK_STATE in photo().
		case 151:
			if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(openCameraIntent, TAKE_PICTURE);
				pop.dismiss();
				ll_popup.clearAnimation();
			} 
			break;
		}
	}
	
	
	/**
	 * Called by the camera button: below API 23 the camera starts now, otherwise only after code
	 * 151 is granted.
	 */
	@SuppressWarnings("static-access")
	public void photo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(Head_Image.this,
					new String[] { Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.CAMERA }, 151);
		} else {
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
			pop.dismiss();
			ll_popup.clearAnimation();
		}
	}

	/*
	 * 返回值，由第一个参数对应，，，第二个参数Result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("sss", "---");
		switch (requestCode) {
		// 拍照
		case TAKE_PICTURE:
			// The camera's small bitmap arrives in the data extra; it is saved under the current
			// time in milliseconds and replaces the image before it, so the preview and the upload
			// (index 0) take the newest photo.
			if (Bimp.tempSelectBitmap.size() <= 1 && resultCode == RESULT_OK) {
				Log.d("点击", "----");
				String fileName = String.valueOf(System.currentTimeMillis());
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				FileUtils.saveBitmap(bm, fileName);
				ImageItem takePhoto = new ImageItem();
				takePhoto.setBitmap(bm);
				Bimp.tempSelectBitmap.clear();
				Bimp.tempSelectBitmap.add(takePhoto);
				image_iv.setImageBitmap(Bimp.tempSelectBitmap.get(0)
						.getBitmap());
			}
			break;
		case 119:
			
			// The album screen fills the shared list itself; here the preview just shows its first
			// entry, if there is one.
			if (Bimp.tempSelectBitmap.size() != 0) {
				image_iv.setImageBitmap(Bimp.tempSelectBitmap.get(0)
						.getBitmap());
			}
			
			break;

		}
	}

	@Override
	public String getKey() {
		
		// The key is read through a MainActivity instance created here, not through a running
		// activity.
		return new MainActivity().getKey();
	}

	@Override
	public void toast(Context context, String s) {
		
		// The context argument is ignored; the toast always uses this activity.
		Toast.makeText(Head_Image.this, s, Toast.LENGTH_SHORT).show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//退出
			Intent intent = new Intent(this,Home_Personal.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
