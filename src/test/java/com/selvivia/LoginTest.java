/*
 * Drives MainActivity, the intro Flipper and Home in Robolectric against the server that setUp
 * starts, and checks which screen each start lands on given the files MainActivity reads.
 * loginScreen waits for the property and community spinners to fill and picks one pair. login then
 * types the credentials and waits until the activity either finishes or shows a toast. Every test
 * relies on setUp resetting the install, so the intro, login-state and community-id files are
 * absent unless a test writes them first.
 */
package com.selvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-2: the intro on the first start, login, the saved login, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // The server must be up before any activity is built, since loginScreen and login both
        // wait on its replies.
        TestSupport.startServer();
        TestSupport.newInstall();
    }

    /** The login screen with the property list loaded and the communities of the property at {@code property}. */
    static MainActivity loginScreen(MainActivity main, int property, String community) {
        // The ids are used as they stand: spinner_ holds the properties and spinner holds the
        // communities of the chosen property.
        Spinner properties = (Spinner) main.findViewById(R.id.spinner_);
        Spinner communities = (Spinner) main.findViewById(R.id.spinner);
        // the first property's communities come first
        TestSupport.waitFor(() -> communities.getAdapter() != null);
        // The server lists exactly two properties, so 0 and 1 are the only valid values of
        // property.
        assertEquals(2, properties.getAdapter().getCount());
        // a pick as from the drop-down: one request for that property's communities
        if (properties.getSelectedItemPosition() != property) {
            properties.setSelection(property, false);
        }
        // Checking the first item, not just a non-null adapter, tells the new list from the one
        // already shown: property 0 starts with 幸福家园 and property 1 with 绿城小区.
        TestSupport.waitFor(() -> communities.getAdapter() != null && communities.getAdapter().getItem(0)
                .equals(property == 0 ? "幸福家园" : "绿城小区"));
        // Every matching position is selected, so with duplicates the last one wins; with no match
        // the selection stays where it was and the assertion below fails.
        for (int i = 0; i < communities.getAdapter().getCount(); i++) {
            if (communities.getAdapter().getItem(i).equals(community)) {
                communities.setSelection(i);
            }
        }
        // Idling the main looper runs the posted selection callbacks before the selected item is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(community, communities.getSelectedItem());
        return main;
    }

    /** Types name and password, taps 登录 and waits for the server's answer (Home, or a toast). */
    static void login(MainActivity main, String name, String password) {
        // Clearing earlier toasts keeps a stale message from ending the wait below at once.
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.main_et_1)).setText(name);
        ((EditText) main.findViewById(R.id.main_et_2)).setText(password);
        main.findViewById(R.id.main_btn_1).performClick();
        // A successful login finishes the activity as it starts Home, while a refusal leaves it
        // open with a toast, so either condition ends the wait.
        TestSupport.waitFor(() -> main.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    static String read(java.io.File file) throws Exception {
        // getAbsoluteFile lets a relative path still resolve; the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(file.getAbsoluteFile().toPath()), "UTF-8");
    }

    @Test
    public void firstStartShowsIntroOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no intro file, setup finishes MainActivity at once and starts the intro instead.
        assertTrue(main.isFinishing());
        Flipper intro = TestSupport.next(main, Flipper.class);
        int pages = 0;
        // Each down/up pair at the same point is one tap; the loop counts taps until the intro
        // finishes, and it must take exactly three.
        while (!intro.isFinishing()) {
            long t = SystemClock.uptimeMillis();
            intro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
            intro.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
            pages++;
        }
        assertEquals(3, pages);
        // Finishing the intro writes flipperFile, and its presence keeps the intro from showing on
        // later starts.
        assertTrue(MainActivity.flipperFile.getAbsoluteFile().exists());
        // the intro's last page leads to login; that start and every later one stays on login
        MainActivity login = TestSupport.next(intro, MainActivity.class);
        assertFalse(login.isFinishing());
        // No further start from the login screen shows that it does not forward anywhere.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loginSavesKeyAndNextStartGoesHome() throws Exception {
        // Writing flipperFile first skips the intro, so setup lands on the login screen.
        TestSupport.write(MainActivity.flipperFile, "seen");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the other property lists its own communities only
        loginScreen(main, 1, "绿城小区");
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner)).getAdapter().getCount());
        loginScreen(main, 0, "幸福家园");
        login(main, "zhangsan", "123456");
        assertTrue(main.isFinishing());
        TestSupport.next(main, Home.class);
        // The saved login state is the text false, then #, then the key the server returned; 11 is
        // the id stored for the chosen community.
        assertEquals("false#" + TestSupport.KEY, read(MainActivity.loginStateFile));
        assertEquals("11", read(MainActivity.comIdFile));
        // A MainActivity made with new, outside any lifecycle, still reads the saved key back.
        assertEquals(TestSupport.KEY, new MainActivity().getKey());

        // a saved login goes straight to Home
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        TestSupport.next(again, Home.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        TestSupport.write(MainActivity.flipperFile, "seen");
        // Only create runs here, so the views exist but the community list has not been requested
        // yet.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        // 小区列表取回前点登录: 什么也不发
        screen.get().findViewById(R.id.main_btn_1).performClick();
        // Finishing the lifecycle afterwards lets loginScreen see the lists load as they do on a
        // normal start.
        MainActivity main = loginScreen(screen.start().resume().visible().get(), 0, "幸福家园");
        login(main, "zhangsan", "1234567");
        // The toast shows the server's refusal text, and the screen stays open.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // nothing saved: the next start stays on login
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void logOutFromHomeReturnsToLogin() {
        TestSupport.loggedIn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The home_login menu item logs out: both saved files are deleted, and the login screen
        // opens and stays on later starts.
        shadowOf(home).clickMenuItem(R.id.home_login);
        assertTrue(home.isFinishing());
        assertFalse(MainActivity.loginStateFile.getAbsoluteFile().exists());
        assertFalse(MainActivity.comIdFile.getAbsoluteFile().exists());
        MainActivity login = TestSupport.next(home, MainActivity.class);
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.main_btn_1));
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
