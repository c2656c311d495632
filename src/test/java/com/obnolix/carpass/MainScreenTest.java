/*
 * Drives MainActivity's drawer and body after signIn. drawerList waits for the adapter. row binds
 * a fresh holder to read one row's views, and labels collects every row title in adapter order.
 * tap opens the drawer, scrolls the row into the layout and sends a real down/up touch at its
 * centre. body idles the main looper before reading the fragment in container_body. The tests
 * compare the menus of two users with different roles, the start page, the info page, a web entry
 * and logout.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolix.carpass.fragment.BrowserFragment;
import com.obnolix.carpass.fragment.InfoFragment;
import com.obnolix.carpass.fragment.PlanningTeamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static RecyclerView drawerList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.drawerList);
        // The adapter is set only once the menu is ready, so waiting here keeps later calls from
        // reading a null adapter.
        await("the menu", () -> list.getAdapter() != null);
        return list;
    }

    /** Binds row i of the drawer, as the list does when it shows it. */
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates a holder with view type 0 for every position and binds it without attaching it
        // to the list, so only the bound content and background can be checked, not on-screen
        // placement.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static List<String> labels(MainActivity main) {
        RecyclerView list = drawerList(main);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return labels;
    }

    /** Opens the drawer and taps the row with that label. */
    static void tap(MainActivity main, String label) {
        RecyclerView list = drawerList(main);
        // Labels are read fresh each time, so the position matches the menu as built for this
        // user.
        int position = labels(main).indexOf(label);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.fragment_navigation_drawer));
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout, so the row's view exists only after a later
        // pass; the test waits until the layout manager has it.
        await("row " + label, () -> list.getLayoutManager().findViewByPosition(position) != null);
        View child = list.getLayoutManager().findViewByPosition(position);
        // The child's left and top are relative to the list, and the events are sent to the list,
        // so its centre is used as is: a row at left 0, width 300, top 120, height 60 is tapped at
        // (150, 150).
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a tap, well under the long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs what the tap posted to the main thread, such as the click handler and the
        // fragment transaction it commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment body(MainActivity main) {
        // Idle first so a pending fragment transaction is committed before container_body is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void theDrawerListsTheRolesEntriesInOrderWithoutDuplicates() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        assertEquals(Arrays.asList("Home", "Tempi lavorazioni", "Presenze", "Planning", "I miei veicoli", "Notizie",
                "Gestione usato", "Gestione documenti", "Videochiamata", "Chat con l'officina", "I miei preventivi",
                "Listino prezzi", "Informazioni", "Report", "Il mio account", "Esci"), labels(main));

        RecyclerView list = drawerList(main);
        // Rows alternate backgrounds: row 0 is plain white and row 1 is 0xFFE8EEF4.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        assertEquals(0xFFE8EEF4, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        // Row 15 is the last one, Esci, and shows the logout icon.
        assertEquals(R.drawable.logouticon, shadowOf(((ImageView) row(list, 15).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals("Version: 1.0", text(main, R.id.versione_app));
    }

    @Test
    public void withoutReportsTheMenuEndsWithAccountInfoAndLogoutAndSkipsABrokenWebEntry() {
        MainActivity main = signIn("giulia.bianchi", "Roma2024");
        assertEquals(Arrays.asList("Home", "Presenze", "Gestione documenti", "Chat con l'officina", "Planning",
                "Il mio account", "Informazioni", "Esci"), labels(main));
        // The web entry without a target gets no row, and the rows after it still open their own screen.
        tap(main, "Planning");
        // The fragment shown must be the planning one, not the page of the skipped web entry, so
        // rows after the gap keep their own targets.
        assertTrue(body(main) instanceof PlanningTeamFragment);
    }

    @Test
    public void theMainScreenOpensOnTheIntroPage() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        String url = body(main).getArguments().getString("url");
        // The start page is the intro URL carrying the session token and ending with the username,
        // and the body is opened with it in the url argument.
        assertTrue(url, url.startsWith("http://localhost:18080/web/index/intro?type=MOBILE&token="));
        assertTrue(url, url.endsWith("&username=mario.rossi"));
        assertEquals("Home", main.getSupportActionBar().getTitle());
    }

    @Test
    public void tappingInfoShowsTheVersionAndTheSignedInUser() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        tap(main, "Informazioni");
        Fragment info = body(main);
        assertTrue(info instanceof InfoFragment);
        assertEquals("Informazioni", main.getSupportActionBar().getTitle());
        // The info page prints the version as "Versione 1.0", while the drawer footer uses
        // "Version: 1.0".
        assertEquals("Versione 1.0", text(info, R.id.versione_app));
        String user = text(info, R.id.utente_app);
        assertTrue(user, user.contains("Nome utente: Mario Rossi") && user.contains("Username: mario.rossi")
                && user.contains("Id Cliente: 10045") && user.contains("Autosalone Lombardo S.r.l. (CPMILANO0001)"));
    }

    @Test
    public void aWebEntryOpensItsTarget() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        tap(main, "Listino prezzi");
        Fragment page = body(main);
        assertTrue(page instanceof BrowserFragment);
        assertEquals("http://localhost:18080/web/index/listino", page.getArguments().getString("url"));
    }

    @Test
    public void logoutReturnsToTheLoginWithoutSigningInAgain() {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        tap(main, "Esci");
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout starts the login screen with fromLogout set, which LoginTest shows prevents an
        // automatic sign-in.
        assertTrue(login.getBooleanExtra("fromLogout", false));
        assertTrue(main.isFinishing());
    }
}
