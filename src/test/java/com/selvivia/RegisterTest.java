/*
 * Drives the registration screen end to end under Robolectric. Each test starts the server,
 * deletes the saved files as on a new phone, marks the intro as seen, builds the screen and waits
 * until the three area-dependent spinners hold the first area's lists. The helpers drag the area
 * wheels with synthetic touches, fill the seven text fields, press the finish button by its label
 * and wait for the dialog the server's reply produces. Replies reach the screen through the main
 * looper, so every check on fetched data goes through TestSupport.waitFor rather than asserting
 * straight after an action.
 */
package com.selvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import widget.WheelView;

/** Job 3: register through the area wheels and the lists, the form's checks, the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The screen under test; formChecksSendNothing swaps it midway for one that has only been
     * created.
     */
    private Main_Register register;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.newInstall();
        // Only the intro marker is written, so the login state and community files stay deleted,
        // unlike TestSupport.loggedIn.
        TestSupport.write(MainActivity.flipperFile, "seen");
        // setup() takes the activity through create, start and resume, so its area wheels and list
        // requests are live before the waits below.
        register = Robolectric.buildActivity(Main_Register.class).setup().get();
        // the first area (河北省 石家庄市 长安区) lists its community, its buildings and their units
        waitForItems(R.id.register_sp_2, "幸福家园");
        waitForItems(R.id.register_sp_5, "1号楼", "2号楼");
        waitForItems(R.id.register_sp_6, "所有单元", "1单元", "2单元");
    }

    /**
     * Polls until the spinner's adapter holds exactly these items in this order; a null adapter,
     * another count or any mismatched item keeps waiting, and waitFor fails the test after ten
     * seconds.
     */
    private void waitForItems(int spinner, String... items) {
        Spinner s = (Spinner) register.findViewById(spinner);
        TestSupport.waitFor(() -> {
            if (s.getAdapter() == null || s.getAdapter().getCount() != items.length) {
                return false;
            }
            for (int i = 0; i < items.length; i++) {
                if (!items[i].equals(s.getAdapter().getItem(i))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Drags a wheel up by {@code steps} items, as a finger would; the lists follow the area. */
    private void spin(int wheel, int steps) {
        WheelView w = (WheelView) register.findViewById(wheel);
        // One row's height is the wheel's height over its child count; a 400-pixel wheel with four
        // rows gives 100, so steps 1 moves the finger from y 200 to y 100.
        int item = w.getHeight() / w.getChildCount();
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        // A negative step count moves the finger down instead, turning the wheel back; steps -1
        // ends the drag at y 300.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200 - steps * item, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200 - steps * item, 0));
        // Runs main-looper work scheduled up to one second after the release; the fetched lists
        // still have to be awaited with waitForItems.
        TestSupport.advance(1);
    }

    private void fill(String name, String password, String again) {
        // ids and texts pair up by index: name, password, repeated password, then fixed values for
        // the other four fields.
        int[] ids = { R.id.register_et_1, R.id.register_et_2, R.id.register_et_2_1, R.id.register_et_3,
                R.id.register_et_4, R.id.register_et_5, R.id.register_et_6 };
        String[] texts = { name, password, again, "王五", "13800000009", "wangwu@example.com", "502" };
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(texts[i]);
        }
        // Clearing toasts first means getTextOfLatestToast afterwards can only report what this
        // submission raised.
        ShadowToast.reset();
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its label; get(0) throws if no view carries that text.
        register.getWindow().getDecorView().findViewsWithText(button, "完成注册", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
    }

    private AlertDialog answer() {
        // Returns the latest alert dialog as soon as one exists, whatever it says, so callers
        // check the message themselves.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registerThroughWheelsThenLogIn() {
        // each wheel shows its four rows in full: two before, the current one, the next one
        WheelView district = (WheelView) register.findViewById(R.id.id_district);
        // Index 3 is the fourth row: two rows before the current one, which sits at index 2.
        TextView next = (TextView) district.getChildAt(3);
        assertEquals("桥西区", next.getText());
        assertEquals(district.getChildAt(2).getHeight(), next.getHeight());
        // Equal heights and a bottom inside the parent mean the fourth row is not clipped.
        assertTrue(next.getBottom() <= ((View) district.getParent()).getHeight());
        // 山东省 济南市 历下区: 绿城小区, which has no buildings yet
        spin(R.id.id_province, 1);
        // The wheel is found again by id and its index-2 row read as the current district.
        assertEquals("历下区", ((TextView) ((WheelView) register.findViewById(R.id.id_district)).getChildAt(2)).getText());
        waitForItems(R.id.register_sp_2, "绿城小区");
        waitForItems(R.id.register_sp_5, "暂无栋号");
        waitForItems(R.id.register_sp_6, "所有单元");
        // back to 河北省 (长安区 again), then 桥西区: 阳光花园, 1号楼, 1单元
        spin(R.id.id_province, -1);
        waitForItems(R.id.register_sp_6, "所有单元", "1单元", "2单元");
        spin(R.id.id_district, 1);
        waitForItems(R.id.register_sp_2, "阳光花园");
        waitForItems(R.id.register_sp_5, "1号楼");
        waitForItems(R.id.register_sp_6, "所有单元", "1单元");
        ((Spinner) register.findViewById(R.id.register_sp_6)).setSelection(1);
        ((Spinner) register.findViewById(R.id.register_sp_1)).setSelection(1);
        // Idling lets the two spinner selections take effect before the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
        fill("wangwu", "abc123", "abc123");
        AlertDialog dialog = answer();
        assertEquals("注册成功", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the success dialog's positive button closes the registration screen.
        assertTrue(register.isFinishing());

        // the new resident logs in to 阳光花园
        MainActivity main = LoginTest.loginScreen(TestSupport.next(register, MainActivity.class), 0, "阳光花园");
        LoginTest.login(main, "wangwu", "abc123");
        assertTrue(main.isFinishing());
        TestSupport.next(main, Home.class);
    }

    @Test
    public void formChecksSendNothing() {
        // special characters are taken out of the name as it is typed
        EditText name = (EditText) register.findViewById(R.id.register_et_1);
        name.setText("wang@wu!");
        // Typing filters the name, so '@' and '!' are gone before fill runs.
        assertEquals("wangwu", name.getText().toString());
        fill("wangwu", "abc123", "abc124");
        assertEquals("两次输入的密码不同!", ShadowToast.getTextOfLatestToast());
        fill("wangwu", "abc12", "abc12");
        assertEquals("密码为6-15位字符", ShadowToast.getTextOfLatestToast());
        // One second passes and still no dialog exists, so neither invalid form brought a server
        // answer.
        TestSupport.advance(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 小区取回前点完成注册
        register = Robolectric.buildActivity(Main_Register.class).create().get();
        fill("wangwu", "abc123", "abc123");
        assertEquals("暂无小区,请待小区添加后再注册!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusesTakenName() {
        // This name is already in the server's seed, so the server refuses it.
        fill("zhangsan", "abc123", "abc123");
        AlertDialog dialog = answer();
        assertEquals("用户名已存在", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal is dismissed the screen stays open and starts nothing.
        assertFalse(register.isFinishing());
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
