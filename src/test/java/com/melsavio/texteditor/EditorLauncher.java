/*
 * Starts the stub server on port 8765 unless starting it throws, grants the storage and phone
 * permissions, and builds the editor activity. With no launch.file set it uses a launcher intent;
 * otherwise it uses a VIEW intent carrying that file. After three seconds of main-looper time it
 * draws the window's decor view into a bitmap and writes that out as a PNG.
 */
package com.melsavio.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.melsavio.texteditor.activity.TextEditorMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StubServer;

/**
 * Starts the editor as Android does, under Robolectric, with the stub server on 127.0.0.1:8765,
 * and saves its window to target/editor.png. Run by the README's start command; not a test.
 * -Dlaunch.file=PATH opens that file through a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class EditorLauncher {

    @Test
    public void launch() throws Exception {
        try {
            StubServer.start(8765, new File("stubs/server/data"));
        } catch (java.io.IOException alreadyRunning) {
            System.out.println("Port 8765 is taken: using the stub server already there");
        }
        // Granted before the activity starts, so it finds the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        String path = System.getProperty("launch.file", "");
        Intent intent;
        // The property defaults to empty, which selects the launcher intent.
        if (path.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // The absolute path makes a relative launch.file resolve against the working
            // directory; the MIME type is fixed at text/plain.
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(new File(path).getAbsoluteFile()), "text/plain");
        }
        // Naming the class makes both intent kinds open the editor directly, without intent
        // resolution.
        intent.setClass(RuntimeEnvironment.getApplication(), TextEditorMainActivity.class);
        TextEditorMainActivity activity =
                Robolectric.buildActivity(TextEditorMainActivity.class, intent).setup().get();
        // Three seconds of looper time lets startup work and delayed messages run before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size under the landscape qualifier, and the
        // class's NATIVE graphics mode gives the canvas real pixels to draw into.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/editor.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Editor window saved to " + png.getAbsolutePath());
    }
}
