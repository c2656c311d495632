package com.obnolix.carpass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.obnolix.carpass.firebase.MyFirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * The host's part in the tests: the backend stand-in, the user's taps and the passing of time
 * (the main looper's clock, while the app's network calls run on their own threads).
 */
final class Host {

    private Host() {
    }

    static BackendServer backend() {
        return BackendServer.start();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main looper until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds of real time. Each round moves the main looper's clock on by
        // 50 ms and sleeps 10 ms, so the app's network threads can deliver.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs whatever the last step posted that is now due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts, waiting for it. */
    static Intent nextStarted() {
        // Peek waits without consuming; get then removes the intent, so each started activity is
        // returned once.
        await("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Answers the confirmation dialog that is showing. */
    static void confirm(boolean yes) {
        // Both the AppCompat and the platform AlertDialog are handled.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        int which = yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // Idling lets the click's handlers run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push message reaching the app's messaging service. */
    static void push(RemoteMessage.Notification notification, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments come in key-value pairs: ("message", "HANGUP_CALL") gives
        // {message=HANGUP_CALL}. An odd count throws, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every push goes to a freshly created service instance.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("dealer", data, notification));
    }

    /** The permissions the user grants at the first start. */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Signs in through the login screen, remembering the login, and opens the main screen; the
     * backend starts again from its seed.
     */
    static MainActivity signIn(String username, String password) {
        // The backend goes back to its seed before logging in, so every test starts from the same
        // data.
        backend().reset();
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.username_text)).setText(username);
        ((TextView) login.findViewById(R.id.password_text)).setText(password);
        ((android.widget.CheckBox) login.findViewById(R.id.checkBoxRemebmer)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        Intent main = nextStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Clears what the login and the main screen started, so nextStarted sees only what the
        // test triggers.
        shadowOf(app()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * Opens the screen with a saved login whose dealer style names a logo on the dealer's own web
     * host, which answers only after the screen is up (or after ten seconds); then the logo shows.
     */
    static void logoComesAfterTheScreen(Class<? extends Activity> screen) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port, with a backlog of one, on loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread host = new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Reads up to the blank line that ends the request headers.
                while (!request.readLine().isEmpty()) {
                    // the request's headers
                }
                // Waits for release, but answers anyway after 10 seconds.
                release.await(10, TimeUnit.SECONDS);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A 4x4 PNG is enough to become a BitmapDrawable.
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                OutputStream out = c.getOutputStream();
                // HTTP/1.0 with a Content-Length; try-with-resources closes the socket, which ends
                // the response.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
                png.writeTo(out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, a thread stuck in accept cannot keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        String login = "{\"username\":\"mario.rossi\",\"carpass_logo\":\"http://localhost:" + server.getLocalPort() + "/logo.png\"}";
        Files.write(new File(app().getFilesDir(), "login.json").toPath(), login.getBytes());
        ImageView logo = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.logolynx);
        // The screen must come up without the logo, because the host has not answered yet.
        assertFalse(logo.getDrawable() instanceof BitmapDrawable);
        release.countDown();
        await("the dealer's logo", () -> logo.getDrawable() instanceof BitmapDrawable);
    }

    /** Runs the steps while every request the app makes finds no server (through a proxy that is not there). */
    static void unreachable(Runnable steps) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI goes through an HTTP proxy at port 1 on localhost, where nothing
                // listens, so each connection is refused.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            steps.run();
        } finally {
            // The default selector is restored even when the steps throw.
            ProxySelector.setDefault(direct);
        }
    }
}
