package com.selvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * What the tests share: the server stand-in, the app's saved files, waiting for worker threads.
 */
public final class TestSupport {
    /** zhangsan's key in the server's seed. */
    public static final String KEY = "5f2b9c1e-8d3a-4e7b-9a61-2c4d8e0f1a7b";

    private TestSupport() {
    }

    /** Starts the server stand-in (once per JVM) at R.string.http and reloads its seed. */
    public static void startServer() {
        StubServer.ensureStarted(RuntimeEnvironment.getApplication().getString(R.string.http));
        StubServer.reset();
    }

    /** The app's files as after the intro and zhangsan's login to 幸福家园. */
    public static void loggedIn() {
        write(MainActivity.flipperFile, "seen");
        write(MainActivity.loginStateFile, "false#" + KEY);
        write(MainActivity.comIdFile, "11");
    }

    /** The app's files as on a new phone. */
    public static void newInstall() {
        MainActivity.flipperFile.delete();
        MainActivity.loginStateFile.delete();
        MainActivity.comIdFile.delete();
    }

    public static void write(File file, String text) {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file.getAbsoluteFile());
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds: worker threads post their replies there.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("condition not met in time");
    }

    /** Lets the delayed work of a screen run (the lists reload 2 to 5 s after a pull). */
    public static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the screen that {@code from} opened last, as the phone would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of view {@code id} under {@code root}. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of view {@code id} in row {@code pos} of a list. */
    public static String cell(ListView list, int pos, int id) {
        return text(list.getAdapter().getView(pos, null, list), id);
    }

    /** The latest dialog once it shows {@code message}. */
    public static AlertDialog dialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's 确定 and lets what it starts run. */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a list's PullToRefreshLayout down (refresh) or up (load more). */
    public static void pull(View layout, boolean down) {
        long t = SystemClock.uptimeMillis();
        float from = down ? 50 : 400, to = down ? 400 : 50;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, from, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, (from + to) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, to, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, to, 0));
    }

    /** The phone's photos: a stand-in media store holding {@code count} pictures that it made. */
    public static void photos(int count) {
        PhotoStore.paths = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 90; x++) {
                    for (int y = 0; y < 60; y++) {
                        image.setRGB(x, y, 0x3366CC + i * 0x402000);
                    }
                }
                File file = new File("photos/photo_" + i + ".png").getAbsoluteFile();
                file.getParentFile().mkdirs();
                ImageIO.write(image, "png", file);
                PhotoStore.paths[i] = file.getPath();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Robolectric.setupContentProvider(PhotoStore.class, MediaStore.AUTHORITY);
    }

    /** Stand-in of the phone's media store: the pictures' files, newest last. */
    public static class PhotoStore extends ContentProvider {
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            for (String path : paths) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
