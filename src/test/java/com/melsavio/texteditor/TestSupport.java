package com.melsavio.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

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
import java.util.stream.Stream;

import stubs.server.StubServer;

/** Starts the editor as the launcher does, and the stub server on the configured host. */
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
}
