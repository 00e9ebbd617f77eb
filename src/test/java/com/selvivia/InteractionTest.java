/*
 * Robolectric tests for the community interaction screen, with its "mine" tab and its "about me"
 * tab, checked against the rows the test server returns. They cover switching tabs,
 * pull-to-refresh without duplicated rows, leaving the screen before a pulled reload, opening
 * details with pictures, deleting one of my posts, and posting a new one with a photo through the
 * popup menu. The helpers open the screen only once both lists reach given counts, read cells,
 * open rows and search a popup's views for its list.
 */
package com.selvivia;

import static com.selvivia.TestSupport.ok;
import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 社区互动 (job 12): the two tabs; mine: list, delete, detail, post; about me: list, detail with pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    /** Home_Interaction once both tabs show their rows. */
    private static Home_Interaction open(int mine, int about) {
        Home_Interaction home = Robolectric.buildActivity(Home_Interaction.class).setup().get();
        TestSupport.waitFor(() -> count(home, R.id.listview_3) == mine && count(home, R.id.listview_4) == about);
        return home;
    }

    private static int count(Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        // -1 means the list or its adapter is not there yet, so it never matches an expected
        // count.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static String cell(Activity a, int listId, int row, int id) {
        return TestSupport.cell((ListView) a.findViewById(listId), row, id);
    }

    private static <T extends Activity> T openRow(Activity a, int listId, int row, Class<T> type) {
        ListView list = (ListView) a.findViewById(listId);
        // The row view is built from the adapter; the click starts the detail screen, which next
        // then takes.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return TestSupport.next(a, type);
    }

    @Test
    public void tabsListTheirRowsAndPullReloadsOnce() {
        // 3 rows in "mine" and 2 in "about me", as the server returns them.
        Home_Interaction home = open(3, 2);
        // 我的互动, 新的在前
        assertEquals("建议增设儿童游乐设施", cell(home, R.id.listview_3, 0, R.id.pager_1_tv_1));
        assertEquals("待审核", cell(home, R.id.listview_3, 0, R.id.pager_1_tv_2));
        assertEquals("审核失败", cell(home, R.id.listview_3, 1, R.id.pager_1_tv_2));
        // 与我相关: 同楼同单元邻居的互动
        assertEquals("捡到一串钥匙", cell(home, R.id.listview_4, 0, R.id.pager_2_tv_1));
        assertEquals("周末一起打羽毛球", cell(home, R.id.listview_4, 1, R.id.pager_2_tv_1));

        ViewPager pager = (ViewPager) home.findViewById(R.id.interaction_pager);
        // Each radio button moves the pager: button 2 to page 1, and button 1 back to page 0.
        home.findViewById(R.id.interaction_rb_2).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.interaction_rb_1).performClick();
        assertEquals(0, pager.getCurrentItem());

        // 下拉刷新: 重新取回的行不重复
        ListView mine = (ListView) home.findViewById(R.id.listview_3);
        // The count stays 3 after the reload, so duplicated rows would show up as a higher count,
        // and the reload itself is seen as a new adapter.
        Object before = mine.getAdapter();
        TestSupport.pull(home.findViewById(R.id.refresh_view_3), true);
        TestSupport.advance(5);
        TestSupport.waitFor(() -> mine.getAdapter() != before);
        assertEquals(3, count(home, R.id.listview_3));

        // 与我相关的详情: 两张图片
        Other_Upload other = openRow(home, R.id.listview_4, 1, Other_Upload.class);
        assertEquals("周末一起打羽毛球", text(other, R.id.other_tv_1));
        assertEquals("       周六下午在小区球场打羽毛球，欢迎邻居们参加。", text(other, R.id.other_tv_2));
        assertEquals("审核通过", text(other, R.id.other_tv_3));
        GridView pictures = (GridView) other.findViewById(R.id.other_gv);
        TestSupport.waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 2);
    }

    @Test
    public void leavingBeforeAPulledReloadStartsDropsIt() {
        // The pull and the destroy both happen before time moves on, so the reload falls due only
        // after the screen is gone.
        ActivityController<Home_Interaction> screen = Robolectric.buildActivity(Home_Interaction.class).setup();
        TestSupport.waitFor(() -> count(screen.get(), R.id.listview_4) == 2);
        TestSupport.pull(screen.get().findViewById(R.id.refresh_view_4), true);
        screen.pause().stop().destroy();
        // The test passes as long as nothing throws here.
        TestSupport.advance(5);
    }

    @Test
    public void myInteractionDetailAndDelete() {
        Home_Interaction home = open(3, 2);
        MyInteraction failed = openRow(home, R.id.listview_3, 1, MyInteraction.class);
        assertEquals("出售二手自行车", text(failed, R.id.other_tv_1));
        // The server's failure reason is appended after the status.
        assertEquals("审核失败 ( 原因: 内容与社区互动无关 )", text(failed, R.id.other_tv_3));

        ListView mine = (ListView) home.findViewById(R.id.listview_3);
        // Long-presses row 0 with a null view; the listener must work from the position alone.
        mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(dialog).getMessage());
        ok(dialog);
        TestSupport.waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Deleting the newest row leaves 2 rows, with the failed post now first.
        assertEquals(2, count(home, R.id.listview_3));
        assertEquals("出售二手自行车", cell(home, R.id.listview_3, 0, R.id.pager_1_tv_1));
        // 删除后的第一行打开它自己的详情
        MyInteraction first = openRow(home, R.id.listview_3, 0, MyInteraction.class);
        assertEquals("出售二手自行车", text(first, R.id.other_tv_1));

        // A fresh screen also shows 2 rows, which shows the delete reached the server.
        Home_Interaction again = open(2, 2);
        assertEquals("出售二手自行车", cell(again, R.id.listview_3, 0, R.id.pager_1_tv_1));
    }

    @Test
    public void postNewInteractionWithPicture() {
        Home_Interaction home = open(3, 2);
        home.findViewById(R.id.interaction_iv).performClick();
        // The add icon opens a PopupWindow; the first item in its list opens the upload form.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(menu.getContentView());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        My_Upload upload = TestSupport.next(home, My_Upload.class);

        ((EditText) upload.findViewById(R.id.submit_et_1)).setText("寻找走失的小猫");
        ((EditText) upload.findViewById(R.id.submit_et_2)).setText("橘色小猫昨晚走失，见到请联系301。");
        RepairTest.addPhoto(upload);
        upload.findViewById(R.id.submit_btn_1).performClick();
        // The success dialog appears only after the post and its picture have been sent.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发布成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Pressing OK finishes the form, and a new interaction screen follows.
        assertTrue(upload.isFinishing());

        Home_Interaction again = TestSupport.next(upload, Home_Interaction.class);
        // The new post makes 4 rows; it is listed first and is waiting for review.
        TestSupport.waitFor(() -> count(again, R.id.listview_3) == 4);
        assertEquals("寻找走失的小猫", cell(again, R.id.listview_3, 0, R.id.pager_1_tv_1));
        assertEquals("待审核", cell(again, R.id.listview_3, 0, R.id.pager_1_tv_2));
        MyInteraction mine = openRow(again, R.id.listview_3, 0, MyInteraction.class);
        // The detail text is shown with leading spaces added before the posted content.
        assertEquals("       橘色小猫昨晚走失，见到请联系301。", text(mine, R.id.other_tv_2));
        GridView pictures = (GridView) mine.findViewById(R.id.other_gv);
        TestSupport.waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1);
    }

    /**
     * Depth-first search for the first ListView in a view tree; returns null if there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition stops at leaf views without casting them.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
