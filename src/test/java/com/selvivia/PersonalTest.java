/*
 * Covers the personal screens: the profile form with its use spinner and the tenant link that the
 * spinner controls; the password change, as the login screen sees it afterwards; and a head image
 * chosen from the album or the camera and then uploaded. openPersonal waits for the profile, the
 * vehicle list and the head image together, so tests read fields only after all three replies have
 * arrived. Dialogs and toasts are awaited through TestSupport.dialog and the toast helper, since
 * each comes after a server round trip. Permission prompts are answered by calling
 * onRequestPermissionsResult directly with the request code the screen used.
 */
package com.selvivia;

import static com.selvivia.TestSupport.dialog;
import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tools.Bimp;

/**
 * 个人信息, 密码修改, 头像上传 (jobs 5-7) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    @Test
    public void savingBeforeTheProfileCameSendsNothing() {
        // Only create runs, so the save button is pressed before the profile has loaded.
        Home_Personal p = Robolectric.buildActivity(Home_Personal.class).create().get();
        p.findViewById(R.id.personal_btn).performClick();
        // Once the profile arrives no dialog may exist, which shows the early save sent nothing.
        TestSupport.waitFor(() -> text(p, R.id.personal_et_2).equals("张三"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Home_Personal openPersonal() {
        final Home_Personal p = Robolectric.buildActivity(Home_Personal.class).setup().get();
        final ListView cards = (ListView) p.findViewById(R.id.listview_8);
        // All three conditions are needed: the name field, the vehicle list's adapter and the head
        // image's drawable each come from a separate reply.
        TestSupport.waitFor(() -> text(p, R.id.personal_et_2).equals("张三") && cards.getAdapter() != null
                && ((ImageView) p.findViewById(R.id.personal_iv)).getDrawable() != null);
        return p;
    }

    private static void toast(final String text) {
        // Waiting for the exact text, not for any toast, skips past earlier messages.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void personalInfoShowsSavesAndOpensItsScreens() {
        Home_Personal p = openPersonal();
        assertEquals("男", text(p, R.id.personal_et_3));
        assertEquals("13800000001", text(p, R.id.personal_et_6));
        assertEquals("幸福家园", text(p, R.id.personal_et_7));
        assertEquals("1号楼", text(p, R.id.personal_et_8));
        assertEquals("1单元", text(p, R.id.personal_et_9));
        assertEquals("301", text(p, R.id.personal_et_10));
        assertEquals("zhangsan@example.com", text(p, R.id.personal_et_11));
        ListView cards = (ListView) p.findViewById(R.id.listview_8);
        assertEquals(1, cards.getAdapter().getCount());
        // The vehicle list shows plates as plain strings.
        assertEquals("冀A12345", cards.getAdapter().getItem(0));
        Spinner use = (Spinner) p.findViewById(R.id.personal_sp);
        assertEquals("自住", use.getSelectedItem());
        // The tenant link stays hidden while the use is 自住.
        assertEquals(View.GONE, p.findViewById(R.id.personal_tv_12).getVisibility());

        // 改昵称, 住房类型改为出租: 租客链接出现; 保存后重开仍在
        ((EditText) p.findViewById(R.id.personal_et_1)).setText("小张");
        // Position 2 is 出租, as the reload below confirms; idling runs the selection listener that
        // reveals the tenant link.
        use.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, p.findViewById(R.id.personal_tv_12).getVisibility());
        p.findViewById(R.id.personal_btn).performClick();
        // Confirming the save dialog leaves for Home.
        dialog("保存成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.next(p, Home.class);

        p = openPersonal();
        assertEquals("小张", text(p, R.id.personal_et_1));
        // The reopened screen restores both the nickname and the 出租 choice, and after idling the
        // tenant link is visible again.
        assertEquals("出租", ((Spinner) p.findViewById(R.id.personal_sp)).getSelectedItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, p.findViewById(R.id.personal_tv_12).getVisibility());
        p.findViewById(R.id.personal_tv_12).performClick();
        Personal_Tenant tenants = TestSupport.next(p, Personal_Tenant.class);
        // The tenant screen gets the community name from the profile as its comId extra.
        assertEquals("幸福家园", tenants.getIntent().getStringExtra("comId"));

        p = openPersonal();
        // The password menu item and personal_btn_2 open the password and vehicle screens from the
        // same instance.
        shadowOf(p).clickMenuItem(R.id.personal_password);
        TestSupport.next(p, Personal_PassWord.class);
        p.findViewById(R.id.personal_btn_2).performClick();
        TestSupport.next(p, Personal_Vehicle.class);
        // 点头像进入头像上传, 先显示现在的头像
        p.findViewById(R.id.personal_iv).performClick();
        Head_Image h = TestSupport.next(p, Head_Image.class);
        // The upload screen first shows the bitmap that Home_Personal holds statically.
        assertEquals(Home_Personal.getBitmap(),
                ((BitmapDrawable) ((ImageView) h.findViewById(R.id.headimage_iv)).getDrawable()).getBitmap());
    }

    @Test
    public void savingAWrongMobileShowsTheServersMessage() {
        Home_Personal p = openPersonal();
        ((EditText) p.findViewById(R.id.personal_et_6)).setText("12345");
        p.findViewById(R.id.personal_btn).performClick();
        dialog("请输入正确的手机号码").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal is confirmed no screen opens, and a reload still shows the stored
        // number.
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals("13800000001", text(openPersonal(), R.id.personal_et_6));
    }

    @Test
    public void passwordChangeChecksTheOldOneAndTheNewOneLogsIn() {
        Personal_PassWord w = Robolectric.buildActivity(Personal_PassWord.class).setup().get();
        ((EditText) w.findViewById(R.id.password_et_1)).setText("111111");
        ((EditText) w.findViewById(R.id.password_et_2)).setText("abc789");
        ((EditText) w.findViewById(R.id.password_et_3)).setText("abc789");
        w.findViewById(R.id.password_btn).performClick();
        // A wrong old password gets a toast and keeps the screen open; the right one changes the
        // password and finishes the screen.
        toast("原密码错误");
        assertTrue(!w.isFinishing());
        ((EditText) w.findViewById(R.id.password_et_1)).setText("123456");
        w.findViewById(R.id.password_btn).performClick();
        toast("修改成功");
        assertTrue(w.isFinishing());

        // 登录页: 旧密码被拒, 新密码进入Home
        TestSupport.write(MainActivity.loginStateFile, "true#");
        final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner communities = (Spinner) m.findViewById(R.id.spinner);
        TestSupport.waitFor(() -> communities.getAdapter() != null && communities.getAdapter().getCount() > 0);
        assertEquals("幸福家园", communities.getSelectedItem());
        ((EditText) m.findViewById(R.id.main_et_1)).setText("zhangsan");
        ((EditText) m.findViewById(R.id.main_et_2)).setText("123456");
        m.findViewById(R.id.main_btn_1).performClick();
        // The old password is now refused, and the new one opens Home.
        toast("密码错误");
        ((EditText) m.findViewById(R.id.main_et_2)).setText("abc789");
        m.findViewById(R.id.main_btn_1).performClick();
        TestSupport.waitFor(() -> m.isFinishing());
        TestSupport.next(m, Home.class);
    }

    @Test
    public void headImageFromTheAlbumIsUploadedAndShown() {
        // photos(2) supplies the two images that the album grid lists below.
        TestSupport.photos(2);
        Head_Image h = Robolectric.buildActivity(Head_Image.class).setup().get();
        h.findViewById(R.id.headimage_btn).performClick();
        // Uploading with nothing chosen is refused by a toast.
        assertEquals("请选择图片!", ShadowToast.getTextOfLatestToast());

        // 点图片弹出选择框, 从相册中选择: 先要存储权限, 再打开相册
        h.findViewById(R.id.headimage_iv).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.item_popupwindows_Photo).performClick();
        // Robolectric records the storage permission request as a started activity with this
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(h).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 150 is the request code the album path used; once the permission is granted, the handler
        // opens AlbumActivity for a result.
        h.onRequestPermissionsResult(150, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent albumIntent = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.album_gv);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1, the second photo, is picked, and album_btn confirms the choice and closes
        // the album.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        album.findViewById(R.id.album_btn).performClick();
        assertTrue(album.isFinishing());
        // Feeding the album's result back makes Head_Image preview the first selected bitmap,
        // which is 90 pixels wide.
        shadowOf(h).receiveResult(albumIntent, Activity.RESULT_OK, null);
        Bitmap chosen = ((BitmapDrawable) ((ImageView) h.findViewById(R.id.headimage_iv)).getDrawable()).getBitmap();
        assertEquals(Bimp.tempSelectBitmap.get(0).getBitmap(), chosen);
        assertEquals(90, chosen.getWidth());

        h.findViewById(R.id.headimage_btn).performClick();
        // After the upload's success dialog, Home_Personal opens and loads the head image from the
        // server.
        dialog("上传成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Home_Personal p = TestSupport.next(h, Home_Personal.class);
        final ImageView head = (ImageView) p.findViewById(R.id.personal_iv);
        TestSupport.waitFor(() -> head.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) head.getDrawable()).getBitmap();
        assertEquals(90, shown.getWidth());
        assertEquals(60, shown.getHeight());
        // Only the red and blue channels of the centre pixel (45, 30) of the 90 by 60 image are
        // compared, each within 11 of want; the hex value of c is the failure message.
        int c = shown.getPixel(45, 30), want = 0x3366CC + 0x402000;
        assertTrue(Integer.toHexString(c), Math.abs((c >> 16 & 0xff) - (want >> 16 & 0xff)) < 12
                && Math.abs((c & 0xff) - (want & 0xff)) < 12);
    }

    @Test
    public void headImageFromTheCameraOnlyWithItsPermission() {
        Head_Image h = Robolectric.buildActivity(Head_Image.class).setup().get();
        h.findViewById(R.id.headimage_iv).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.item_popupwindows_camera).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(h).getNextStartedActivityForResult().intent.getAction());
        // 网络状态权限总是给的, 拍照权限被拒: 不开相机
        String[] asked = { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA };
        // 151 is the camera path's request code; the network permission is granted and the camera
        // permission denied, so no camera intent may start.
        h.onRequestPermissionsResult(151, asked,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(h).getNextStartedActivityForResult());
        // Granting both permissions, in the shadow application and in the result, lets the handler
        // start the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        h.onRequestPermissionsResult(151, asked,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        Intent camera = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap first = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The photo is handed back as a Bitmap in the data extra.
        shadowOf(h).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", first));
        // 再拍一张: 预览和上传的是新的这张
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(h).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(photo, ((BitmapDrawable) ((ImageView) h.findViewById(R.id.headimage_iv)).getDrawable()).getBitmap());
        // A second capture replaces the first: the preview shows the new bitmap and the selection
        // holds exactly one.
        assertEquals(1, Bimp.tempSelectBitmap.size());
        h.findViewById(R.id.headimage_btn).performClick();
        // The upload succeeds with the camera photo as well.
        dialog("上传成功");
    }
}
