/*
 * Robolectric tests for the cost query screen and the utility readings screens, run against the
 * test server after a login. The cost test checks the category spinner, filtering by category and
 * by keyword, and the detail screen. The readings tests fill the two-page form, then read list
 * rows and details, edit and delete records, see paid records refused, and pull to refresh. Server
 * replies arrive asynchronously, so the helpers wait for exact list counts and keep retrying a
 * menu pick until it opens a screen.
 */
package com.selvivia;

import static com.selvivia.TestSupport.cell;
import static com.selvivia.TestSupport.dialog;
import static com.selvivia.TestSupport.ok;
import static com.selvivia.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * 费用查询 (job 14) and 水电报送 (job 15) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CostDataTest {

    /**
     * Every test needs a running server and a stored login before any screen is built.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
    }

    /**
     * Reads a row whose view is a bare TextView, building it fresh from the adapter rather than
     * taking one of the list's child views.
     */
    static String rowText(ListView list, int pos) {
        return ((TextView) list.getAdapter().getView(pos, null, list)).getText().toString();
    }

    /**
     * Returns only once the records list holds exactly count rows, so callers can index rows 0 to
     * count-1.
     */
    static ListView dataList(Home_Data home, int count) {
        ListView list = home.findViewById(R.id.listview_7);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Picks a menu item until it opens a screen: until the screen has heard from the server (the open
     * period, the records that can change) the item refuses, and the user tries again.
     */
    static void pickUntilOpened(Activity screen, int item) {
        // Each retry clicks the item again; peekNextStartedActivity leaves the intent in place so
        // TestSupport.next can take it afterwards.
        TestSupport.waitFor(() -> {
            shadowOf(screen).clickMenuItem(item);
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
    }


    @Test
    public void costTypesListSearchAndDetail() {
        // Only create has run at this point, so the click below happens before the screen has
        // started or loaded any categories.
        ActivityController<Home_Cost> screen = Robolectric.buildActivity(Home_Cost.class).create();
        // 类别取回前的搜索什么也不做
        screen.get().findViewById(R.id.cost_btn).performClick();
        Home_Cost home = screen.start().resume().visible().get();
        Spinner spinner = home.findViewById(R.id.cost_spinner);
        ListView list = home.findViewById(R.id.listview_6);
        // The spinner and the list load separately; 4 rows is the full list shown under "all
        // categories".
        TestSupport.waitFor(() -> spinner.getAdapter() != null && list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("所有类别", spinner.getAdapter().getItem(0));
        assertEquals("水电费", spinner.getAdapter().getItem(3));
        assertEquals("11月水电费", rowText(list, 0));

        // picked as from the drop-down (Robolectric's setSelection(int) would also call the listener at once)
        spinner.setSelection(1, false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("2026年下半年物业费", rowText(list, 0));
        assertEquals("2026年上半年物业费", rowText(list, 1));

        // Going back to all categories restores the 4 rows, so the keyword search starts from the
        // full list.
        spinner.setSelection(0, false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        ((EditText) home.findViewById(R.id.cost_et)).setText("车位");
        home.findViewById(R.id.cost_btn).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("2026年地下车位停车费", rowText(list, 0));
        // 再搜一次: 等回复时列表已清空, 重排不出错
        home.findViewById(R.id.cost_btn).performClick();
        // A relayout while the reply is still pending must leave the list with no child views and
        // must not fail.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        assertEquals(0, list.getChildCount());
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        // Clicking the single remaining row opens its detail screen, whose fields are checked one
        // by one below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Cost_ detail = TestSupport.next(home, Cost_.class);
        View root = detail.getWindow().getDecorView();
        assertEquals("2026年地下车位停车费", text(root, R.id._tv_1));
        assertEquals("停车费", text(root, R.id._tv_2));
        assertEquals("2026-01-01", text(root, R.id._tv_3));
        assertEquals("2026-12-31", text(root, R.id._tv_4));
        // The description is shown with leading spaces added before the server's text.
        assertEquals("    地下车库B区23号车位全年停车费", text(root, R.id._tv_5));
        assertEquals("12个月", text(root, R.id._tv_6));
        assertEquals("1800.00元", text(root, R.id._tv_7));
    }

    @Test
    public void dataSendReadings() {
        Home_Data home = Robolectric.buildActivity(Home_Data.class).setup().get();
        // Two records exist at the start: row 0 is paid and row 1 is unpaid.
        ListView list = dataList(home, 2);
        assertEquals("已缴费", cell(list, 0, R.id.data_iv_4));
        // The water readings are joined with "+", and empty slots stay blank.
        assertEquals("12+3++++++", cell(list, 1, R.id.data_iv_1));
        assertEquals("待缴费", cell(list, 1, R.id.data_iv_4));

        // 报送: 水表 page, 下一步, 电表 page, 完成
        pickUntilOpened(home, R.id.my);
        // The form opens on the water page and counts as loaded once the price per ton and the
        // first meter's place have arrived.
        Data_ form = TestSupport.next(home, Data_.class);
        TestSupport.waitFor(() -> text(form.getWindow().getDecorView(), R.id.water_tv).equals("3.5元/吨"));
        assertEquals("厨房", text(form.getWindow().getDecorView(), R.id.water_tv_1));
        // Moving on with the water fields empty and pressing complete must give the empty-field
        // dialog for water meter 1.
        form.findViewById(R.id.water_lower).performClick();
        ((EditText) form.findViewById(R.id.electric_et_1)).setText("150");
        form.findViewById(R.id.electric_complete).performClick();
        dialog("水表1不能为空!");
        // Goes back to fill both water meters, then forward again to add the second electric
        // reading.
        form.findViewById(R.id.electric_upper).performClick();
        ((EditText) form.findViewById(R.id.water_et_1)).setText("20");
        ((EditText) form.findViewById(R.id.water_et_2)).setText("5");
        form.findViewById(R.id.water_lower).performClick();
        ((EditText) form.findViewById(R.id.electric_et_2)).setText("50");
        form.findViewById(R.id.electric_complete).performClick();
        ok(dialog("报送成功"));

        // Success finishes the form and opens a new list, which now holds 3 records.
        Home_Data again = TestSupport.next(form, Home_Data.class);
        ListView list2 = dataList(again, 3);
        assertEquals("20+5++++++", cell(list2, 2, R.id.data_iv_1));
        assertEquals("待缴费", cell(list2, 2, R.id.data_iv_4));
        list2.performItemClick(list2.getAdapter().getView(2, null, list2), 2, 2);
        View root = TestSupport.next(again, Data_Details.class).getWindow().getDecorView();
        // Water cost: (20 + 5) tons × 3.5 yuan per ton = 87.50.
        assertEquals("87.50", text(root, R.id.data_details_tv_3));
        assertEquals("150+50++", text(root, R.id.data_details_tv_4));
        assertEquals("112.00", text(root, R.id.data_details_tv_6));
        assertEquals("6个月", text(root, R.id.data_details_tv_7));
        assertEquals("30.00元", text(root, R.id.data_details_tv_8));
        // Total: 87.50 water + 112.00 electric + 30.00 fee = 229.50.
        assertEquals("229.50", text(root, R.id.data_details_tv_9));
        assertEquals("待缴费", text(root, R.id.data_details_tv_10));
    }

    @Test
    public void dataModifyAndDelete() {
        Home_Data home = Robolectric.buildActivity(Home_Data.class).setup().get();
        ListView list = dataList(home, 2);
        // 已缴费的: 不能删, 不能改
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("已缴费,无法删除!", ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Data_Details paid = TestSupport.next(home, Data_Details.class);
        assertEquals("已缴费", text(paid.getWindow().getDecorView(), R.id.data_details_tv_10));
        // For a paid record the modify item shows a refusal dialog instead of opening the form.
        shadowOf(paid).clickMenuItem(R.id.data_modify);
        dialog("此条记录已缴费，不可修改！");

        // 未缴费的: 改
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Data_Details unpaid = TestSupport.next(home, Data_Details.class);
        View root = unpaid.getWindow().getDecorView();
        assertEquals("144.30", text(root, R.id.data_details_tv_9));
        // Retried because the modify item refuses until the detail screen has its data.
        pickUntilOpened(unpaid, R.id.data_modify);
        Data_Modify modify = TestSupport.next(unpaid, Data_Modify.class);
        // The form opens filled with the record's current readings.
        assertEquals("12", ((EditText) modify.findViewById(R.id.water_et_1)).getText().toString());
        ((EditText) modify.findViewById(R.id.water_et_1)).setText("13");
        modify.findViewById(R.id.water_lower).performClick();
        // Only the first water reading is changed; the other values are sent back as they were.
        modify.findViewById(R.id.electric_complete).performClick();
        ok(dialog("修改成功"));
        Home_Data again = TestSupport.next(modify, Home_Data.class);
        ListView list2 = dataList(again, 2);
        assertEquals("13+3++++++", cell(list2, 1, R.id.data_iv_1));

        // 未缴费的: 删 (长按, 确定), the list keeps the paid one
        list2.getOnItemLongClickListener().onItemLongClick(list2, list2.getAdapter().getView(1, null, list2), 1, 1);
        // Confirming deletes the unpaid record; the toast appears once the server has answered.
        ok(dialog("确定要删除吗？"));
        TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list2.getAdapter().getCount());
        // a pull reloads the whole list
        ListAdapter before = list2.getAdapter();
        TestSupport.pull(again.findViewById(R.id.refresh_view_7), true);
        TestSupport.advance(5);
        // The count is 1 both before and after the reload, so only a new adapter object shows that
        // the list was reloaded.
        TestSupport.waitFor(() -> list2.getAdapter() != before);
        assertEquals(1, list2.getAdapter().getCount());
        assertEquals("已缴费", cell(list2, 0, R.id.data_iv_4));
    }
}
