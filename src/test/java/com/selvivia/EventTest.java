/*
 * Robolectric tests for the community events screens, run against the test server after a login:
 * the list of two events and its pull-to-refresh, an event's detail with its counts and pictures,
 * joining it, and a second join being refused after going back to the list. The helpers chain
 * together: open waits for the list and clicks a row, and join confirms the menu's dialog and
 * returns the text of the server's reply dialog.
 */
package com.selvivia;

import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 小区活动 (job 16) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Server and login must be ready before any screen is built.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    static ListView events(Home_cell home) {
        ListView list = home.findViewById(R.id.listview_5);
        // The list counts as loaded only once it shows both of the server's events.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    static Cell_Activity open(Home_cell home, int pos) {
        ListView list = events(home);
        // Clicking a freshly built row view starts Cell_Activity, which TestSupport.next then
        // takes.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return TestSupport.next(home, Cell_Activity.class);
    }

    /** 参加活动: the menu's confirm dialog, then the server's answer in a dialog. */
    static String join(Cell_Activity detail) {
        shadowOf(detail).clickMenuItem(R.id.cell_join);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要参加此活动吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply dialog replaces the confirm dialog, so a different latest dialog means the
        // server has answered.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // Pending main-thread work is run before the reply text and the on-screen counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void eventsListDetailAndJoin() {
        Home_cell home = Robolectric.buildActivity(Home_cell.class).setup().get();
        ListView list = events(home);
        assertEquals("社区亲子运动会", text(list.getAdapter().getView(0, null, list), R.id.cell_tv));
        assertEquals("重阳节敬老茶话会", text(list.getAdapter().getView(1, null, list), R.id.cell_tv));
        // a pull reloads the whole list
        ListAdapter before = list.getAdapter();
        TestSupport.pull(home.findViewById(R.id.refresh_view_5), true);
        TestSupport.advance(5);
        // The count is 2 both before and after, so the reload can only be seen as a new adapter
        // object.
        TestSupport.waitFor(() -> list.getAdapter() != before);
        assertEquals(2, list.getAdapter().getCount());

        Cell_Activity detail = open(home, 0);
        View root = detail.getWindow().getDecorView();
        assertEquals("社区亲子运动会", text(root, R.id.cell_tv_1));
        // Joined and remaining counts: joining turns 1 into 2 and 29 into 28, so the two always
        // add up to 30.
        assertEquals("1  人", text(root, R.id.cell_tv_2));
        assertEquals("29  人", text(root, R.id.cell_tv_3));
        assertEquals("        本周日上午9点在小区中心广场举行亲子运动会。项目有跳绳和接力跑，欢迎报名。", text(root, R.id.cell_tv_5));
        GridView pictures = detail.findViewById(R.id.cell_gv);
        TestSupport.waitFor(() -> pictures.getAdapter() != null);
        assertEquals(2, pictures.getAdapter().getCount());
        // Row 1 of the picture grid must have a drawable, which means the second picture was
        // loaded.
        assertNotNull(((ImageView) pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.imageview_iv)).getDrawable());

        assertEquals("报名成功", join(detail));
        assertEquals("2  人", text(root, R.id.cell_tv_2));
        assertEquals("28  人", text(root, R.id.cell_tv_3));

        // back to the list: the event shows the new count; joining again is refused
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Cell_Activity again = open(TestSupport.next(detail, Home_cell.class), 0);
        View root2 = again.getWindow().getDecorView();
        assertEquals("2  人", text(root2, R.id.cell_tv_2));
        // A second join is answered with the already-joined message and leaves both counts
        // unchanged.
        assertEquals("您已报名该活动", join(again));
        assertEquals("2  人", text(root2, R.id.cell_tv_2));
        assertEquals("28  人", text(root2, R.id.cell_tv_3));
    }
}
