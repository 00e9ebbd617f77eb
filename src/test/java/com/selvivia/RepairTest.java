/*
 * Exercises the repair-report screens against the seeded server as a logged-in user: the list and
 * its long-press delete rules, pull-to-refresh, the detail with its time line, pictures, repairer
 * and rating, the change form, and a new report with a photo picked from the album. Each test
 * restarts the server's seed and writes the logged-in files; openList then waits for an exact row
 * count, and openDetail clicks a row and waits for the detail's picture grid. Server replies
 * arrive through the main looper, so results are awaited with TestSupport.waitFor, and changes are
 * confirmed by reopening the list from the server.
 */
package com.selvivia;

import static com.selvivia.TestSupport.ok;
import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;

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
 * 故障报修 (job 10): the list with every state, deleting, the detail, rating, changing and reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairTest {

    // zhangsan's repairs, newest first, as the list names their states
    private static final String[] STATES = { "待确认", "确认通过", "确认失败", "已安排维修人员", "正在处理", "待评价", "报修完成" };

    @Before
    public void setUp() {
        // Reloading the seed means each test starts from the same seven repairs, whatever earlier
        // tests deleted, rated or added.
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    /**
     * rows is the exact count to wait for: 7 for the seed, 8 after a new report; any other count
     * keeps waiting until waitFor fails.
     */
    private static Home_Fault openList(int rows) {
        Home_Fault fault = Robolectric.buildActivity(Home_Fault.class).setup().get();
        ListView list = (ListView) fault.findViewById(R.id.listview_2);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return fault;
    }

    /**
     * Builds the row's view afresh from the adapter and reads one text view from it.
     */
    private static String cell(Activity a, int row, int id) {
        return TestSupport.cell((ListView) a.findViewById(R.id.listview_2), row, id);
    }

    private static Fault_Repair openDetail(Home_Fault fault, int row) {
        ListView list = (ListView) fault.findViewById(R.id.listview_2);
        // Clicks with a freshly built row view, passing row as both position and id; next then
        // asserts a Fault_Repair screen was started.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Fault_Repair detail = TestSupport.next(fault, Fault_Repair.class);
        // 图片取回后显示在网格中
        TestSupport.waitFor(() -> ((GridView) detail.findViewById(R.id.repair_gv)).getAdapter() != null);
        return detail;
    }

    /**
     * Parses the displayed time in the default time zone; unparsable text throws and fails the
     * test.
     */
    private static long time(Activity a, int id) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(a, id)).getTime();
    }

    private static void longClick(Activity a, int row) {
        ListView list = (ListView) a.findViewById(R.id.listview_2);
        // Calls the long-click listener directly with a null view, so this works only while the
        // listener does not use its view argument.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    /** 添加图片 → 相册 (手机里两张), 选第二张, 完成: 表单显示这一张. */
    static void addPhoto(Repair_Submit submit) {
        // Writes two pictures and registers the provider that answers media-store queries with
        // their paths.
        TestSupport.photos(2);
        // The storage permission is granted before the button press; the next lines expect the
        // popup to be showing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        submit.findViewById(R.id.submit_btn_2).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.item_popupwindows_Photo).performClick();
        // The album is built from the intent the form started for a result, so it sees the same
        // extras.
        Intent albumIntent = shadowOf(submit).getNextStartedActivityForResult().intent;
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        GridView photos = (GridView) album.findViewById(R.id.album_gv);
        // Position 1 selects the second of the two pictures.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        album.findViewById(R.id.album_btn).performClick();
        // The result carries no data, so the form depends on what the album left in Bimp, which
        // the next two checks confirm: one picture in the grid and one in tempSelectBitmap.
        shadowOf(submit).receiveResult(albumIntent, Activity.RESULT_OK, null);
        assertEquals(1, ((GridView) submit.findViewById(R.id.submit_gv)).getAdapter().getCount());
        assertEquals(1, Bimp.tempSelectBitmap.size());
    }

    @Test
    public void listShowsEveryStateDeletesUnconfirmedAndRefreshes() {
        Home_Fault fault = openList(7);
        // Rows come newest first, one in each of the seven states.
        for (int i = 0; i < STATES.length; i++) {
            assertEquals(STATES[i], cell(fault, i, R.id.fault_tv_2));
        }
        assertEquals("厨房水龙头漏水", cell(fault, 0, R.id.fault_tv_1));

        // 已完成的不能删除
        longClick(fault, 6);
        assertEquals("报修完成,无法删除!", ShadowToast.getTextOfLatestToast());

        longClick(fault, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(dialog).getMessage());
        ListView list = (ListView) fault.findViewById(R.id.listview_2);
        // The current adapter is kept so the wait below can tell when the list has been rebuilt.
        Object shown = list.getAdapter();
        ok(dialog);
        TestSupport.waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The count is already 6 when the toast shows; the next wait then requires a new adapter
        // instance.
        assertEquals(6, list.getAdapter().getCount());
        // 列表重新取回后, 新的第一行打开它自己的详情
        TestSupport.waitFor(() -> list.getAdapter() != shown);
        Fault_Repair detail = openDetail(fault, 0);
        // The former second row is now first; its state refuses deletion too.
        assertEquals("三楼楼道的灯坏了，晚上很黑。", text(detail, R.id.repair_tv_2));
        assertEquals("确认通过", text(detail, R.id.repair_tv_9));
        longClick(fault, 0);
        assertEquals("确认通过,无法删除!", ShadowToast.getTextOfLatestToast());

        // 下拉刷新: 列表从服务器重新取回, 删除的那条不再出现
        Object before = list.getAdapter();
        // A downward pull requests a refresh; advancing two seconds runs the delayed reload and
        // the wait polls for the new adapter.
        TestSupport.pull(fault.findViewById(R.id.refresh_view_1), true);
        TestSupport.advance(2);
        TestSupport.waitFor(() -> list.getAdapter() != before);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("楼道灯不亮", cell(fault, 0, R.id.fault_tv_1));
        assertEquals("确认通过", cell(fault, 0, R.id.fault_tv_2));
    }

    @Test
    public void finishedRepairShowsTimeLinePicturesRepairerAndRating() throws Exception {
        Fault_Repair detail = openDetail(openList(7), 6);
        assertEquals("客厅两个插座都没有电。", text(detail, R.id.repair_tv_2));
        assertEquals(1, ((GridView) detail.findViewById(R.id.repair_gv)).getAdapter().getCount());
        // Repairer and rating text may arrive after the grid, so both must be non-empty before
        // they are compared.
        TestSupport.waitFor(() -> text(detail, R.id.repair_tv_10).length() > 0 && text(detail, R.id.evaluate_tv).length() > 0);
        assertEquals("王师傅:\n13900000009", text(detail, R.id.repair_tv_10));
        assertEquals("   师傅很专业，修得很快。", text(detail, R.id.evaluate_tv));
        // The fourth star's drawable is compared by the resource id it was created from.
        assertEquals(R.mipmap.image_23, shadowOf(((ImageView) detail.findViewById(R.id.evaluate_iv_4)).getDrawable()).getCreatedFromResId());
        assertEquals("报修完成", text(detail, R.id.repair_tv_12));
        // 时间线: 报修后0.5天安排维修人员, 1天前往, 1.5天完成 (seed)
        long added = time(detail, R.id.repair_tv_3_), hour = 3600000L;
        // (一小时的余量: 夏令时)
        assertEquals(12 * hour, time(detail, R.id.repair_tv_5_) - added, hour);
        assertEquals(24 * hour, time(detail, R.id.repair_tv_6_) - added, hour);
        assertEquals(36 * hour, time(detail, R.id.repair_tv_7_) - added, hour);

        // 已评价的不能再评价, 已受理的不能更改
        shadowOf(detail).clickMenuItem(R.id.set);
        assertEquals("您已评论过此次报修记录，无法继续评价！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(detail).clickMenuItem(R.id.home);
        assertEquals("报修完成，无法更改!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void rateRepairAwaitingRating() {
        // Row 5 awaits rating, so the set item opens the rating dialog instead of refusing.
        Fault_Repair detail = openDetail(openList(7), 5);
        assertEquals("待评价", text(detail, R.id.repair_tv_12));
        shadowOf(detail).clickMenuItem(R.id.set);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) rating.findViewById(R.id.dialogview_et);
        et.setText("好");
        rating.findViewById(R.id.dialogview_btn_2).performClick();
        // One character is under the three-character minimum, so only a toast appears.
        assertEquals("评价内容不得小于3个字符!", ShadowToast.getTextOfLatestToast());

        // The third star is pressed before the valid text is sent.
        rating.findViewById(R.id.dialogview_iv_3).performClick();
        et.setText("修得很好&很快");
        rating.findViewById(R.id.dialogview_btn_2).performClick();
        // Success shows as a new dialog replacing the rating dialog, so the wait compares
        // identities.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != rating);
        assertEquals("评价成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The text, '&' included, is shown back with three leading spaces.
        assertEquals("   修得很好&很快", text(detail, R.id.evaluate_tv));

        // 重新打开: 已评价, 三颗星和评价内容来自服务器
        Home_Fault fault = openList(7);
        assertEquals("报修完成", cell(fault, 5, R.id.fault_tv_2));
        Fault_Repair again = openDetail(fault, 5);
        TestSupport.waitFor(() -> text(again, R.id.evaluate_tv).length() > 0);
        assertEquals("   修得很好&很快", text(again, R.id.evaluate_tv));
        assertEquals(R.mipmap.image_23, shadowOf(((ImageView) again.findViewById(R.id.evaluate_iv_3)).getDrawable()).getCreatedFromResId());
        // Three stars chosen: the third star uses image_23 and the fourth image_24.
        assertEquals(R.mipmap.image_24, shadowOf(((ImageView) again.findViewById(R.id.evaluate_iv_4)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changeUnconfirmedRepair() {
        // Row 0 is still unconfirmed, so changing it is allowed; it has two pictures.
        Fault_Repair detail = openDetail(openList(7), 0);
        assertEquals(2, ((GridView) detail.findViewById(R.id.repair_gv)).getAdapter().getCount());
        shadowOf(detail).clickMenuItem(R.id.home);
        SetRepair set = TestSupport.next(detail, SetRepair.class);
        assertEquals("厨房水龙头漏水", text(set, R.id.submit_et_1));
        assertEquals("厨房水龙头一直滴水，关不严。", text(set, R.id.submit_et_2));
        // 原来的两张图片
        TestSupport.waitFor(() -> ((GridView) set.findViewById(R.id.submit_gv)).getAdapter().getCount() == 2);

        ((EditText) set.findViewById(R.id.submit_et_1)).setText("厨房水龙头坏了,急修");
        set.findViewById(R.id.submit_btn_1).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "修改成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the success dialog starts the list screen.
        assertEquals(Home_Fault.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        Home_Fault fault = openList(7);
        assertEquals("厨房水龙头坏了,急修", cell(fault, 0, R.id.fault_tv_1));
        // Only the title changed; the state and both pictures remain.
        assertEquals("待确认", cell(fault, 0, R.id.fault_tv_2));
        assertEquals(2, ((GridView) openDetail(fault, 0).findViewById(R.id.repair_gv)).getAdapter().getCount());
    }

    @Test
    public void reportNewRepairWithPicture() {
        Home_Fault fault = openList(7);
        shadowOf(fault).clickMenuItem(R.id.fault_add);
        Repair_Submit submit = TestSupport.next(fault, Repair_Submit.class);
        // An empty title is refused on the phone with a toast.
        submit.findViewById(R.id.submit_btn_1).performClick();
        assertEquals("标题不能为空!", ShadowToast.getTextOfLatestToast());

        ((EditText) submit.findViewById(R.id.submit_et_1)).setText("电梯按钮失灵");
        ((EditText) submit.findViewById(R.id.submit_et_2)).setText("1号楼电梯的5楼按钮按不亮。");
        addPhoto(submit);

        submit.findViewById(R.id.submit_btn_1).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "提交成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the success dialog closes the form.
        assertTrue(submit.isFinishing());

        // The new report makes eight rows and shows first, with its single picture.
        Home_Fault list = openList(8);
        assertEquals("电梯按钮失灵", cell(list, 0, R.id.fault_tv_1));
        assertEquals("待确认", cell(list, 0, R.id.fault_tv_2));
        Fault_Repair detail = openDetail(list, 0);
        assertEquals("1号楼电梯的5楼按钮按不亮。", text(detail, R.id.repair_tv_2));
        assertEquals(1, ((GridView) detail.findViewById(R.id.repair_gv)).getAdapter().getCount());
    }
}
