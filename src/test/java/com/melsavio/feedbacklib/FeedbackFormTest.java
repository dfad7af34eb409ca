/*
 * Drives the feedback form under Robolectric against a stub HTTP server. Each test starts that
 * server in a temporary folder holding a copy of the server data. It then builds the activity,
 * opens the type spinner and waits for its three rows to arrive from the server, and picks one.
 * Next it fills and submits the description and contact fields. The checks look at which panel is
 * visible and at what the server wrote to submissions/feedback.jsonl in that folder. The @After
 * hook stops whatever server mServer still holds, so a test that stops the server itself must null
 * the field.
 */
package com.melsavio.feedbacklib;

import static com.melsavio.texteditor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melsavio.feedbacklib.view.QuestionTypeSpinner;
import com.melsavio.texteditor.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The feedback form as another program starts it (README), against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FeedbackFormTest {
    /**
     * A new folder for each test, so one test's feedback.jsonl never shows up in another's checks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null when no server was started or the test already stopped it; stopServer then does
     * nothing.
     */
    private HttpServer mServer;
    private FeedbackMainActivity mForm;

    @After
    public void stopServer() {
        if (mServer != null) {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            mServer.stop(0);
        }
    }

    /**
     * Only View.VISIBLE counts; GONE and INVISIBLE both read as hidden.
     */
    private boolean shown(int id) {
        return mForm.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the form, opens the type list (loaded from the server) and picks the given row. */
    private void startAndPickType(int row) throws Exception {
        // setup() runs the activity through create, start and resume, so the views exist before
        // they are looked up.
        mForm = Robolectric.buildActivity(FeedbackMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackMainActivity.class)).setup().get();
        QuestionTypeSpinner spinner = (QuestionTypeSpinner) mForm.findViewById(R.id.qts_type_spinner);
        spinner.performClick();
        final ListView types = (ListView) spinner.popupWindow.getContentView();
        // The rows come from the server off the main thread, so this idles the looper until all
        // three are in and fails after 10 s.
        waitFor(() -> types.getCount() == 3);
        assertEquals("Bug report", types.getItemAtPosition(0));
        types.performItemClick(null, row, row);
        // Picking a row must also close the popup.
        assertFalse(spinner.isPopupWindowShow());
    }

    /**
     * Sets both fields before the click because submit reads them, then idles 1100 ms so
     * main-looper work posted by the submit, delayed messages included, gets to run.
     */
    private void fill(String description, String contact) {
        ((EditText) mForm.findViewById(R.id.et_textcount)).setText(description);
        ((EditText) mForm.findViewById(R.id.et_contact_information)).setText(contact);
        mForm.findViewById(R.id.bt_submit).performClick();
        TestSupport.idle(1100);
    }

    @Test
    public void loadsTypesAndSubmitsToServer() throws Exception {
        mServer = TestSupport.startServer(tmp.getRoot());
        startAndPickType(1);
        assertEquals("Feature request",
                ((QuestionTypeSpinner) mForm.findViewById(R.id.qts_type_spinner)).getText().toString());
        fill("Please add a dark theme", "me@example.com");
        // The success panel appears only after the server answers, so it is awaited rather than
        // checked at once.
        waitFor(() -> shown(R.id.rl_main_submit_over));
        assertFalse(shown(R.id.ll_main_submit));
        String stored = new String(Files.readAllBytes(
                new File(tmp.getRoot(), "submissions/feedback.jsonl").toPath()), "UTF-8");
        assertTrue(stored, stored.contains("\"content\":\"Please add a dark theme\""));
        // Row 1 was picked, yet the stored type is "2", so the value sent is not the row index
        // itself.
        assertTrue(stored, stored.contains("\"feedback_type\":\"2\""));
        assertTrue(stored, stored.contains("\"contact\":\"me@example.com\""));
    }

    @Test
    public void refusesShortDescriptionAndBadContact() throws Exception {
        mServer = TestSupport.startServer(tmp.getRoot());
        startAndPickType(0);
        // Trimmed to four characters: too short; "me@" is neither an email nor a QQ number.
        fill("  abcd  ", "me@");
        // One submit flags both bad fields, while the type error stays hidden because a type was
        // picked.
        assertTrue(shown(R.id.tv_description_error));
        assertTrue(shown(R.id.tv_contact_information_error));
        assertFalse(shown(R.id.tv_type_error));
        assertEquals(mForm.getString(R.string.submit_toast), ShadowToast.getTextOfLatestToast());
        // Each field is judged on its own: a QQ number passes, the description still fails.
        fill("abcd", "12345");
        assertTrue(shown(R.id.tv_description_error));
        assertFalse(shown(R.id.tv_contact_information_error));
        // so does an address of one letter at a domain of several parts
        fill("abcd", "a@mail.example.co.uk");
        assertFalse(shown(R.id.tv_contact_information_error));
        // Each refused submit leaves the entry panel in place.
        assertTrue(shown(R.id.ll_main_submit));
        // None of the three tries reached the server, since the last one still failed on the
        // four-character description.
        assertFalse(new File(tmp.getRoot(), "submissions/feedback.jsonl").exists());
    }

    @Test
    public void serverDownShowsFailurePanelUntilResubmit() throws Exception {
        mServer = TestSupport.startServer(tmp.getRoot());
        startAndPickType(2);
        // The server is stopped only after the types have loaded, so the form works up to the
        // submit and then fails to connect.
        mServer.stop(0);
        // Nulled so stopServer does not stop it a second time.
        mServer = null;
        fill("The app closes when I print", "12345678");
        waitFor(() -> shown(R.id.rl_main_submit_over_error));
        assertFalse(shown(R.id.ll_main_submit));

        // The failure is kept: the form started again shows it, and "Submit again" clears it.
        mForm = Robolectric.buildActivity(FeedbackMainActivity.class).setup().get();
        assertTrue(shown(R.id.rl_main_submit_over_error));
        // Submit again brings back the entry panel and hides the failure panel.
        mForm.findViewById(R.id.resubmit).performClick();
        assertTrue(shown(R.id.ll_main_submit));
        assertFalse(shown(R.id.rl_main_submit_over_error));
    }
}
