package com.melsavio.texteditor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.helper.PrintTask;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class TmpHelperCheckTest {

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        try { Thread.sleep(300); } catch (InterruptedException e) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void all() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        File f = File.createTempFile("print", ".txt");
        int n = Integer.getInteger("tmp.lines", 130);
        try (FileWriter w = new FileWriter(f)) {
            for (int i = 0; i < n; i++) w.write("line foo " + i + "\n");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        intent.setClass(RuntimeEnvironment.getApplication(), TextEditorMainActivity.class);
        TextEditorMainActivity a = Robolectric.buildActivity(TextEditorMainActivity.class, intent).setup().get();
        idle();
        MelsaVioTabHosts hosts = (MelsaVioTabHosts) a.findViewById(R.id.mian_view);
        MelsaVioEditText ed = hosts.getCurrentEditor();
        System.out.println("TMPCHK blocks=" + ed.getList().size() + " shown=" + ed.getShownList().size() + " len=" + ed.getText().length());

        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        new PrintTask(a, ed).onLayout(null, attrs, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
                }, null);
        System.out.println("TMPCHK pages=" + info[0].getPageCount());

        // search
        a.mSearchViewHandler.showReplace();
        EditText find = (EditText) a.findViewById(R.id.search_edit_text);
        find.setText("foo");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        System.out.println("TMPCHK toast=" + ShadowToast.getTextOfLatestToast() + " sel=" + ed.getSelectionStart() + " cnt=" + hosts.couldDoReplace("foo"));
        a.findViewById(R.id.search_next).performClick();
        idle();
        System.out.println("TMPCHK next sel=" + ed.getSelectionStart());
        a.findViewById(R.id.search_pre).performClick();
        a.findViewById(R.id.search_pre).performClick();
        idle();
        System.out.println("TMPCHK pre sel=" + ed.getSelectionStart());
        ((EditText) a.findViewById(R.id.replace_edit_text)).setText("BAR");
        a.findViewById(R.id.replace_one).performClick();
        idle();
        System.out.println("TMPCHK one cnt=" + hosts.couldDoReplace("foo") + " barIdx=" + ed.getText().toString().indexOf("BAR"));
        a.findViewById(R.id.replace_all).performClick();
        idle();
        String t = ed.getText().toString();
        System.out.println("TMPCHK all foo=" + t.indexOf("foo") + " head=" + t.substring(0, 40).replace("\n", "|"));
        find.setText("");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        a.findViewById(R.id.search_next).performClick();
        a.findViewById(R.id.replace_all).performClick();
        idle();
        a.onConfigurationChanged(a.getResources().getConfiguration());
        System.out.println("TMPCHK cfg text=" + ((EditText) a.findViewById(R.id.search_edit_text)).getText()
                + " repl=" + ((EditText) a.findViewById(R.id.replace_edit_text)).getText()
                + " vis=" + a.findViewById(R.id.replace_layout).isShown());
        System.out.println("TMPCHK hide=" + a.hideTitleView() + " again=" + a.hideTitleView());

        MyShotcutKeyMappingActivity s = Robolectric.buildActivity(MyShotcutKeyMappingActivity.class).setup().get();
        ListView lv = (ListView) s.findViewById(R.id.shotcut_list);
        System.out.println("TMPCHK rows=" + lv.getAdapter().getCount() + " " + lv.getAdapter().getItem(0));
        s.findViewById(R.id.shotcut_back).performClick();
        System.out.println("TMPCHK finishing=" + s.isFinishing());
    }
}
