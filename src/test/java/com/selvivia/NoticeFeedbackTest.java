/*
 * Opens the notice and feedback screens after a saved login and checks their lists, detail
 * screens, and the refresh and send paths against the running server. serverGains inserts records
 * directly into the server's tables through reflection, which gives a refresh something new to
 * fetch. row builds a fresh row view for an adapter position, so cells can be read whether or not
 * the list was laid out. Each test depends on setUp starting the server and writing the login
 * state before any activity is built.
 */
package com.selvivia;

import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 通知公告 (job 11) and 建议反馈 (job 13) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeFeedbackTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    static View row(ListView list, int pos) {
        // Passing null as the convert view makes the adapter inflate a new row for that position.
        return list.getAdapter().getView(pos, null, list);
    }

    /** Adds a record to a table of the running server (started from whichever sandbox's copy of its class). */
    static void serverGains(String table, String json) throws Exception {
        // The server's classes may belong to another sandbox's class loader. That loader is taken
        // from the object stored under the stubserver.reset system property, and every lookup
        // below goes through it.
        ClassLoader loader = System.getProperties().get("stubserver.reset").getClass().getClassLoader();
        Field db = Class.forName("stubserver.StubServer", true, loader).getDeclaredField("db");
        db.setAccessible(true);
        // db is a static field, hence get(null); its getJSONArray returns the named table, and put
        // appends the record to it.
        Object t = db.get(null).getClass().getMethod("getJSONArray", String.class).invoke(db.get(null), table);
        // The record is built from the JSONObject class of the same loader, so it has the class
        // the server's own code reads.
        t.getClass().getMethod("put", Object.class).invoke(t,
                Class.forName("org.json.JSONObject", true, loader).getConstructor(String.class).newInstance(json));
    }

    @Test
    public void noticesListDetailAndPull() throws Exception {
        Home_Notification home = Robolectric.buildActivity(Home_Notification.class).setup().get();
        ListView list = home.findViewById(R.id.listview_1);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The seeded community has three notices; rows 0 and 2 show the first and last titles in
        // list order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("停水通知", text(row(list, 0), R.id.list_item_tv_1));
        assertEquals("物业费缴纳提醒", text(row(list, 2), R.id.list_item_tv_1));
        // Clicking row 0 opens Notification_ with that notice's title and body.
        list.performItemClick(row(list, 0), 0, 0);
        Notification_ detail = TestSupport.next(home, Notification_.class);
        assertEquals("停水通知", ((TextView) detail.findViewById(R.id.notification_tv_1)).getText().toString());
        assertEquals("因供水管道检修本周六上午9点至12点全小区停水。请各位业主提前储水。",
                ((TextView) detail.findViewById(R.id.notification_tv_2)).getText().toString());

        // 下拉刷新: the server's new notice shows up after the delay, commas and all
        serverGains("news", "{\"ComId\":\"11\",\"Title\":\"消防演练通知,请准时参加\",\"Text\":\"<p>周五下午,消防演练。</p>\",\"AddDate\":\"/Date("
                + System.currentTimeMillis() + ")/\"}");
        // Pulling the refresh view down and advancing the clock by 5 lets the delayed reload run.
        TestSupport.pull(home.findViewById(R.id.refresh_view), true);
        TestSupport.advance(5);
        // Waiting for at least four rows and then asserting exactly four catches a reload that
        // appends twice.
        TestSupport.waitFor(() -> list.getAdapter().getCount() >= 4);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("消防演练通知,请准时参加", text(row(list, 0), R.id.list_item_tv_1));
        // The new notice pushes the old first one down to row 1, so the click must use the
        // refreshed data; the title arrives in the strings2 extra.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("停水通知", TestSupport.next(home, Notification_.class).getIntent().getStringExtra("strings2"));
    }

    @Test
    public void noticesOfACommunityWithoutAnyShowNoRows() throws Exception {
        // A resident with key k21 in community 21, which has no notices, is added and then made
        // the saved login.
        serverGains("residents", "{\"key\":\"k21\",\"LoginName\":\"wangwu\",\"ComId\":\"21\"}");
        TestSupport.write(MainActivity.loginStateFile, "false#k21");
        Home_Notification home = Robolectric.buildActivity(Home_Notification.class).setup().get();
        ListView list = home.findViewById(R.id.listview_1);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        // The tv view is shown in place of the empty list.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv).getVisibility());
    }

    @Test
    public void feedbackListDetailAndSend() {
        Home_Feedback home = Robolectric.buildActivity(Home_Feedback.class).setup().get();
        ListView list = home.findViewById(R.id.listview_5);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The two seeded feedback entries show their titles with their reply state, the unanswered
        // one first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("希望增加快递柜", text(row(list, 0), R.id.feedback_tv_1));
        assertEquals("待回复", text(row(list, 0), R.id.feedback_tv_2));
        assertEquals("小区路灯太暗", text(row(list, 1), R.id.feedback_tv_1));
        assertEquals("已回复", text(row(list, 1), R.id.feedback_tv_2));
        list.performItemClick(row(list, 1), 1, 1);
        Feedback_Details detail = TestSupport.next(home, Feedback_Details.class);
        assertEquals("小区路灯太暗", text(detail.getWindow().getDecorView(), R.id.details_tv_1));
        assertEquals("晚上回家时路灯太暗，建议换成亮一些的灯。", text(detail.getWindow().getDecorView(), R.id.details_tv_2));
        // The reply text is shown with four leading spaces.
        assertEquals("    已安排更换路灯，感谢您的反馈。", text(detail.getWindow().getDecorView(), R.id.details_tv_4));

        // 反馈: the menu opens the form (返回 goes back to the list); an empty title is refused, a sent one is listed as 待回复
        home = Robolectric.buildActivity(Home_Feedback.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.feedback_add);
        Feedback back = TestSupport.next(home, Feedback.class);
        // _btn_2 on the form returns to the list.
        back.findViewById(R.id._btn_2).performClick();
        home = TestSupport.next(back, Home_Feedback.class);
        shadowOf(home).clickMenuItem(R.id.feedback_add);
        Feedback form = TestSupport.next(home, Feedback.class);
        ((EditText) form.findViewById(R.id._et_2)).setText("楼道灯坏了");
        // With only the content filled in, the send is refused by a toast.
        form.findViewById(R.id._btn_1).performClick();
        assertEquals("主题不能为空!", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id._et_1)).setText("楼道照明&电梯");
        form.findViewById(R.id._btn_1).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提交成功", shadowOf(dialog).getMessage().toString());
        // Confirming the success dialog leads back to a new Home_Feedback, which reloads with the
        // sent entry first and marked unanswered.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Home_Feedback again = TestSupport.next(form, Home_Feedback.class);
        ListView list2 = again.findViewById(R.id.listview_5);
        TestSupport.waitFor(() -> list2.getAdapter() != null);
        assertEquals(3, list2.getAdapter().getCount());
        assertEquals("楼道照明&电梯", text(row(list2, 0), R.id.feedback_tv_1));
        assertEquals("待回复", text(row(list2, 0), R.id.feedback_tv_2));
    }
}
