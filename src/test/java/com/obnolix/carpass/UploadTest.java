/*
 * Covers photo uploads from the document and used-car screens. A detail page in the main screen's
 * web view shows a photo button that starts DocumentiPreCameraActivity or UsatoPreCameraActivity
 * with that page's document id or plate. Those screens take a camera or gallery photo and upload
 * it with the stored login. Helpers stand in for the camera and gallery by writing a JPEG where
 * the capture intent asks, or by serving a content address, then deliver the result through
 * Robolectric shadows. Uploads are checked through the backend's upload records and the toast
 * shown as the screen finishes, and refused uploads must leave the form usable.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnolix.carpass.fragment.GestioneUsatoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static String token() {
        // Reads the auth token stored by the sign-in, or null when none is stored.
        return app().getSharedPreferences("login_detail", 0).getString("auth_token", null);
    }

    /** Opens the menu's web page, then the page moves on to a detail page and the photo button shows. */
    private static Fragment detailPage(MainActivity main, String menu, String page) {
        MainScreenTest.tap(main, menu);
        Fragment fragment = MainScreenTest.body(main);
        WebView web = fragment.getView().findViewById(R.id.mybrowser);
        // The menu's own list page must have started loading before the detail page replaces it.
        await("the list page", () -> web.getUrl() != null);
        // The detail address carries the page's target, such as documentidetail?id=101, followed
        // by token and username.
        web.loadUrl("http://localhost:18080/web/index/" + page + "&token=" + token() + "&username=mario.rossi");
        await("the photo button", () -> shown(fragment.getView().findViewById(R.id.buttons_layout)));
        return fragment;
    }

    /** The photo button of a detail page opens the photo screen for that page's target. */
    private static Intent photoButtonOn(MainActivity main, String menu, String page) {
        detailPage(main, menu, page).getView().findViewById(R.id.takephoto_button).performClick();
        return nextStarted();
    }

    /** The camera app writes its photo where it was asked to. */
    private static Intent takePhoto(Activity screen) throws Exception {
        screen.findViewById(R.id.takephoto_button).performClick();
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result brings no data, so the screen must read the photo from the
        // EXTRA_OUTPUT path it chose. The file is written there before the result is delivered.
        writePhoto(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        return capture;
    }

    private static void writePhoto(File file) throws Exception {
        // Creates any missing parent directories so the output stream can open at the requested
        // path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 40 by 30 bitmap, encoded as JPEG at quality 90, is enough for the screens to
            // preview and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static DocumentiPreCameraActivity documentScreen(String id) {
        return documentController(id).get();
    }

    private static ActivityController<DocumentiPreCameraActivity> documentController(String id) {
        return Robolectric.buildActivity(DocumentiPreCameraActivity.class,
                new Intent(app(), DocumentiPreCameraActivity.class).putExtra("idToUpload", id)).setup();
    }

    private static ActivityController<UsatoPreCameraActivity> usatoController(String plate) {
        return Robolectric.buildActivity(UsatoPreCameraActivity.class,
                new Intent(app(), UsatoPreCameraActivity.class).putExtra("plateToUpload", plate)).setup();
    }

    private static void sent(Activity screen) {
        screen.findViewById(R.id.sendphoto_button).performClick();
        // Success is recognised by the screen finishing together with the upload_ok toast, since
        // the already-present case also finishes but shows its own message.
        await("the upload", screen::isFinishing);
        assertEquals(screen.getString(R.string.upload_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentPhotoIsUploadedForTheDocumentOfTheDetailPage() throws Exception {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        Intent open = photoButtonOn(main, "Gestione documenti", "documentidetail?id=101");
        assertEquals(DocumentiPreCameraActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("idToUpload"));

        DocumentiPreCameraActivity screen = Robolectric.buildActivity(DocumentiPreCameraActivity.class, open).setup().get();
        takePhoto(screen);
        assertNotNull(((ImageView) screen.findViewById(R.id.preview_photo)).getDrawable());
        assertTrue(shown(screen.findViewById(R.id.sendphoto_button)));
        sent(screen);
        // The backend record for document 101 holds the signed-in username and the current token.
        JSONObject upload = backend().records("upload").stream().filter(r -> "101".equals(r.optString("id"))).findFirst().get();
        assertEquals("mario.rossi", upload.getString("username"));
        assertEquals(token(), upload.getString("token"));
    }

    @Test
    public void aDocumentAlreadyPresentClosesWithItsMessage() throws Exception {
        signIn("mario.rossi", "Officina2024");
        DocumentiPreCameraActivity screen = documentScreen("103");
        takePhoto(screen);
        screen.findViewById(R.id.sendphoto_button).performClick();
        await("the answer", screen::isFinishing);
        assertEquals("Documento gi\u00e0 presente, impossibile caricare", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedUploadShowsTheErrorAndRestoresTheForm() throws Exception {
        signIn("mario.rossi", "Officina2024");
        // Replacing the stored token with "scaduto" makes the backend refuse the upload.
        app().getSharedPreferences("login_detail", 0).edit().putString("auth_token", "scaduto").commit();
        DocumentiPreCameraActivity screen = documentScreen("102");
        takePhoto(screen);
        screen.findViewById(R.id.sendphoto_button).performClick();
        await("the answer", () -> screen.getString(R.string.upload_err).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open, with buttons and preview back and the progress
        // bar hidden, so the user can send again.
        assertFalse(screen.isFinishing());
        assertTrue(shown(screen.findViewById(R.id.buttons_layout)));
        assertTrue(shown(screen.findViewById(R.id.preview_photo)));
        assertFalse(shown(screen.findViewById(R.id.progressBar)));
    }

    @Test
    public void aUsedCarPhotoFromTheGalleryIsUploadedForItsPlate() throws Exception {
        MainActivity main = signIn("mario.rossi", "Officina2024");
        Intent open = photoButtonOn(main, "Gestione usato", "usatodetail?plate=EK456DF");
        assertEquals(UsatoPreCameraActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("EK456DF", open.getStringExtra("plateToUpload"));

        UsatoPreCameraActivity screen = Robolectric.buildActivity(UsatoPreCameraActivity.class, open).setup().get();
        screen.findViewById(R.id.galleryphoto_button).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery answer is a file address in the public pictures directory, and the upload
        // keeps its name, usato.jpg, as filename.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "usato.jpg");
        writePhoto(photo);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        sent(screen);
        assertTrue(backend().records("upload").stream().anyMatch(r -> "EK456DF".equals(r.optString("plate"))
                && "usato.jpg".equals(r.optString("filename"))));
    }

    /** The camera photo outlives the screen's recreation while the camera runs, and a refused upload. */
    @Test
    public void aCameraPhotoIsKeptUntilItIsSent() throws Exception {
        signIn("mario.rossi", "Officina2024");
        String token = token();
        // Both photo screens go through the same sequence: capture, recreation before the result
        // arrives, a refused send with the "scaduto" token, then a successful send after the real
        // token is restored.
        for (ActivityController<? extends Activity> controller : Arrays.asList(documentController("102"), usatoController("EK456DF"))) {
            controller.get().findViewById(R.id.takephoto_button).performClick();
            Intent capture = nextStarted();
            writePhoto(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
            // The activity is recreated while the camera runs, so the result reaches a new
            // instance that must still know where the photo was written.
            Activity screen = controller.recreate().get();
            shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
            app().getSharedPreferences("login_detail", 0).edit().putString("auth_token", "scaduto").commit();
            screen.findViewById(R.id.sendphoto_button).performClick();
            await("the refusal", () -> shown(screen.findViewById(R.id.buttons_layout)));
            app().getSharedPreferences("login_detail", 0).edit().putString("auth_token", token).commit();
            sent(screen);
        }
    }

    /** Gallery apps mostly answer with a content address, which has no file behind it. */
    @Test
    public void aGalleryPhotoGivenAsContentIsUploaded() throws Exception {
        signIn("mario.rossi", "Officina2024");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The content address has no file behind it; the resolver answers each open with a fresh
        // stream over the JPEG bytes.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        for (Activity screen : Arrays.asList(documentScreen("102"), usatoController("EK456DF").get())) {
            screen.findViewById(R.id.galleryphoto_button).performClick();
            shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(picked));
            sent(screen);
        }
    }

    @Test
    public void backOnTheListPageThePhotoButtonHidesAndForgetsTheTarget() {
        Fragment fragment = detailPage(signIn("mario.rossi", "Officina2024"), "Gestione usato", "usatodetail?plate=EK456DF");
        assertTrue(fragment instanceof GestioneUsatoFragment);
        ((WebView) fragment.getView().findViewById(R.id.mybrowser)).loadUrl("http://localhost:18080/web/index/usatolist?token=" + token());
        // Loading the list page again hides the photo button. A click on the hidden button still
        // starts the screen, but with no plateToUpload, since the target was forgotten.
        await("the list page again", () -> !shown(fragment.getView().findViewById(R.id.buttons_layout)));
        fragment.getView().findViewById(R.id.takephoto_button).performClick();
        assertNull(nextStarted().getStringExtra("plateToUpload"));
    }
}
