/*
 * Tests the attendance fragment. presenze signs in and taps Presenze. enterWorker submits the
 * worker code and waits for the status panel. press clicks a move button, confirms the dialog and
 * waits for the status line. A worker goes through entry, pause, return and exit, with only the
 * allowed next moves enabled, and the history table then lists those moves. Other tests cover
 * unreachable services, the badge scanner's length rule and a move the backend refuses.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnolix.carpass.fragment.PresenzeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PresenzeTest {

    private static Fragment presenze(String username, String password) {
        MainActivity main = signIn(username, password);
        MainScreenTest.tap(main, "Presenze");
        Fragment presenze = MainScreenTest.body(main);
        assertTrue(presenze instanceof PresenzeFragment);
        return presenze;
    }

    private static void press(Fragment presenze, int button, String status) {
        presenze.getView().findViewById(button).performClick();
        // Each move asks for confirmation first; the status line text11 changing to the expected
        // text is the sign the backend's answer was applied.
        confirm(true);
        await(status, () -> status.equals(text(presenze, R.id.text11)));
    }

    private static void enterWorker(Fragment presenze) {
        presenze.getView().findViewById(R.id.search_work_0).performClick();
        await("the worker's status", () -> shown(presenze.getView().findViewById(R.id.main_scroll)));
    }

    @Test
    public void withTheServicesUnreachableTheScreenSaysSoAndGoesBackToTheWorker() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        unreachable(() -> {
            MainScreenTest.tap(main, "Presenze");
            Fragment presenze = MainScreenTest.body(main);
            TextView worker = presenze.getView().findViewById(R.id.textoperaio);
            await("the typed field", () -> shown(worker));
            // String.valueOf turns a missing toast into "null", so the wait simply keeps going
            // until the error toast appears.
            await("the operators' error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Attenzione! Errore generico"));
            worker.setText("A1B");
            presenze.getView().findViewById(R.id.search_work_0).performClick();
            // After the failed lookup the screen goes back to choosing a worker, and the progress
            // bar is hidden again.
            await("the worker's choice", () -> shown(presenze.getView().findViewById(R.id.select_operaio_scroll)));
            assertFalse(shown(presenze.getView().findViewById(R.id.progressBar)));
        });
    }

    @Test
    public void aWorkerPickedFromTheListRecordsTheDayAndSeesItsHistory() {
        Fragment presenze = presenze("mario.rossi", "Officina2024");
        TextView worker = presenze.getView().findViewById(R.id.textoperaio);
        await("the typed field", () -> shown(worker));
        worker.performClick();
        ListView operators = presenze.getView().findViewById(R.id.operatore_listview);
        await("the operators", () -> operators.getAdapter() != null);
        // The list items read "code - name", while picking one puts only the code into the field
        // and hides the list.
        assertEquals("A1B - Marco Neri", operators.getAdapter().getItem(0));
        shadowOf(operators).performItemClick(0);
        assertEquals("A1B", worker.getText().toString());
        assertFalse(shown(presenze.getView().findViewById(R.id.operatore_select)));

        enterWorker(presenze);
        assertEquals("Stato attuale: Non entrato", text(presenze, R.id.text11));
        assertTrue(text(presenze, R.id.text1).endsWith("A1B - Marco Neri"));
        // A worker who has not entered can only enter: entry is enabled and exit is not.
        assertTrue(presenze.getView().findViewById(R.id.entrata_button).isEnabled());
        assertFalse(presenze.getView().findViewById(R.id.uscita_button).isEnabled());

        press(presenze, R.id.entrata_button, "Stato attuale: Presente");
        assertFalse(presenze.getView().findViewById(R.id.entrata_button).isEnabled());
        assertTrue(presenze.getView().findViewById(R.id.pausa_button).isEnabled());
        press(presenze, R.id.pausa_button, "Stato attuale: In pausa");
        // During a pause, exit stays disabled; the worker must come back in before leaving.
        assertFalse(presenze.getView().findViewById(R.id.uscita_button).isEnabled());
        press(presenze, R.id.entrata_button, "Stato attuale: Presente");
        press(presenze, R.id.uscita_button, "Stato attuale: Uscito");
        // After the exit the backend holds status U for this dealer and worker.
        assertEquals("U", backend().presenceStatus("CPMILANO", "A1B"));

        presenze.getView().findViewById(R.id.show_times).performClick();
        TableLayout table = presenze.getView().findViewById(R.id.presenze_table);
        // Five rows are the header plus the four moves made above, in the order they happened.
        await("the history", () -> table.getChildCount() == 5);
        String[] expected = {"OPERAZIONE", "Entrata", "Pausa", "Rientro da pausa", "Uscita"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) ((TableRow) table.getChildAt(i)).findViewById(R.id.colonna_1)).getText().toString());
        }
        // The time column of each move is shown as hh:mm:ss.
        assertTrue(((TextView) table.getChildAt(1).findViewById(R.id.colonna_2)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aScannedBadgeGivesTheWorkerCodeOnlyWhenItHas33Characters() {
        Fragment presenze = presenze("giulia.bianchi", "Roma2024");
        presenze.getView().findViewById(R.id.qrcode).performClick();
        Intent scan = nextStarted();
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        // A scanned value that is not 33 characters long leaves the field at "-" and shows a toast
        // asking for the worker code.
        shadowOf(presenze.getActivity()).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("SHORT-CODE")));
        assertEquals("-", text(presenze, R.id.textoperaio));
        assertEquals("Valorizza la matricola operaio", ShadowToast.getTextOfLatestToast());

        presenze.getView().findViewById(R.id.qrcode).performClick();
        shadowOf(presenze.getActivity()).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("BADGE-0000R000000000010000000000M")));
        // A scanned value of exactly 33 characters gives the worker code R1M, and the status
        // lookup then runs by itself.
        assertEquals("R1M", text(presenze, R.id.textoperaio));
        await("the worker's status", () -> shown(presenze.getView().findViewById(R.id.main_scroll)));
        assertEquals("Stato attuale: Non entrato", text(presenze, R.id.text11));
        // This dealer takes badges only: the typed field never showed.
        assertFalse(shown(presenze.getView().findViewById(R.id.textoperaio)));
    }

    @Test
    public void aMoveTheBackendRefusesShowsItsMessage() throws Exception {
        Fragment presenze = presenze("mario.rossi", "Officina2024");
        TextView worker = presenze.getView().findViewById(R.id.textoperaio);
        await("the typed field", () -> shown(worker));
        worker.setText("C2D");
        enterWorker(presenze);
        // A move for the same worker is sent straight to the backend before the app's own, so the
        // backend's state no longer matches what the screen shows.
        try (InputStream other = new URL("http://localhost:18080/dms/wsprese0s.cgi?%7B%22dealer%22:%22CPMILANO0001%22,%22worker_code%22:%22C2D%22,%22action%22:%22E%22%7D").openStream()) {
            other.readAllBytes();
        }
        presenze.getView().findViewById(R.id.entrata_button).performClick();
        confirm(true);
        await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Operazione non consentita"));
        // The refusal leaves the worker's panel open and the status line unchanged, since the app
        // only updates it on an accepted move.
        assertTrue(shown(presenze.getView().findViewById(R.id.main_scroll)));
        assertEquals("Stato attuale: Non entrato", text(presenze, R.id.text11));
    }
}
