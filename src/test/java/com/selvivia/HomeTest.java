/*
 * Robolectric tests for the Home screen after login. They check the ten-button grid, its icons and
 * the screen each button opens; the two placeholder screens; tapping the two phone numbers through
 * the CALL_PHONE permission; and leaving either by the exit menu item or by pressing back twice.
 * setUp builds a fresh Home for each test, and grid() waits until that screen's adapter is set.
 */
package com.selvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tools.GridItem;

/** Job 4 (Home: grid, phones, menu, back) and job 17 (需求服务, 养老服务). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Built fully in setUp, so every test starts from a resumed Home.
     */
    private Home home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.loggedIn();
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    private GridView grid() {
        GridView grid = (GridView) home.findViewById(R.id.home_gv);
        // The grid's adapter is set only after loading, so callers wait for it.
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void gridShowsEveryButtonAndOpensItsScreen() {
        GridView grid = grid();
        // Once the grid has loaded, the progress bar is gone.
        assertEquals(View.GONE, home.findViewById(R.id.progressbar).getVisibility());
        String[] names = { "个人信息", "故障报修", "通知公告", "社区互动", "意见反馈", "需求服务", "资料报送", "养老服务", "费用查询", "小区活动" };
        Class<?>[] screens = { Home_Personal.class, Home_Fault.class, Home_Notification.class, Home_Interaction.class,
                Home_Feedback.class, Home_Service.class, Home_Data.class, Home_Pension.class, Home_Cost.class, Home_cell.class };
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.grid_item_tv)).getText().toString());
            // every icon arrived: the local one first, the server's pictures after it
            assertNotNull(names[i], ((GridItem) grid.getAdapter().getItem(i)).getImage());
            grid.performItemClick(cell, i, i);
            // getNextStartedActivity also removes the intent, so each pass of the loop sees only
            // the intent from its own click.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(names[i], screens[i].getName(), intent.getComponent().getClassName());
        }
        // job 17: both open from the grid and say they are not ready
        for (int i : new int[] { 5, 7 }) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            android.app.Activity screen = TestSupport.next(home, screens[i].asSubclass(android.app.Activity.class));
            assertEquals(names[i], screen.getTitle().toString());
            assertEquals("本功能正在开发中!", ((TextView) screen.findViewById(R.id.service_tv)).getText().toString());
        }
    }

    @Test
    public void tappingANumberAsksToCallThenDials() {
        View panel = home.findViewById(R.id.layout_home_);
        TextView tel1 = (TextView) home.findViewById(R.id.tel_1), tel2 = (TextView) home.findViewById(R.id.tel_2);
        // The phone panel becomes visible only once both numbers have arrived.
        TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("0311-86001234", tel1.getText().toString());
        assertEquals("0311-86110110", tel2.getText().toString());

        // refused: nothing is dialled
        tel1.performClick();
        // Without the permission, the tap starts a permission request instead of a call.
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The denied result is delivered directly, and afterwards nothing may be dialled.
        home.onRequestPermissionsResult(9, new String[] { Manifest.permission.CALL_PHONE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(home).getNextStartedActivity());

        // granted: the phone answers the request at once and each number dials itself
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tel1.performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0311-86001234", call.getDataString());
        tel2.performClick();
        assertEquals("tel:0311-86110110", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** The phone's back key: pressed and let go. */
    private static void back(Home screen) {
        // Sends a full press, key down then key up, as a real key does.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void menuExitAndBackTwiceFinishTheScreens() {
        GridView grid = grid();
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        Home_Service service = TestSupport.next(home, Home_Service.class);
        // The exit item must finish both Home and the screen that was opened from it.
        shadowOf(home).clickMenuItem(R.id.home);
        assertTrue(home.isFinishing());
        assertTrue(service.isFinishing());

        // A new Home is built because the first one is already finishing.
        Home other = Robolectric.buildActivity(Home.class).setup().get();
        back(other);
        // The first back press only shows the hint and keeps the screen; the second one finishes
        // it.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        back(other);
        assertTrue(other.isFinishing());
    }
}
