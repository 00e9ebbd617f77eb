/*
 * Exercises the tenant and vehicle screens end to end: each list is fetched from the server, a
 * menu item opens an add dialog, a row click opens an edit dialog, and a long press asks to
 * delete. The helpers follow one order. form idles the looper and picks up the newest dialog, fill
 * types into it, and submit presses its button and then confirms the server's answer. list then
 * waits for the row count that result should give. Screens are rebuilt after each change to check
 * that the server kept it.
 */
package com.selvivia;

import static com.selvivia.TestSupport.cell;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 租户 and 车辆 (jobs 8, 9): list, add, change, delete against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalListsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    /** The screen once its list came back with {@code rows} rows. */
    private static ListView list(android.app.Activity a, int id, final int rows) {
        final ListView list = (ListView) a.findViewById(id);
        // Waiting for an exact count, not just an adapter, lets a caller wait through a reload
        // until the expected rows are present.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static void waitCell(final ListView list, final int pos, final int id, final String text) {
        // The bound check comes first, so cell is never asked for a row the current adapter lacks,
        // as can happen mid-reload.
        TestSupport.waitFor(() -> pos < list.getAdapter().getCount() && text.equals(cell(list, pos, id)));
    }

    private static AlertDialog form() {
        // Idling first lets the click that opens the dialog actually show it before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog d, int[] ids, String... values) {
        // Only as many fields are written as values are given; later fields keep their text, so a
        // call can refill just the first few.
        for (int i = 0; i < values.length; i++) {
            ((EditText) d.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** Presses the form's button and the answer's 确定 once the server said {@code message}. */
    private static void submit(AlertDialog form, final String message) {
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer is a new dialog, so the form itself must not count; String.valueOf turns a
        // missing message into text that simply fails the comparison.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != form
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Long-presses row {@code pos} and confirms: the row goes and the server's message shows. */
    private static void delete(final ListView list, int pos) {
        // The expected count is taken before the press and is one fewer than the current count.
        final int rows = list.getAdapter().getCount() - 1;
        // The listener is called directly with no row view, since the long press handler needs
        // only the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        form().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == rows);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    private static final int[] TENANT = { R.id.tenant_et_1, R.id.tenant_et_2, R.id.tenant_et_3, R.id.tenant_et_4,
            R.id.tenant_et_5, R.id.tenant_et_6 };

    @Test
    public void tenantsAreListedAddedChangedAndDeleted() throws Exception {
        // comId carries the community name, the same value the personal screen passes when it
        // opens this one.
        Intent intent = new Intent().putExtra("comId", "幸福家园");
        Personal_Tenant t = Robolectric.buildActivity(Personal_Tenant.class, intent).setup().get();
        ListView list = list(t, R.id.listview_9, 1);
        assertEquals("王五", cell(list, 0, R.id.tenant_et_1));
        assertEquals("13700000005", cell(list, 0, R.id.tenant_et_3));
        // tv stays hidden while the list has rows.
        assertEquals(View.GONE, t.findViewById(R.id.tv).getVisibility());

        // 添加: 身份证号位数不对先被表单拦下
        shadowOf(t).clickMenuItem(R.id.tenant);
        AlertDialog add = form();
        // A ten-digit id number is refused on the form with a toast, and the same dialog stays
        // open for the retry.
        fill(add, TENANT, "赵六", "1301021995", "13600000006", "居住", "已办理", "一年");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请填入正确的身份证号!", ShadowToast.getTextOfLatestToast());
        // Only the name and id are retyped; the other four fields keep their earlier values.
        fill(add, TENANT, "赵六", "130102199505051234");
        submit(add, "添加成功");
        // 重新取回期间各行照样能点开: 各列到回复时才在界面线程上换
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets the refetch started by the add get under way, so the row click
        // below happens while it is in flight; the list must still open a form from its old rows.
        Thread.sleep(200);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        form().dismiss();
        // After the reload the new tenant is row 1, behind the seeded one.
        list = list(t, R.id.listview_9, 2);
        assertEquals("赵六", cell(list, 1, R.id.tenant_et_1));
        assertEquals("一年", cell(list, 1, R.id.tenant_et_6));

        // 修改: 表单带出原值
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog edit = form();
        assertEquals("130102199505051234", ((EditText) edit.findViewById(R.id.tenant_et_2)).getText().toString());
        // Only the phone number changes; the edit dialog's other fields keep the values it was
        // filled with.
        fill(edit, TENANT, "赵六", "130102199505051234", "13600000009");
        submit(edit, "修改成功");
        waitCell(list, 1, R.id.tenant_et_3, "13600000009");

        // Deleting row 0 leaves only the added tenant, and a fresh screen must show it with the
        // edited phone number.
        delete(list, 0);

        t = Robolectric.buildActivity(Personal_Tenant.class, intent).setup().get();
        list = list(t, R.id.listview_9, 1);
        assertEquals("赵六", cell(list, 0, R.id.tenant_et_1));
        assertEquals("13600000009", cell(list, 0, R.id.tenant_et_3));
        delete(list, 0);
        // With the last tenant gone, tv is shown in place of the list.
        assertEquals(View.VISIBLE, t.findViewById(R.id.tv).getVisibility());
    }

    @Test
    public void tenantWithAPhoneTheServerRefusesShowsItsMessage() {
        // No comId extra is given here.
        Personal_Tenant t = Robolectric.buildActivity(Personal_Tenant.class).setup().get();
        list(t, R.id.listview_9, 1);
        shadowOf(t).clickMenuItem(R.id.tenant);
        AlertDialog add = form();
        // The phone number ends in a letter, which passes the form's own checks and is refused by
        // the server with its message.
        fill(add, TENANT, "赵六", "130102199505051234", "1360000000x", "居住", "已办理", "一年");
        submit(add, "请输入正确的手机号码");
        // The refusal leaves the list at its one row.
        list(t, R.id.listview_9, 1);
    }

    private static final int[] CAR = { R.id.vehicle_tv_1, R.id.vehicle_tv_2 };

    @Test
    public void vehiclesAreListedAddedChangedAndDeleted() {
        Personal_Vehicle v = Robolectric.buildActivity(Personal_Vehicle.class).setup().get();
        ListView list = list(v, R.id.listview_10, 1);
        assertEquals("小型轿车", cell(list, 0, R.id.vehicle_tv_1));
        assertEquals("冀A12345", cell(list, 0, R.id.vehicle_tv_2));

        shadowOf(v).clickMenuItem(R.id.vehicle);
        AlertDialog add = form();
        fill(add, CAR, "电动车", "");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty plate is refused on the form; a plate containing a space is accepted.
        assertEquals("车牌号不能为空!", ShadowToast.getTextOfLatestToast());
        fill(add, CAR, "电动车", "冀A D8888");
        submit(add, "添加成功");
        list = list(v, R.id.listview_10, 2);
        assertEquals("冀A D8888", cell(list, 1, R.id.vehicle_tv_2));

        // Row 0 is the seeded vehicle, and its plate fills the edit dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog edit = form();
        assertEquals("冀A12345", ((EditText) edit.findViewById(R.id.vehicle_tv_2)).getText().toString());
        fill(edit, CAR, "SUV", "冀A54321");
        submit(edit, "修改成功");
        waitCell(list, 0, R.id.vehicle_tv_2, "冀A54321");

        // Row 1, the added vehicle, is deleted; a fresh screen must show only the edited one.
        delete(list, 1);
        v = Robolectric.buildActivity(Personal_Vehicle.class).setup().get();
        list = list(v, R.id.listview_10, 1);
        assertEquals("SUV", cell(list, 0, R.id.vehicle_tv_1));
        assertEquals("冀A54321", cell(list, 0, R.id.vehicle_tv_2));

        // 一辆车也没有时添加第一辆
        delete(list, 0);
        v = Robolectric.buildActivity(Personal_Vehicle.class).setup().get();
        View none = v.findViewById(R.id.tv);
        // The empty list shows tv once the fetch returns, and adding the first vehicle must then
        // bring back a one-row list.
        TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
        shadowOf(v).clickMenuItem(R.id.vehicle);
        add = form();
        fill(add, CAR, "电动车", "冀A D8888");
        submit(add, "添加成功");
        list(v, R.id.listview_10, 1);
    }
}
