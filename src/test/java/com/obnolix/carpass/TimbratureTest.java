/*
 * Exercises the job-time feature end to end. An operator is chosen in TimbratureFragment, and a
 * search starts TimbratureVeicoliActivity with its filters as intent extras. That activity moves
 * through three views: cars, the jobs of a car, and a single job, where play, pause, stop and
 * termina change the job's status on the backend. The private helpers drive views by id and wait
 * through await for asynchronous loads. Several tests rely on the fragment keeping typed values
 * between searches.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolix.carpass.fragment.TimbratureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TimbratureTest {

    /** Opens the screen and types the operator, once the operators' names are loaded. */
    private static Fragment timbrature(String operator) {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        MainScreenTest.tap(main, "Tempi lavorazioni");
        Fragment timbrature = MainScreenTest.body(main);
        assertTrue(timbrature instanceof TimbratureFragment);
        // The operator is retyped and looked up on every try, because a lookup made before the
        // names arrive leaves worker_code_intermediate without the "code - " prefix this condition
        // waits for.
        await("the operators' names", () -> {
            ((TextView) timbrature.getView().findViewById(R.id.text1)).setText(operator);
            timbrature.getView().findViewById(R.id.search_work_0).performClick();
            return text(timbrature, R.id.worker_code_intermediate).startsWith(operator + " - ");
        });
        return timbrature;
    }

    /**
     * Clicks the field that opens a list and waits until the ListView has an adapter and its
     * parent is shown. It then clicks the row at index item; an index past the adapter's count
     * fails the click.
     */
    private static void pick(Fragment fragment, int field, int list, int item) {
        fragment.getView().findViewById(field).performClick();
        ListView listView = fragment.getView().findViewById(list);
        await("the list", () -> listView.getAdapter() != null && shown((View) listView.getParent()));
        shadowOf(listView).performItemClick(item);
    }

    /** Types a value in the dialog a field opens. */
    private static void type(View field, String value) {
        field.performClick();
        // The dialog opened by the click is taken as the latest one, so nothing else may open a
        // dialog between the click and this lookup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(value);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the positive button has run before the caller
        // checks the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order. Returns the view itself if it is an EditText, otherwise
     * the first EditText among its descendants, or null when there is none, in which case type
     * fails on setText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TimbratureVeicoliActivity open(Intent search) {
        return Robolectric.buildActivity(TimbratureVeicoliActivity.class, search).setup().get();
    }

    /**
     * Waits for exactly rows car rows and a shown second_scroll, so a list still holding a result
     * with another count keeps the wait going.
     */
    private static LinearLayout cars(Activity screen, int rows) {
        LinearLayout list = screen.findViewById(R.id.cars_layout);
        await(rows + " cars", () -> list.getChildCount() == rows && shown(screen.findViewById(R.id.second_scroll)));
        return list;
    }

    /**
     * Same as cars, for the jobs view: works_layout must hold exactly rows children while
     * third_scroll is shown.
     */
    private static LinearLayout jobs(Activity screen, int rows) {
        LinearLayout list = screen.findViewById(R.id.works_layout);
        await(rows + " jobs", () -> list.getChildCount() == rows && shown(screen.findViewById(R.id.third_scroll)));
        return list;
    }

    private static String rowText(LinearLayout list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Clicks an action button, calls confirm(true), then waits until job_status reads status while
     * the single-job view is shown. It dismisses the latest dialog afterwards so the next action
     * starts without it.
     */
    private static void act(TimbratureVeicoliActivity screen, int button, String status) {
        screen.findViewById(button).performClick();
        confirm(true);
        await(status, () -> status.equals(text(screen, R.id.job_status)) && shown(screen.findViewById(R.id.work_scroll)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void anOperatorFindsHisCarStartsPausesAndClosesAJob() {
        Fragment timbrature = timbrature("C2D");
        // back_work returns from the operator's details to main_scroll, where the operator can be
        // chosen again from the list.
        timbrature.getView().findViewById(R.id.back_work).performClick();
        assertTrue(shown(timbrature.getView().findViewById(R.id.main_scroll)));
        pick(timbrature, R.id.text1, R.id.operatore_listview, 0);
        assertEquals("A1B", text(timbrature, R.id.text1));
        // Only the operators enabled to record job times are offered.
        assertEquals(3, ((ListView) timbrature.getView().findViewById(R.id.operatore_listview)).getAdapter().getCount());
        timbrature.getView().findViewById(R.id.search_work_0).performClick();
        assertEquals("A1B - Marco Neri", text(timbrature, R.id.worker_code_intermediate));
        timbrature.getView().findViewById(R.id.search_work).performClick();
        // The search intent carries the chosen operator as operaio.
        Intent search = nextStarted();
        assertEquals("A1B", search.getStringExtra("operaio"));

        TimbratureVeicoliActivity screen = open(search);
        LinearLayout cars = cars(screen, 2);
        assertEquals("FG482LM", rowText(cars, 0, R.id.textView));
        // Tapping the first car's card replaces the cars view with that car's two jobs.
        cars.getChildAt(0).findViewById(R.id.card_view).performClick();
        LinearLayout jobs = jobs(screen, 2);
        assertEquals("Tagliando 45.000 km", rowText(jobs, 0, R.id.textView));
        assertEquals("NON INIZIATO", rowText(jobs, 0, R.id.textView2));
        assertEquals("APERTO", rowText(jobs, 1, R.id.textView2));

        jobs.getChildAt(0).findViewById(R.id.card_view).performClick();
        await("the job", () -> shown(screen.findViewById(R.id.work_scroll)));
        assertEquals("NON INIZIATO", text(screen, R.id.job_status));
        assertEquals("Commessa: 24    123", text(screen, R.id.job_commessa));
        // A job that has not started offers no pause button.
        assertFalse(shown(screen.findViewById(R.id.pause_button)));

        // Status path: NON INIZIATO, then play gives APERTO with pause and stop, pause gives
        // SOSPESO with termina, and termina gives LAVORO CHIUSO with play hidden. The backend then
        // holds "E" for row 5001-01.
        act(screen, R.id.play_button, "APERTO");
        assertTrue(shown(screen.findViewById(R.id.pause_button)) && shown(screen.findViewById(R.id.stop_button)));
        act(screen, R.id.pause_button, "SOSPESO");
        assertTrue(shown(screen.findViewById(R.id.termina_button)));
        act(screen, R.id.termina_button, "LAVORO CHIUSO");
        assertFalse(shown(screen.findViewById(R.id.play_button)));
        assertEquals("E", backend().jobStatus("5001-01"));

        // The note is typed in the dialog the edit icon opens and shows in note_text right after.
        type(screen.findViewById(R.id.editnote_icon), "Ricambio ordinato");
        assertEquals("Ricambio ordinato", text(screen, R.id.note_text));

        // Each back key steps out one view: the job goes back to the jobs list, which shows the
        // closed status, then to the cars, and the third press finishes the activity.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("LAVORO CHIUSO", rowText(jobs(screen, 2), 0, R.id.textView2));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        cars(screen, 2);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSuspendedJobOpenedByInternalReferenceShowsItsTimeRestartsAndStops() {
        Fragment timbrature = timbrature("A1B");
        // Internal reference 5003 alone selects one suspended job, so the activity opens straight
        // on the jobs view.
        type(timbrature.getView().findViewById(R.id.text2), "5003");
        timbrature.getView().findViewById(R.id.search_work).performClick();
        TimbratureVeicoliActivity screen = open(nextStarted());

        LinearLayout jobs = jobs(screen, 1);
        assertEquals("SOSPESO", rowText(jobs, 0, R.id.textView2));
        jobs.getChildAt(0).findViewById(R.id.card_view).performClick();
        await("the job", () -> shown(screen.findViewById(R.id.work_scroll)));
        // A suspended job shows the time already recorded and offers termina.
        assertEquals("Tempo trascorso: 01:15:00", text(screen, R.id.job_time));
        assertTrue(shown(screen.findViewById(R.id.termina_button)));

        act(screen, R.id.play_button, "APERTO");
        // Once reopened, termina is hidden again. Stop then moves the job to PRONTO PER LA
        // CONSEGNA, with neither play nor pause left, and the backend holds "R".
        assertFalse(shown(screen.findViewById(R.id.termina_button)));
        act(screen, R.id.stop_button, "PRONTO PER LA CONSEGNA");
        assertFalse(shown(screen.findViewById(R.id.play_button)) || shown(screen.findViewById(R.id.pause_button)));
        assertEquals("R", backend().jobStatus("5003-01"));

        // Two back keys are enough here: the job view returns to the jobs list, and the next press
        // closes the activity, since no cars view was passed.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        jobs(screen, 1);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFiltersAreCheckedOneAtATimeAndTheCommessaIsPadded() {
        Fragment timbrature = timbrature("A1B");
        View search = timbrature.getView().findViewById(R.id.search_work);

        // A four-digit first part is refused with the AA-format toast; "24" passes the same check
        // further down.
        type(timbrature.getView().findViewById(R.id.text4), "2024");
        type(timbrature.getView().findViewById(R.id.text5), "123");
        search.performClick();
        assertEquals("Formato della prima parte della commessa deve essere AA", ShadowToast.getTextOfLatestToast());
        type(timbrature.getView().findViewById(R.id.text4), "24");
        // Seven characters exceed the six allowed for the second part.
        type(timbrature.getView().findViewById(R.id.text5), "1234567");
        search.performClick();
        assertEquals("La seconda parte della commessa deve essere valorizzata (max 6 caratteri)", ShadowToast.getTextOfLatestToast());
        type(timbrature.getView().findViewById(R.id.text5), "00123");
        // With a valid commessa and an internal reference both filled, the search is refused and
        // no activity starts. The typed values stay in their fields for the steps below.
        type(timbrature.getView().findViewById(R.id.text2), "500100000001");
        search.performClick();
        assertEquals("Soltanto un filtro alla volta può essere valorizzato", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Clearing the first part drops the commessa filter even though "00123" is still in the
        // second field. The 12-character reference arrives as its first 11 characters,
        // "50010000000".
        type(timbrature.getView().findViewById(R.id.text4), "");
        search.performClick();
        assertEquals("50010000000", shadowOf(app()).getNextStartedActivity().getStringExtra("rifinterno"));
        // For the commessa search, "00123" loses its leading zeros and is joined to "24" with
        // spaces, giving "24    123", the same text the job view shows.
        type(timbrature.getView().findViewById(R.id.text2), "");
        type(timbrature.getView().findViewById(R.id.text4), "24");
        search.performClick();
        Intent byCommessa = nextStarted();
        assertEquals("24    123", byCommessa.getStringExtra("commessa"));
        TimbratureVeicoliActivity screen = open(byCommessa);
        jobs(screen, 2).getChildAt(0).findViewById(R.id.card_view).performClick();
        await("the job", () -> shown(screen.findViewById(R.id.work_scroll)));
        assertEquals("Commessa: 24    123", text(screen, R.id.job_commessa));
    }

    @Test
    public void carsAreFilteredBySedeAndPlate() {
        Fragment timbrature = timbrature("C2D");
        // Index 2 of the sede list is "02 - Filiale di Monza", which leaves a single car, GB731TS.
        pick(timbrature, R.id.text3, R.id.sede_listview, 2);
        assertEquals("02 - Filiale di Monza", text(timbrature, R.id.text3));
        timbrature.getView().findViewById(R.id.search_work).performClick();
        TimbratureVeicoliActivity screen = open(nextStarted());
        assertEquals("GB731TS", rowText(cars(screen, 1), 0, R.id.textView));

        SearchView plate = screen.findViewById(R.id.search_car);
        // A query with a space and a double quote finds nothing. A toast reports the empty search,
        // and the activity stays open with its search box.
        plate.setQuery("fg 4\"82", true);
        await("the empty search", () -> "Nessun elemento trovato per questa ricerca".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertTrue(shown(screen.findViewById(R.id.search_car)));
        // A lower-case partial plate still finds GB731TS.
        plate.setQuery("gb731", true);
        assertEquals("GB731TS", rowText(cars(screen, 1), 0, R.id.textView));

        // A lone dash is no sede filter.
        Intent all = new Intent(app(), TimbratureVeicoliActivity.class).putExtra("operaio", "A1B").putExtra("sede", "-");
        cars(open(all), 2);
        // Without the backend the search closes with its message instead of loading for ever.
        unreachable(() -> await("the search to close", open(all)::isFinishing));
    }

    @Test
    public void scannedCodesFillTheOperatorAndTheInternalReference() {
        Fragment timbrature = timbrature("A1B");
        timbrature.getView().findViewById(R.id.qrcode2).performClick();
        // The qrcode2 scan fills the internal reference: the scan result data "5003" lands in
        // text2.
        shadowOf(timbrature.getActivity()).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("5003")));
        assertEquals("5003", text(timbrature, R.id.text2));

        timbrature.getView().findViewById(R.id.back_work).performClick();
        timbrature.getView().findViewById(R.id.qrcode1).performClick();
        // A plain operator code from qrcode1 is refused: text1 resets to "-" and a toast asks for
        // the operator's number.
        shadowOf(timbrature.getActivity()).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("A1B")));
        assertEquals("-", text(timbrature, R.id.text1));
        assertEquals("Valorizza la matricola operaio", ShadowToast.getTextOfLatestToast());
        timbrature.getView().findViewById(R.id.qrcode1).performClick();
        // A code in the badge form is accepted, shows operator C2D and moves on to second_scroll.
        shadowOf(timbrature.getActivity()).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("BADGE-0000C000000000020000000000D")));
        assertEquals("C2D - Paolo Gialli", text(timbrature, R.id.worker_code_intermediate));
        assertTrue(shown(timbrature.getView().findViewById(R.id.second_scroll)));
    }

    @Test
    public void aJobMoveTheBackendRefusesKeepsTheStatusAndShowsWhy() throws Exception {
        Fragment timbrature = timbrature("A1B");
        type(timbrature.getView().findViewById(R.id.text2), "5001");
        timbrature.getView().findViewById(R.id.search_work).performClick();
        TimbratureVeicoliActivity screen = open(nextStarted());
        // In the 5001 search, the second job is the open one.
        jobs(screen, 2).getChildAt(1).findViewById(R.id.card_view).performClick();
        await("the open job", () -> "APERTO".equals(text(screen, R.id.job_status)) && shown(screen.findViewById(R.id.work_scroll)));

        // Another device pauses the job meanwhile.
        try (InputStream other = new URL("http://localhost:18080/dms/wstempi2s.cgi?%7B%22row%22:%225001-02%22,%22worker_code%22:%22A1B%22,%22action%22:%22S%22%7D").openStream()) {
            // The whole answer is read so the backend has handled the other pause before the app
            // sends its own.
            other.readAllBytes();
        }
        screen.findViewById(R.id.pause_button).performClick();
        confirm(true);
        // The refusal shows in a dialog whose message starts with the fixed error prefix, and
        // job_status keeps APERTO instead of taking the backend's new state.
        await("the answer", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Errore durante l'operazione, riprovare in seguito ("));
        assertEquals("APERTO", text(screen, R.id.job_status));
    }
}
