/*
 * Tests the planning fragment reached from the drawer. planning signs in, taps Planning and waits
 * for today's three rows in cars_layout, and rows and rowText read those row views by index.
 * Expected dates are built by day from the current calendar as dd/MM/yyyy strings, so they follow
 * the day the test runs. The tests cover arrow navigation, a route row opening a maps intent, and
 * a session row that registers the device and opens another app. They also cover a failed or
 * abandoned day request and DateHelper's conversions.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnolix.carpass.fragment.PlanningTeamFragment;
import com.obnolix.carpass.util.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PlanningTest {

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so an offset of 1 on a month's last day
        // gives the 1st of the next month.
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    private static Fragment planning() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        MainScreenTest.tap(main, "Planning");
        Fragment planning = MainScreenTest.body(main);
        assertTrue(planning instanceof PlanningTeamFragment);
        // The backend has three items for today for this user; waiting for all three means the
        // fragment has shown its first answer.
        await("today's items", () -> rows(planning).getChildCount() == 3);
        return planning;
    }

    private static LinearLayout rows(Fragment planning) {
        return planning.getView().findViewById(R.id.cars_layout);
    }

    private static String rowText(Fragment planning, int row, int id) {
        return ((TextView) rows(planning).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void todaysItemsAreListedAndTheArrowsMoveDayByDay() {
        Fragment planning = planning();
        assertEquals(day(0), text(planning, R.id.date_search_text));
        assertEquals("CPMILANO01VC0001", rowText(planning, 0, R.id.textView));
        // The second text of a row starts with the day and the start time, followed by " - " and
        // the rest.
        assertTrue(rowText(planning, 0, R.id.textView2).startsWith(day(0) + " 09:00 - "));

        planning.getView().findViewById(R.id.arrow_icon_forward).performClick();
        await("tomorrow", () -> day(1).equals(text(planning, R.id.date_search_text)) && rows(planning).getChildCount() == 1);
        assertEquals("CPMILANO01VC0003", rowText(planning, 0, R.id.textView));

        planning.getView().findViewById(R.id.arrow_icon_forward).performClick();
        await("an empty day", () -> day(2).equals(text(planning, R.id.date_search_text)));
        assertEquals(0, rows(planning).getChildCount());
        // An empty day leaves no rows and shows the "no items" toast.
        assertEquals("Nessun elemento trovato per questa ricerca", ShadowToast.getTextOfLatestToast());

        planning.getView().findViewById(R.id.arrow_icon_back).performClick();
        await("back to tomorrow", () -> day(1).equals(text(planning, R.id.date_search_text)));
        planning.getView().findViewById(R.id.arrow_icon_back).performClick();
        await("back to today", () -> day(0).equals(text(planning, R.id.date_search_text)) && rows(planning).getChildCount() == 3);
    }

    @Test
    public void aRouteRowOpensTheMapsRoute() {
        Fragment planning = planning();
        // Row 1's code does not start with the dealer prefix, so it is a route row rather than a
        // session row.
        assertFalse(rowText(planning, 1, R.id.textView).startsWith("CPMILANO"));
        rows(planning).getChildAt(1).performClick();
        Intent maps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The route opens as an ACTION_VIEW of a maps URL with a start address (saddr) and a
        // destination (daddr).
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?saddr="));
        assertTrue(maps.getDataString().contains("&daddr="));
    }

    @Test
    public void aVideocheckRowRegistersTheDeviceAndOpensTheVideocheckApp() {
        ComponentName videocheck = new ComponentName("com.obnolix.videocheck.tablet", "com.obnolix.videocheck.tablet.Main");
        // Registers an activity with a launcher filter for the other app's package, so the app
        // finds a launchable entry to start.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(videocheck);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(videocheck, launcher);
        // The Bluetooth adapter's name is what the app sends as the device name.
        BluetoothAdapter.getDefaultAdapter().setName("Tablet officina #2");

        Fragment planning = planning();
        rows(planning).getChildAt(0).performClick();
        Intent opened = nextStarted();
        assertEquals("com.obnolix.videocheck.tablet", opened.getComponent().getPackageName());
        // The session code of the tapped row is passed to the other app as the sessionId extra.
        assertEquals("CPMILANO01VC0001", opened.getStringExtra("sessionId"));
        assertTrue(backend().records("sso").stream().anyMatch(r -> "CPMILANO01VC0001".equals(r.optString("sessionid"))
                && "Tablet officina #2".equals(r.optString("devicename"))));

        // A device without Bluetooth sends its model as the name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        rows(planning).getChildAt(0).performClick();
        assertEquals("CPMILANO01VC0001", nextStarted().getStringExtra("sessionId"));
        // The backend must hold a record whose device name equals Build.MODEL, the name sent when
        // Bluetooth is unsupported.
        assertTrue(backend().records("sso").stream().anyMatch(r -> Build.MODEL.equals(r.optString("devicename"))));
    }

    @Test
    public void aFailedOrAbandonedDayRequestIsHarmless() {
        Fragment planning = planning();
        // Without the backend the day is shown empty, with its message, and the arrows stay.
        unreachable(() -> {
            planning.getView().findViewById(R.id.arrow_icon_forward).performClick();
            await("the failed day", () -> day(1).equals(text(planning, R.id.date_search_text)));
        });
        assertEquals(0, rows(planning).getChildCount());
        assertEquals("Nessun elemento trovato per questa ricerca", ShadowToast.getTextOfLatestToast());
        // The search bar stays shown after the failure, so the arrows can still be used.
        assertTrue(shown(planning.getView().findViewById(R.id.search_layout)));

        planning.getView().findViewById(R.id.arrow_icon_forward).performClick();
        // The request is started and the fragment removed right away, so its answer arrives after
        // the fragment has left the activity.
        planning.getParentFragmentManager().beginTransaction().remove(planning).commitNow();
        // The app's requests run one after another: a task queued after the day's request marks its answer.
        AtomicBoolean answered = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so when this task runs the
        // day request queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        await("the answer", answered::get);
        // The fragment is detached by the time the answer arrives, and the test passes only if
        // handling that late answer did not throw.
        assertNull(planning.getActivity());
    }

    @Test
    public void theArrowsDateConversionsCrossMonthAndYearEnds() {
        DateHelper dates = new DateHelper();
        String shown = "31/12/2026";
        // The shown date is converted to the compact form, moved by one day, and converted back,
        // as the arrows do; the checks cover a year end and a leap-year month end.
        String next = dates.addDay(dates.formatDate(shown, "dd/mm/yyyy", "yyyymmdd"), 1);
        assertEquals("20270101", next);
        assertEquals("01/01/2027", dates.formatDate(next, "yyyymmdd", "dd/mm/yyyy"));
        assertEquals("20240229", dates.addDay(dates.formatDate("01/03/2024", "dd/mm/yyyy", "yyyymmdd"), -1));
        // timeToUsr splits a six-digit hhmmss string with colons: "083005" becomes "08:30:05".
        assertEquals("08:30:05", dates.timeToUsr("083005"));
    }
}
