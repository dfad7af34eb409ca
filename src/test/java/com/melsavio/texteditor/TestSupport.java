package com.melsavio.texteditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melsavio.feedbacklib.util.ConstantUtil;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import stubs.server.StubServer;

/** Starts the editor as the launcher does and the stub server on the configured host; drives both. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Grants the storage and phone permissions, as a user would, and starts the editor. */
    public static ActivityController<TextEditorMainActivity> startEditor(Intent intent) {
        resetSingleton("com.melsavio.texteditor.helper.SPHelper", "sInstance");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), TextEditorMainActivity.class);
        ActivityController<TextEditorMainActivity> controller =
                Robolectric.buildActivity(TextEditorMainActivity.class, intent).setup();
        idle(1000);
        return controller;
    }

    /** Runs the main looper for the given time, with its delayed messages. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the stub server on ConstantUtil's host with a copy of stubs/server/data in dir. */
    public static HttpServer startServer(File dir) throws IOException {
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        return StubServer.start(URI.create(ConstantUtil.getmApiURL()).getPort(), dir);
    }

    /** Clears a static instance that would otherwise keep an earlier test's Application. */
    public static void resetSingleton(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until a worker thread's answer makes cond hold, or fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        await(() -> cond.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Idles the main looper until get() gives non-null, and returns that, or fails after 10 s. */
    public static <T> T await(Supplier<T> get) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            T v = get.get();
            if (v != null) {
                return v;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Sends one key event as the window does: first before the input method, then to the views. */
    public static void send(Activity a, int action, int code, int meta) {
        View decor = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        KeyEvent e = new KeyEvent(t, t, action, code, 0, meta);
        if (!decor.dispatchKeyEventPreIme(e)) {
            decor.dispatchKeyEvent(e);
        }
    }

    /** Presses and releases a key, then lets the editor act on it. */
    public static void key(Activity a, int code, int meta) {
        send(a, KeyEvent.ACTION_DOWN, code, meta);
        send(a, KeyEvent.ACTION_UP, code, meta);
        idle(1000);
    }

    /** Ctrl (the left one) with a key. */
    public static void ctrlKey(Activity a, int code) {
        key(a, code, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list of the popup on screen (menu rows, open tabs or a spinner's choices). */
    public static ListView popupList() {
        assertTrue(popup().isShowing());
        return (ListView) popup().getContentView().findViewById(R.id.list);
    }

    /** Clicks a menu bar entry (files, edit, views, more, help), then its popup row labelled row. */
    public static void menu(Activity a, int bar, int row) {
        a.findViewById(bar).performClick();
        idle(100);
        clickRow(a.getString(row));
    }

    /** Clicks the row with the given label in the popup list on screen (a row out of sight too). */
    public static void clickRow(String label) {
        ListView list = popupList();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row != null ? row : list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
