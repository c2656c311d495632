/*
 * Tests PasswordLostActivity. request starts the backend, fills the username field and clicks
 * continue. Each test then waits for the resulting toast and checks the field, the button and the
 * backend's reset records.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordLostTest {

    private PasswordLostActivity request(String username) {
        backend();
        PasswordLostActivity screen = Robolectric.buildActivity(PasswordLostActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username_text)).setText(username);
        screen.findViewById(R.id.continue_button).performClick();
        return screen;
    }

    @Test
    public void aKnownUsernameGetsTheResetMailAndTheFieldIsCleared() {
        PasswordLostActivity screen = request("giulia.bianchi");
        await("the answer", () -> "We have sended an e-mail to you. Check your e-mail for reset password".equals(ShadowToast.getTextOfLatestToast()));
        // The field is cleared only after a successful request; for a refused username it keeps
        // the text, as the next test checks.
        assertEquals("", text(screen, R.id.username_text));
        // The continue button is enabled again once the answer arrives.
        assertTrue(screen.findViewById(R.id.continue_button).isEnabled());
        assertTrue(backend().records("reset").stream().anyMatch(r -> "giulia.bianchi".equals(r.optString("username"))));
    }

    @Test
    public void anUnknownUsernameIsRefused() {
        PasswordLostActivity screen = request("nessuno");
        await("the answer", () -> "Your username is not valid, or you have lost internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nessuno", text(screen, R.id.username_text));
    }

    @Test
    public void aBlankUsernameIsRefusedBeforeAnyRequest() {
        // Reset records from earlier tests remain, so the count is taken before the click and
        // compared after.
        int before = backend().records("reset").size();
        // A username of spaces only counts as blank, so the screen refuses it before sending any
        // request.
        request("  ");
        await("the message", () -> "Insert your username, please".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, backend().records("reset").size());
    }

    @Test
    public void theDealersLogoIsFetchedWithoutHoldingTheScreen() throws Exception {
        logoComesAfterTheScreen(PasswordLostActivity.class);
    }

    @Test
    public void backClosesTheScreen() {
        PasswordLostActivity screen = Robolectric.buildActivity(PasswordLostActivity.class).setup().get();
        // Back only finishes the activity, and no backend is needed for it.
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
