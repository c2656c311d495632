/*
 * Checks app behaviour outside the main flows under Robolectric. Boot starts LocationService, and
 * brand colours saved in login.json override only the colours they name. The battery-exemption
 * request is made only while the app is not exempt, the video player plays the path it is given,
 * and the QR screen returns the scanned text. Helpers write files or launch activities directly,
 * and results are read back from Robolectric shadows.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obnolix.carpass.services.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @Test
    public void atBootTheLocationServiceStarts() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("the service", () -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Writes the given JSON as login.json in the files directory before LoginActivity is built, so
     * the colours are read at setup. Returns the logo background as an ARGB int; for example,
     * "#AA0000" comes back as 0xFFAA0000.
     */
    private static int logoColor(String savedLogin) throws Exception {
        Files.write(new File(app().getFilesDir(), "login.json").toPath(), savedLogin.getBytes());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return ((ColorDrawable) login.findViewById(R.id.logo_layout).getBackground()).getColor();
    }

    @Test
    public void savedBrandColoursReplaceThePackagedOnesAndOnlyThose() throws Exception {
        // The main screen's bar takes the signed-in dealer's primary colour.
        MainActivity main = signIn("mario.rossi", "Officina2024");
        assertEquals(0xFF8C1D18, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFAA0000, logoColor("{\"carpass_colorPrimary\":\"#AA0000\"}"));
        // Only a button colour is saved here, so the logo keeps its packaged primary colour and is
        // not turned green.
        assertEquals(0xFF13385C, logoColor("{\"carpass_button_color\":\"#00AA00\"}"));
        Res res = new Res(app().getResources());
        // The login.json written just before still names #00AA00 as the button colour, so Res
        // reports 0xFF00AA00 for button_color_2. colorAccent is named by no saved file and keeps
        // 0xFFF39200.
        assertEquals(0xFF00AA00, res.getColor(R.color.button_color_2));
        assertEquals(0xFFF39200, res.getColor(R.color.colorAccent));
    }

    @Test
    public void theBatteryRequestOpensTheSettingsUnlessAlreadyExempt() {
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:com.obnolix.carpass"), request.getData());

        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.obnolix.carpass", true);
        // Drops the request intent queued by the first launch, so the assertNull below sees only
        // what the second launch starts.
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theVideoPlayerPlaysTheGivenVideo() {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app(), VideoPlayerActivity.class).putExtra("video_path", "http://localhost:18080/web/video.mp4")).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("http://localhost:18080/web/video.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aScannedCodeGoesBackAsTheResultData() {
        ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class).setup();
        // The scanner is taken as the first child of the content view; a layout that wrapped it
        // would break this cast.
        ZBarScannerView camera = (ZBarScannerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        camera.scan("OP-0000000A0000000001B00000000002C");
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The scanned text must come back unchanged as the result intent's data string.
        assertEquals("OP-0000000A0000000001B00000000002C", shadowOf(controller.get()).getResultIntent().getDataString());
    }
}
