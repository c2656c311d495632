/*
 * Walks video calls through the app's screens under Robolectric, driven by push messages and the
 * backend. A START_CALL push stores the call session in "room_details" and rings
 * PrecallNotificationActivity; answering leads through PrecallActivity to CallActivity, and ending
 * the call returns a result code that opens CustomerRateActivity. Further tests cover a
 * HANGUP_CALL push, the formatting of the running total and its single timer, calls with no
 * playable ringtone, declining, an ignored short session id, the menu's wait for a room, and the
 * rating page closing itself. Each activity is built by hand from the intent the previous one
 * started, taken with nextStarted.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.regex.Pattern;


@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * The push carries the session id and a call session id made by prefixing "CALL-", e.g.
     * "CPMILANO01VC0001" gives "CALL-CPMILANO01VC0001", which later comes back as the call
     * screen's SESSION_ID extra.
     */
    private static void startCall(String sessionId) {
        push(null, "message", "START_CALL", "session_id", sessionId, "call_session_id", "CALL-" + sessionId, "call_token", "operatore", "apikey", "carpass");
    }

    /** The device's default ringtone. */
    private static void ringtone() {
        // Registers the default ringtone URI with ShadowMediaPlayer as a 1000 ms clip with no
        // preparation delay, so the ringing screen can play it; tests that skip this run with a
        // ringtone the shadow player does not know.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void anIncomingCallIsAnsweredJoinedAndClosedWithTheRatingPage() {
        signIn("mario.rossi", "Officina2024");
        ringtone();
        startCall("CPMILANO01VC0001");
        // The push alone stores the call session id, before any screen is shown.
        assertEquals("CALL-CPMILANO01VC0001", app().getSharedPreferences("room_details", 0).getString("call_session_id", null));
        Intent ring = nextStarted();
        assertEquals(PrecallNotificationActivity.class.getName(), ring.getComponent().getClassName());

        PrecallNotificationActivity precallNotification = Robolectric.buildActivity(PrecallNotificationActivity.class, ring).setup().get();
        precallNotification.findViewById(R.id.call_ok).performClick();
        Intent precallIntent = nextStarted();
        assertEquals(PrecallActivity.class.getName(), precallIntent.getComponent().getClassName());
        // Answering must have added a "live" record for this session on the backend.
        assertTrue(backend().records("live").stream().anyMatch(r -> "CPMILANO01VC0001".equals(r.optString("idsession"))));

        Robolectric.buildActivity(PrecallActivity.class, precallIntent).setup();
        Intent callIntent = nextStarted();
        assertEquals("CALL-CPMILANO01VC0001", callIntent.getStringExtra("SESSION_ID"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, callIntent).setup().get();

        // A second Session on the same call id plays the other party; once its stream is
        // published, the call screen's preview holds exactly one view and its placeholder text is
        // hidden.
        Session customer = new Session(app(), "carpass", "CALL-CPMILANO01VC0001");
        customer.connect("cliente");
        customer.publish(new Publisher(app(), "Cliente", true, true));
        await("the customer's video", () -> ((ViewGroup) call.findViewById(R.id.preview)).getChildCount() == 1);
        assertFalse(shown(call.findViewById(R.id.preview_text)));
        // The total is read over the network off the main thread, so the test waits for it rather
        // than checking at once.
        await("the running total", () -> "309.27 €".equals(text(call, R.id.totale_text)));

        // Back does not leave at once: it shows the message_choice prompt, and confirming finishes
        // the call with result code 3.
        call.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(call.findViewById(R.id.message_choice)));
        call.findViewById(R.id.yes_choice_detail).performClick();
        assertTrue(call.isFinishing());
        assertEquals(3, shadowOf(call).getResultCode());

        // The test delivers result code 3 to the ringing screen itself; that code must open the
        // rating page, whose url carries the session, the customer id and a token.
        shadowOf(precallNotification).receiveResult(precallIntent, 3, null);
        Intent rate = nextStarted();
        assertEquals(CustomerRateActivity.class.getName(), rate.getComponent().getClassName());
        assertTrue(rate.getStringExtra("url"), rate.getStringExtra("url").startsWith(
                "http://localhost:18080/web/echeck/setcustomerrate?idsession=CPMILANO01VC0001&id_clifor=10045&token="));
        customer.disconnect();
    }

    /** Answers the call and returns the running call screen. */
    private static CallActivity answeredCall(PrecallNotificationActivity[] ringing) {
        signIn("mario.rossi", "Officina2024");
        ringtone();
        startCall("CPMILANO01VC0003");
        ringing[0] = Robolectric.buildActivity(PrecallNotificationActivity.class, nextStarted()).setup().get();
        ringing[0].findViewById(R.id.call_ok).performClick();
        Robolectric.buildActivity(PrecallActivity.class, nextStarted()).setup();
        return Robolectric.buildActivity(CallActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void aHangUpClosesTheAnsweredCallAndOpensTheRatingPage() {
        PrecallNotificationActivity[] ringing = new PrecallNotificationActivity[1];
        CallActivity call = answeredCall(ringing);
        // This session's total is expected to start at zero.
        await("the total", () -> "0.00 €".equals(text(call, R.id.totale_text)));

        // A HANGUP_CALL push names no session; it must still clear the stored call id, close both
        // the call and ringing screens and open the rating page.
        push(null, "message", "HANGUP_CALL");
        assertFalse(app().getSharedPreferences("room_details", 0).contains("call_session_id"));
        await("the screens to close", () -> call.isFinishing() && ringing[0].isFinishing());
        assertEquals(CustomerRateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * java.util.Timer names its thread "Timer-" plus a serial number, so this counts the live
     * Timer threads across the process.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void theTotalKeepsTwoDecimalsAndItsIntegerDigitAndIsPolledOnOneTimer() throws Exception {
        PrecallNotificationActivity[] ringing = new PrecallNotificationActivity[1];
        CallActivity call = answeredCall(ringing);
        long timers = timerThreads();
        // Feeding the session result directly checks the format: 0.5 gives "0.50 €" with its
        // leading zero and two decimals, and 1234.5 gives "1234.50 €" with no grouping separator;
        // the unchanged thread count shows each result starts no new Timer.
        call.endGetSessionTask(new JSONObject("{\"status\":\"SUCCESS\",\"total_inc_tax\":0.5}"));
        assertEquals("0.50 €", text(call, R.id.totale_text));
        call.endGetSessionTask(new JSONObject("{\"status\":\"SUCCESS\",\"total_inc_tax\":1234.5}"));
        assertEquals("1234.50 €", text(call, R.id.totale_text));
        assertEquals(timers, timerThreads());
    }

    @Test
    public void withoutADefaultRingtoneTheCallCanStillBeDeclinedOrAnswered() {
        signIn("mario.rossi", "Officina2024");
        startCall("CPMILANO01VC0002");
        PrecallNotificationActivity declined = Robolectric.buildActivity(PrecallNotificationActivity.class, nextStarted()).setup().get();
        declined.findViewById(R.id.call_not_ok).performClick();
        assertTrue(declined.isFinishing());
        // The same session can ring again after it was declined.
        startCall("CPMILANO01VC0002");
        Robolectric.buildActivity(PrecallNotificationActivity.class, nextStarted()).setup().get().findViewById(R.id.call_ok).performClick();
        assertEquals(PrecallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void decliningStopsTheRingAndCloses() {
        signIn("mario.rossi", "Officina2024");
        ringtone();
        startCall("CPMILANO01VC0002");
        PrecallNotificationActivity ringing = Robolectric.buildActivity(PrecallNotificationActivity.class, nextStarted()).setup().get();
        ringing.findViewById(R.id.call_not_ok).performClick();
        assertTrue(ringing.isFinishing());
        // Declining must leave no "live" record on the backend and start no further screen.
        assertTrue(backend().records("live").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aStartCallWithAShortSessionIdIsIgnored() {
        // The id is shorter than the others and no one is signed in; the push must store nothing
        // and start nothing.
        startCall("CPMILANO01");
        assertFalse(app().getSharedPreferences("room_details", 0).contains("call_session_id"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theMenuVideoChatWaitsForARoomThenStartsTheCall() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        MainScreenTest.tap(main, "Videochiamata");
        Intent precallIntent = nextStarted();
        assertEquals(PrecallActivity.class.getName(), precallIntent.getComponent().getClassName());
        PrecallActivity precall = Robolectric.buildActivity(PrecallActivity.class, precallIntent).setup().get();
        // Opened from the menu with no call waiting, the screen shows the no_room message and
        // starts nothing yet.
        assertTrue(text(precall, R.id.messageView).contains(precall.getString(R.string.no_room)));
        assertNull(shadowOf(app()).getNextStartedActivity());

        startCall("CPMILANO01VC0002");
        // The push rings too; the waiting screen then finds the room and starts the call.
        assertEquals(PrecallNotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The ring comes first, then the waiting screen starts the call on its own with the pushed
        // call session.
        Intent call = nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("CALL-CPMILANO01VC0002", call.getStringExtra("SESSION_ID"));

        // The call ends: the screen waits for a new room, reading it on one chain of posts.
        shadowOf(precall).receiveResult(call, 2, null);
        // The dump lists queued messages; splitting on "callback=<runnable class> " with limit -1
        // makes the pieces one more than the matches, so exactly one queued read of the room
        // remains after the result.
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(queue::append, "");
        assertEquals(1, queue.toString().split(Pattern.quote("callback=" + precall.runnable_read_config.getClass().getName() + " "), -1).length - 1);
    }

    @Test
    public void theRatingPageClosesAfterItReachesItsConfirmation() {
        // The backend is started without a sign-in because the rating page loads from it.
        backend();
        CustomerRateActivity rate = Robolectric.buildActivity(CustomerRateActivity.class, new Intent(app(), CustomerRateActivity.class)
                .putExtra("url", "http://localhost:18080/web/echeck/setcustomerrate?idsession=CPMILANO01VC0001")).setup().get();
        WebView web = rate.findViewById(R.id.mybrowser);
        await("the page", () -> shown(web));
        assertFalse(rate.isFinishing());
        // Reaching the "setcustomerrateok" confirmation address must make the screen finish;
        // before that it stays open.
        web.loadUrl("http://localhost:18080/web/echeck/setcustomerrateok?idsession=CPMILANO01VC0001");
        await("the screen to close", rate::isFinishing);
    }
}
