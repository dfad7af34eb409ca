/*
 * Checks the feedback conversation screen, FeedbackAvtivity, against a local HTTP server from
 * TestSupport.startServer that keeps what it receives as files under the temporary folder's
 * server/submissions. One test sends a message from the screen reached by Help->Response and waits
 * for the server's answer to show as a second row. The other seeds a user message through
 * FeedbackAgent and checks that a start of the editor syncs it and posts a reply notification only
 * once Wi-Fi is reported connected. Each test starts its own server and stopServer shuts it down
 * afterwards.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.umeng.fb.FeedbackAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** The conversation with the developer: Help->Response, and the reply notice at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FeedbackTest {
    /**
     * A fresh folder per test, so one test's stored submissions are never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test so stopServer can shut it down even after a failed assertion.
     */
    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            // A delay of 0 stops the server without waiting for exchanges still running.
            mServer.stop(0);
        }
    }

    /**
     * Returns a stored submission file as UTF-8, or the empty string when the server never wrote
     * it, which is how "no sync happened" is checked.
     */
    private String stored(String name) throws Exception {
        File f = new File(tmp.getRoot(), "server/submissions/" + name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    private static String row(ListView list, int i) {
        // Builds row i through the adapter directly, so it works without the list having been laid
        // out.
        TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fb_reply_item);
        return tv.getText().toString();
    }

    @Test
    public void responseScreenSendsMessageAndShowsDeveloperReply() throws Exception {
        mServer = TestSupport.startServer(tmp.newFolder("server"));
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        menu(a, R.id.help, R.string.response);
        // Robolectric records the started activity instead of launching it, so the screen is built
        // below from that same intent.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedbackAvtivity.class.getName(), started.getComponent().getClassName());

        FeedbackAvtivity f = Robolectric.buildActivity(FeedbackAvtivity.class, started).setup().get();
        final ListView list = (ListView) f.findViewById(R.id.fb_reply_list);
        EditText input = (EditText) f.findViewById(R.id.fb_send_content);
        // Empty text is not sent.
        f.findViewById(R.id.fb_send_btn).performClick();
        // Sending with an empty field adds no row.
        assertEquals(0, list.getAdapter().getCount());

        input.setText("Tabs flicker on resize");
        f.findViewById(R.id.fb_send_btn).performClick();
        // The field is cleared once the message is taken.
        assertEquals("", input.getText().toString());
        // Shown at once, before the sync answers.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(f.getString(R.string.feedback_sent_message, "Tabs flicker on resize"), row(list, 0));

        // The second row appears only after the background sync gets the server's answer; the
        // stored log holds the message as a quoted JSON string.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(stored("conversations.jsonl").contains("\"Tabs flicker on resize\""));
        assertEquals(f.getString(R.string.feedback_recv_message,
                "Thanks for your message! We are looking into it."), row(list, 1));

        // The conversation is kept: the screen opened again shows both.
        FeedbackAvtivity again = Robolectric.buildActivity(FeedbackAvtivity.class, started).setup().get();
        // A new instance reads the kept conversation back, so both rows are there.
        assertEquals(2, ((ListView) again.findViewById(R.id.fb_reply_list)).getAdapter().getCount());
    }

    @Test
    public void developerReplyRaisesNotificationAtStartOnlyOnWifi() throws Exception {
        mServer = TestSupport.startServer(tmp.newFolder("server"));
        Context app = RuntimeEnvironment.getApplication();
        // The user wrote earlier; the developer answers only conversations that have written.
        new FeedbackAgent(app).getDefaultConversation().addUserReply("Please add tabs");
        // Its shadow counts posted notifications for the checks below.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Mobile data only: no sync at start.
        TestSupport.startEditor(null);
        // After half a second of idling, nothing has reached the server and no notification is
        // posted.
        TestSupport.idle(500);
        assertEquals("", stored("conversations.jsonl"));
        assertEquals(0, shadowOf(nm).size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, so the next start of the editor syncs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        TestSupport.startEditor(null);
        // The second start sends the seeded message and, once the reply is in, posts one
        // notification under NOTIFICATION_ID_NEW_FEEDBACK_REPLY.
        waitFor(() -> shadowOf(nm).size() == 1);
        assertTrue(stored("conversations.jsonl").contains("\"Please add tabs\""));
        Notification n = shadowOf(nm).getNotification(FeedbackAvtivity.NOTIFICATION_ID_NEW_FEEDBACK_REPLY);
        assertEquals(app.getString(R.string.new_feedback_reply_notify_content),
                shadowOf(n).getContentText().toString());

        // Tapping it opens the conversation, which clears the notice.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's intent targets the feedback screen; setting that screen up cancels
        // it, leaving no notifications.
        assertEquals(FeedbackAvtivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(FeedbackAvtivity.class, open).setup();
        assertEquals(0, shadowOf(nm).size());
    }
}
