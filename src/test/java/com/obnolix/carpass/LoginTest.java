/*
 * Tests LoginActivity against the backend through the Host helpers. typeLogin fills the form and
 * clicks the login button, and each test then checks where control went (the next started
 * activity, whether login is finishing). It also checks what was stored: the login_detail and
 * language preferences and login.json in the files dir. Finally it checks what the backend
 * recorded. Answers arrive asynchronously, so outcomes are awaited with a description and a
 * condition. The failure paths use an unreachable backend or no active network and check that the
 * form is usable again and nothing was started.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * backend() and grantPermissions() come before the activity is built so both are in place when
     * it starts; the click comes after all three fields are set, so the login reads the whole
     * form.
     */
    private LoginActivity typeLogin(String username, String password, boolean remember) {
        backend();
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_text)).setText(username);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBoxRemebmer)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signInSavesTheLoginRegistersThePushTokenAndOpensTheMainScreen() throws Exception {
        LoginActivity login = typeLogin("mario.rossi", "Officina2024", true);
        // A successful sign-in starts MainActivity; nextStarted takes that intent so later checks
        // do not see it again.
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Login closes itself after handing over, so back from the main screen does not land on
        // the form.
        assertTrue(login.isFinishing());

        SharedPreferences detail = login.getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        String token = detail.getString("auth_token", null);
        assertNotNull(token);
        assertEquals("CPMILANO0001", detail.getString("sidAzienda", null));
        assertEquals("Mario Rossi", detail.getString("nomeCliente", null));
        // Dealer id, display name and report count are copied from the login answer into
        // login_detail; the test user has 3 reports.
        assertEquals(3, detail.getInt("reports", 0));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(login.getFilesDir(), "login.json").toPath())));
        assertEquals("mario.rossi", saved.getString("username"));
        assertTrue(saved.getBoolean("remember"));
        // login.json holds the username, the remember flag and the dealer's primary colour as a
        // hex string.
        assertEquals("#8C1D18", saved.getString("carpass_colorPrimary"));
        assertFalse(login.getSharedPreferences("language", 0).getString("currentLanguages", "").isEmpty());

        // Push registration happens after sign-in without blocking it, so the test waits until
        // both types are recorded for this session's token before comparing the set.
        await("both push registrations", () -> registrationTypes(token).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("NOTIFICATION", "VOIP")), registrationTypes(token));
    }

    /**
     * Collects the distinct registration types the backend recorded for one token; records
     * carrying other tokens are filtered out, and repeated registrations of a type collapse in the
     * Set.
     */
    private static Set<String> registrationTypes(String token) {
        return backend().records("register").stream().filter(r -> token.equals(r.optString("token")))
                .map(r -> r.optString("type")).collect(Collectors.toSet());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndReenablesTheForm() {
        LoginActivity login = typeLogin("mario.rossi", "sbagliata", true);
        await("the error message", () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertTrue(login.findViewById(R.id.username_text).isEnabled());
        // On failure the loading panel is hidden again and, as the next line checks, no screen was
        // started.
        assertFalse(shown(login.findViewById(R.id.loadingPanel)));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aFailedLoginRequestShowsTheErrorAndKeepsTheScreen() {
        // Inside unreachable the request itself fails rather than being refused, yet the user sees
        // the same login_error toast as for a wrong password.
        unreachable(() -> {
            LoginActivity login = typeLogin("mario.rossi", "Officina2024", true);
            await("the error message", () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());
            assertTrue(login.findViewById(R.id.login_button).isEnabled());
        });
    }

    @Test
    public void whenTheDeviceIdIsRefusedTheVersionIsStillSaved() {
        backend();
        // With READ_PHONE_STATE refused, app_details still gets the version during setup, and the
        // device id is saved as fifteen zeros; no login is typed here.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SharedPreferences details = login.getSharedPreferences("app_details", Context.MODE_PRIVATE);
        assertEquals("1.0", details.getString("version", null));
        assertEquals("000000000000000", details.getString("imei", null));
    }

    @Test
    public void theDealersLogoIsFetchedWithoutHoldingTheScreen() throws Exception {
        logoComesAfterTheScreen(LoginActivity.class);
    }

    @Test
    public void withoutNetworkTheLoginFailsWithoutCallingTheBackend() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the count of login records is taken first
        // because the backend keeps records from other tests, so only the difference proves no
        // call was made.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = backend().records("login").size();
        LoginActivity login = typeLogin("mario.rossi", "Officina2024", true);
        await("the error message", () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, backend().records("login").size());
    }

    @Test
    public void aRememberedLoginSignsInAtStartButNotAfterLogout() {
        typeLogin("mario.rossi", "Officina2024", true);
        nextStarted();

        // The fromLogout extra makes the screen prefill the remembered username and checkbox but
        // not sign in on its own.
        LoginActivity afterLogout = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("fromLogout", true)).setup().get();
        assertEquals("mario.rossi", text(afterLogout, R.id.username_text));
        assertTrue(((CheckBox) afterLogout.findViewById(R.id.checkBoxRemebmer)).isChecked());
        assertTrue(afterLogout.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A plain start after a remembered login signs in at once and opens MainActivity without
        // any typing.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutRememberTheLoginAsksToStayConnected() throws Exception {
        LoginActivity login = typeLogin("giulia.bianchi", "Roma2024", false);
        // Without remember, a dialog asks whether to stay connected; confirm(false) answers no,
        // and the main screen still opens.
        confirm(false);
        nextStarted();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(login.getFilesDir(), "login.json").toPath())));
        assertFalse(saved.getBoolean("remember"));
        // With remember off, login.json keeps the flag false and no password key at all.
        assertFalse(saved.has("password"));

        // A later wrong password is not saved either.
        typeLogin("giulia.bianchi", "sbagliata", false);
        // The old login instance is used only for getString; the toast comes from the second
        // login.
        await("the error message", () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        saved = new JSONObject(new String(Files.readAllBytes(new File(login.getFilesDir(), "login.json").toPath())));
        assertFalse(saved.has("password"));
    }

    @Test
    public void thePasswordLostButtonOpensItsScreen() {
        backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.password_lost_button).performClick();
        assertEquals(PasswordLostActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
